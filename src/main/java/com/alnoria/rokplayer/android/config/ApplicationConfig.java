/*
 * Lazily caches string resources in static fields. Each getter reads its resource through the
 * given Context on the first call, stores it, and returns the stored copy from then on. Later
 * calls ignore the Context, so the kept value is the one for the configuration at the first call,
 * and it lasts for the life of the process. Flag getters treat a value as true only when it equals
 * true, ignoring case.
 */
package com.alnoria.rokplayer.android.config;

import android.content.Context;

import com.alnoria.rokplayer.android.R;

public class ApplicationConfig {

	// cache these values
	private static String channelUpdateURL = null;
	/**
	 * A null field means the resource has not been read yet. No code here resets a field once it
	 * is set.
	 */
	private static String iconURL = null;
	private static String wapSiteURL = null;
	private static String playerUpdateURL = null;
	private static String version = null;
	private static String channelUpdateAPN = null;
	private static String streamingAPN = null;
	private static String connectionResetTimeout = null;
	/**
	 * Boolean flags are cached as their raw text and compared again on each call.
	 */
	private static String allowWifi = null;
	private static String showTermsAndConditions = null;
	private static String inAppPaymentEnabled = null;
	private static String showSettings = null;
	private static String showVisitWapSite = null;
	private static String showHelp = null;
	private static String addTestChannels = null;
	private static String userAgentOverride = null;
	private static String subscribeURL = null;
	private static String inactivityMechanismEnabled = null;
	private static String delayInactivity = null;
	private static String delayInactivityResponse = null;

	public static String getChannelUpdateURL(Context context) {
		// This is not synchronized, so two threads using it for the first time can both read the
		// resource; the later store wins.
		if (channelUpdateURL == null)
			channelUpdateURL = context.getString(R.string.channel_update_url);
		return channelUpdateURL;
	}
	
	public static String getIconURL(Context context) {
		if (iconURL == null)
			iconURL = context.getString(R.string.icon_url);
		return iconURL;
	}
	
	public static String getPlayerUpdateURL(Context context) {
		if (playerUpdateURL == null)
			playerUpdateURL = context.getString(R.string.player_update_url);
		return playerUpdateURL;
	}
	
	public static String getWapSiteURL(Context context) {
		if (wapSiteURL == null)
			wapSiteURL = context.getString(R.string.wap_site_url);
		return wapSiteURL;
	}
	
	public static String getVersion(Context context) {
		if (version == null)
			version = context.getString(R.string.version);
		return version;
	}
	
	public static String getChannelUpdateAPN(Context context) {
		if (channelUpdateAPN == null)
			channelUpdateAPN = context.getString(R.string.channel_update_apn);
		return channelUpdateAPN;
	}
	
	public static String getStreamingAPN(Context context) {
		if (streamingAPN == null)
			streamingAPN = context.getString(R.string.streaming_apn);
		return streamingAPN;
	}
	
	// configured in seconds, returned in milliseconds
	public static int getConnectionResetTimeout(Context context) {
		// Only the raw string is cached; it is parsed again on every call.
		if (connectionResetTimeout == null)
			connectionResetTimeout = context.getString(R.string.connection_reset_timeout);
		
		// Stays 0 when the text is not a whole number, for example empty or 2.5, so the method
		// then returns 0.
		int ConfigTimeout=0;
		try {
			ConfigTimeout = Integer.parseInt(connectionResetTimeout);
		} catch (NumberFormatException e) { }
		
		// Converts seconds to milliseconds: 30 gives 30000. Values above 2147483 overflow the int
		// product and wrap around.
		return (ConfigTimeout*1000);
	}
	
	public static boolean isWiFiAllowed(Context context) {
		if (allowWifi == null)
			allowWifi = context.getString(R.string.allow_wifi);
		// TRUE or True also allow WiFi; yes or 1 do not.
		return allowWifi.equalsIgnoreCase("true");
	}
	
	public static boolean showTermsAndConditions(Context context) {
		if (showTermsAndConditions == null)
			showTermsAndConditions = context.getString(R.string.show_terms_and_conditions);
		return showTermsAndConditions.equalsIgnoreCase("true");
	}
	
	public static boolean inAppPaymentEnabled(Context context) {
		if (inAppPaymentEnabled == null)
			inAppPaymentEnabled = context.getString(R.string.in_app_payment_enabled);
		return inAppPaymentEnabled.equalsIgnoreCase("true");
	}
	
	public static boolean showSettings(Context context) {
		if (showSettings == null)
			showSettings = context.getString(R.string.show_settings);
		return showSettings.equalsIgnoreCase("true");
	}
	
	public static boolean showVisitWapSite(Context context) {
		if (showVisitWapSite == null)
			showVisitWapSite = context.getString(R.string.show_visit_wap_site);
		return showVisitWapSite.equalsIgnoreCase("true");
	}

	public static boolean showHelp(Context context) {
		if (showHelp == null)
			showHelp = context.getString(R.string.show_help);
		return showHelp.equalsIgnoreCase("true");
	}
	
	public static boolean addTestChannels(Context context) {
		if (addTestChannels == null)
			addTestChannels = context.getString(R.string.add_test_channels);
		return addTestChannels.equalsIgnoreCase("true");
	}
	
	/**
	 * Returned as read, with no parsing; an empty resource gives an empty string.
	 */
	public static String getUserAgentOverride(Context context) {
		if (userAgentOverride == null)
			userAgentOverride = context.getString(R.string.user_agent_override);
		return userAgentOverride;
	}
	
	public static String getSubscribeURL(Context context) {
		if (subscribeURL == null)
			subscribeURL = context.getString(R.string.subscribe_url);
		return subscribeURL;
	}
	
	public static boolean inactivityMechanismEnabled(Context context) {
		if (inactivityMechanismEnabled == null)
			inactivityMechanismEnabled = context.getString(R.string.inactivity_mechanism_enabled);
		return inactivityMechanismEnabled.equalsIgnoreCase("true");
	}
	
	/**
	 * Returned as raw text; callers must parse it themselves.
	 */
	public static String getDelayInactivity(Context context) {
		if (delayInactivity == null)
			delayInactivity = context.getString(R.string.delay_inactivity);
		return delayInactivity;
	}
	
	public static String getDelayInactivityResponse(Context context) {
		if (delayInactivityResponse == null)
			delayInactivityResponse = context.getString(R.string.delay_inactivity_response);
		return delayInactivityResponse;
	}
}
