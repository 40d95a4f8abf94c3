/*
 * One level of a channel menu: a title, its own path, its parent's path, and entries keyed by
 * string and kept in the order they were added.
 */
package com.alnoria.rokplayer.android.channels;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ChannelList {
    public static final String ROOT = "ROOT";

	private String title;
	private String path;
	private String parentPath;
	
	/**
	 * The Hashtable gives lookup by key while the list records the order in which keys were first
	 * added; addElement keeps the two in step.
	 */
	private Hashtable<String, Object> channelListHash;
	private List<String> channelList;
	
	public ChannelList(String aTitle, String aPath, String aParentPath) {
		title = aTitle;
		path = aPath;
		parentPath = aParentPath;
		channelListHash = new Hashtable<String, Object>();
		channelList = new ArrayList<String>();
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getPath() {
		return path;
	}

	public String getParentPath() {
		return parentPath;
	}
	
	/**
	 * A duplicate key is ignored, so the first element added for a key wins and the order does not
	 * change. Hashtable rejects null keys and values, so both must be non-null.
	 */
	public void addElement(String aKey, Object aElementToAdd) {
		if (channelListHash.get(aKey) == null) {
			channelListHash.put(aKey, aElementToAdd);
			channelList.add(aKey);
		}
	}
	
	public Object getElement(String aKey) {
		return channelListHash.get(aKey);
	}
	
	public List<String> getList() {
		if (channelList == null) {
			channelList = new ArrayList<String>();
		}
		return channelList;
	}
	
	/**
	 * The comparison ignores case, so "root" also counts.
	 */
	public boolean isRoot() {
		return path.equalsIgnoreCase(ROOT);
	}
	
	/**
	 * Replaces both collections instead of clearing them, so a list already returned by getList
	 * keeps its old entries.
	 */
	public void empty() {
		channelListHash = new Hashtable<String, Object>();
		channelList = new ArrayList<String>();
	}
}
