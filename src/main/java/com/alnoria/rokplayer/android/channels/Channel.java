/*
 * Holds one channel's name, stream URL and type, package name, optional location prefix and icon
 * and logo indexes as a mutable bean whose setters store values without checks.
 */
package com.alnoria.rokplayer.android.channels;

public class Channel {

	private String name;

	private String url;

	private String streamType;

	private String packageName;

	private String location;

	private int iconIndex;

	private int logoIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * With a location set, the two are joined with no separator added, so "a/" and "b" give "a/b";
	 * with none, the stored url comes back as is, possibly null.
	 */
	public String getUrl() {
		if (location != null) {
			return location + url;
		} else {
			return url;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getIconIndex() {
		return iconIndex;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public int getLogoIndex() {
		return logoIndex;
	}

	public void setLogoIndex(int logoIndex) {
		this.logoIndex = logoIndex;
	}
}
