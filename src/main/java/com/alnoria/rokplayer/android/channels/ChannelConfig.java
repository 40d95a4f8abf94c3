/*
 * Collects one configuration result: user and update flags, an expiry date, channel lists keyed by
 * their path, and lists of icon, ad and logo names with their server locations. The constructor
 * creates every collection empty, the add methods fill them, and channel lists are fetched again
 * by path.
 */
package com.alnoria.rokplayer.android.channels;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ChannelConfig {

	private boolean validUser = false;

	private boolean playerUpdateAvailable = false;

	private Date expires = null;

	/**
	 * Hashtable rejects null keys, so addChannelList drops lists without a path, and
	 * getChannelList(null) throws NullPointerException.
	 */
	private Hashtable<String, ChannelList> channelListHash = null;

	private List<String> icons = null;

	private List<String> ads = null;

	private List<String> logos = null;

	private String iconServerLocation;

	private String adServerLocation;

	private String logoServerLocation;

	public ChannelConfig() {
		channelListHash = new Hashtable<String, ChannelList>();
		icons = new ArrayList<String>();
		ads = new ArrayList<String>();
		logos = new ArrayList<String>();
	}

	public boolean isValidUser() {
		return validUser;
	}

	public void setValidUser(boolean validUser) {
		this.validUser = validUser;
	}

	public boolean isPlayerUpdateAvailable() {
		return playerUpdateAvailable;
	}

	public void setPlayerUpdateAvailable(boolean playerUpdateAvailable) {
		this.playerUpdateAvailable = playerUpdateAvailable;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public void addChannelList(ChannelList channelList) {
		if (channelList != null && channelList.getPath() != null) {
			// A later list with the same path replaces the earlier one; removing and then putting
			// leaves the same result a single put would.
			if (!channelListHash.containsKey(channelList.getPath())) {
				channelListHash.put(channelList.getPath(), channelList);
			} else {
				// remove first
				channelListHash.remove(channelList.getPath());
				// add the new one
				channelListHash.put(channelList.getPath(), channelList);
			}
		}
	}

	public ChannelList getChannelList(String path) {
		return channelListHash.get(path);
	}
	
	public String getIconServerLocation() {
        return iconServerLocation;
    }

    public void setIconServerLocation(String iconServerLocation) {
        this.iconServerLocation = iconServerLocation;
    }
    
    public String getAdServerLocation() {
        return adServerLocation;
    }

    public void setAdServerLocation(String adServerLocation) {
        this.adServerLocation = adServerLocation;
    }
    
    public String getLogoServerLocation() {
        return logoServerLocation;
    }

    public void setLogoServerLocation(String logoServerLocation) {
        this.logoServerLocation = logoServerLocation;
    }

    public void addIcon(String icon) {
        icons.add(icon);
    }

    /**
     * An index outside the list, negative or too large, yields null instead of an exception; a
     * stored null entry also yields null.
     */
    public String getIcon(int channelIconIndex) {
        String icon = null;
        try {
            icon = icons.get(channelIconIndex);
        } catch (IndexOutOfBoundsException e) {
        }
        return icon;
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller change this config.
     */
    public List<String> getIcons() {
        return icons;
    }

    public void addAd(String ad) {
        ads.add(ad);
    }
    
    public void addLogo(String logo) {
        logos.add(logo);
    }
}
