/*
 * Holds one parsed reply from the subscribe service: a validity flag, a numeric result code,
 * expiry and recurrence details, header and footer text, an option id, and a table of
 * SubscribeOptionList objects keyed by their path. SubscribeManager keeps an instance only when
 * validUser is true, and it returns the result code as its status.
 */
package com.alnoria.rokplayer.android.subscribe;

import java.util.Hashtable;

/*
 * A class to hold the subscribe details
 * of the user.
 */
public class SubscribeConfig {

    /**
     * Starts false, so a reply whose handler never sets it is treated by SubscribeManager as
     * invalid user details (-101).
     */
    private boolean validUser = false;

    /**
     * Stays 0 if never set, which equals SubscribeManager.STATUS_FAILED.
     */
    private int subscriptionCode;
    private String subscriptionExpiry;

    private Hashtable<String, SubscribeOptionList> subscribeOptionListHash = null;
    private boolean subscriptionRecurring = false;
    private String headerText;
    private String footerText;
    private String subscriptionOptionId;

    public SubscribeConfig() {
        subscribeOptionListHash = new Hashtable<String, SubscribeOptionList>();
    }
    
    public String getSubscriptionOptionId() {
        return subscriptionOptionId;
    }

    public void setSubscriptionOptionId(String subscriptionOptionId) {
        this.subscriptionOptionId = subscriptionOptionId;
    }
    
    public int getSubscriptionCode() {
        return subscriptionCode;
    }

    public void setSubscriptionCode(int subscriptionCode) {
        this.subscriptionCode = subscriptionCode;
    }

    public String getSubscriptionExpiry() {
        return subscriptionExpiry;
    }

    public void setSubscriptionExpiry(String subscriptionExpiry) {
        this.subscriptionExpiry = subscriptionExpiry;
    }

    public boolean isSubscriptionRecurring() {
        return subscriptionRecurring;
    }

    public void setSubscriptionRecurring(boolean subscriptionRecurring) {
        this.subscriptionRecurring = subscriptionRecurring;
    }

    public boolean isValidUser() {
        return validUser;
    }

    public void setValidUser(boolean validUser) {
        this.validUser = validUser;
    }

    public String getHeaderText() {
    	return headerText;
    }
    
    public void setHeaderText(String headerText) {
    	this.headerText = headerText;
    }

    public String getFooterText() {
    	return footerText;
    }
    
    public void setFooterText(String footerText) {
    	this.footerText = footerText;
    }
    
    public void addSubscribeOptionList(SubscribeOptionList subscribeOptionList) {
    	// Null lists and lists with no path are ignored, because Hashtable.put throws on a null
    	// key; either branch below leaves the newest list stored under its path, replacing any
    	// earlier list with that path.
    	if(subscribeOptionList != null && subscribeOptionList.getPath() != null) {
	        if (!subscribeOptionListHash.containsKey(subscribeOptionList.getPath())) {
	        	subscribeOptionListHash.put(subscribeOptionList.getPath(), subscribeOptionList);
	        } else {
	            subscribeOptionListHash.remove(subscribeOptionList.getPath());
	            subscribeOptionListHash.put(subscribeOptionList.getPath(), subscribeOptionList);
	        }
    	}
    }
    
    public SubscribeOptionList getSubscribeOptionList(String path) {
        return subscribeOptionListHash.get(path);
    }
    
}
