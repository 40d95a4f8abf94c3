/*
 * Reads and writes typed app settings in one SharedPreferences file named application_prefs,
 * opened as private to this app. Each getter returns the stored value, or the caller's default
 * when the key is absent. Each setter opens an editor, puts one key and commits straight away. All
 * access goes through getSharedPreferences and the put helpers, so every key lives in the same
 * file.
 */
package com.alnoria.rokplayer.android.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationPreferences {

	/**
	 * Changing this file name or any key string below leaves values already stored under the old
	 * name unread.
	 */
	private static String APPLICATION_PREFS = "application_prefs";
	
	private static String APPLICATION_PREF_TERMS_AND_CONDITIONS_ACCEPTED = "terms_and_conditions_accepted";
	private static String APPLICATION_PREF_ICON_DOWNLOAD_REQUIRED = "icon_download_required";
	private static String APPLICATION_PREF_USER_AGENT = "user_agent";
	private static String APPLICATION_PREF_CONNECTION_RESET = "connection_reset";
	private static String APPLICATION_PREF_PREVIOUS_WIFI_ENABLED = "previous_wifi_enabled";
	private static String APPLICATION_PREF_PREVIOUS_APN_ID = "previous_api_id";
	private static String APPLICATION_PREF_SUBSCRIPTION_RECURRING = "subscription_recurring";
	private static String APPLICATION_PREF_SUBSCRIBE_OPTION_ID = "subscribe_option_id";

	public static boolean termsAndConditionsAccepted(Context context, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Reading a key with a getter of a different type from the one it was written with throws
		// ClassCastException, so each key must keep one type.
		return prefs.getBoolean(APPLICATION_PREF_TERMS_AND_CONDITIONS_ACCEPTED, defaultValue);
	}
	
	public static void setTermsAndConditionsAccepted(Context context, boolean termsAndConditionsAccepted) {
		SharedPreferences prefs = getSharedPreferences(context);
		putBoolean(prefs, APPLICATION_PREF_TERMS_AND_CONDITIONS_ACCEPTED, termsAndConditionsAccepted);
	}

	public static boolean iconDownloadRequired(Context context, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(APPLICATION_PREF_ICON_DOWNLOAD_REQUIRED, defaultValue);
	}
	
	public static void setIconDownloadRequired(Context context, boolean iconDownloadRequired) {
		SharedPreferences prefs = getSharedPreferences(context);
		putBoolean(prefs, APPLICATION_PREF_ICON_DOWNLOAD_REQUIRED, iconDownloadRequired);
	}

	public static String getUserAgent(Context context, String defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Returns defaultValue, which may be null, when no user agent has been stored.
		return prefs.getString(APPLICATION_PREF_USER_AGENT, defaultValue);
	}
	
	public static void setUserAgent(Context context, String userAgent) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Storing null removes the key, so later reads fall back to the caller's default.
		putString(prefs, APPLICATION_PREF_USER_AGENT, userAgent);
	}

	public static boolean connectionReset(Context context, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(APPLICATION_PREF_CONNECTION_RESET, defaultValue);
	}
	
	public static void setConnectionReset(Context context, boolean connectionReset) {
		SharedPreferences prefs = getSharedPreferences(context);
		putBoolean(prefs, APPLICATION_PREF_CONNECTION_RESET, connectionReset);
	}

	public static boolean wifiPreviouslyEnabled(Context context, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(APPLICATION_PREF_PREVIOUS_WIFI_ENABLED, defaultValue);
	}
	
	public static void setWifiPreviouslyEnabled(Context context, boolean wifiPreviouslyEnabled) {
		SharedPreferences prefs = getSharedPreferences(context);
		putBoolean(prefs, APPLICATION_PREF_PREVIOUS_WIFI_ENABLED, wifiPreviouslyEnabled);
	}
	
	public static int getPreviousAPNId(Context context, int defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getInt(APPLICATION_PREF_PREVIOUS_APN_ID, defaultValue);
	}
	
	public static void setPreviousAPNId(Context context, int previousAPNId) {
		SharedPreferences prefs = getSharedPreferences(context);
		putInt(prefs, APPLICATION_PREF_PREVIOUS_APN_ID, previousAPNId);
	}

	public static boolean subscriptionRecurring(Context context, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(APPLICATION_PREF_SUBSCRIPTION_RECURRING, defaultValue);
	}
	
	public static void setSubscriptionRecurring(Context context, boolean subscriptionRecurring) {
		SharedPreferences prefs = getSharedPreferences(context);
		putBoolean(prefs, APPLICATION_PREF_SUBSCRIPTION_RECURRING, subscriptionRecurring);
	}

	public static String getSubscribeOptionId(Context context, String defaultValue) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getString(APPLICATION_PREF_SUBSCRIBE_OPTION_ID, defaultValue);
	}
	
	public static void setSubscribeOptionId(Context context, String subscribeOptionId) {
		SharedPreferences prefs = getSharedPreferences(context);
		putString(prefs, APPLICATION_PREF_SUBSCRIBE_OPTION_ID, subscribeOptionId);
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		// Context.MODE_PRIVATE limits the file to this app's user id. The system hands back the
		// same instance for a given file name, so repeated calls are cheap.
		return context.getSharedPreferences(APPLICATION_PREFS, Context.MODE_PRIVATE);
	}
	
	private static void putString(SharedPreferences prefs, String key, String value) {
		// Each put uses its own editor and commit, so two setter calls make two separate writes
		// rather than one batch.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage before returning. Its boolean success result is not passed back
		// to callers.
		editor.commit();
	}

	private static void putInt(SharedPreferences prefs, String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private static void putBoolean(SharedPreferences prefs, String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
