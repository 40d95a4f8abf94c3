/*
 * Looks up an int or String by key in a saved-instance Bundle first, then in the activity's launch
 * intent extras, then falls back to a default; the shorter overloads use 0 and null as that
 * default.
 */
package com.alnoria.rokplayer.android.util;

import android.app.Activity;
import android.os.Bundle;

public class SavedInstanceStateUtil {

	public static int getInt(Activity activity, Bundle savedInstanceState, String key) {
		return getInt(activity, savedInstanceState, key, 0);
	}

	public static int getInt(Activity activity, Bundle savedInstanceState, String key, int defaultValue) {
		int value = (savedInstanceState != null ? savedInstanceState.getInt(key) : 0);
		
		// A stored 0 counts as absent, so a saved 0 with extras holding 5 returns 5; defaultValue
		// is used when the intent's extras lack the key or there are none.
		if (value == 0) {
			Bundle bundle = activity.getIntent().getExtras();
			if (bundle != null) {
				value = bundle.getInt(key, defaultValue);	
			} else {
				value = defaultValue;
			}
		}
		
		return value;
	}
	
	public static String getString(Activity activity, Bundle savedInstanceState, String key) {
		return getString(activity, savedInstanceState, key, null);
	}
	
	public static String getString(Activity activity, Bundle savedInstanceState, String key, String defaultValue) {
		String value = (savedInstanceState != null ? savedInstanceState.getString(key) : null);		
		
		// null counts as absent; when extras exist but lack the key, defaultValue is given too.
		if (value == null) {
			Bundle bundle = activity.getIntent().getExtras();
			if (bundle != null) {
				value = bundle.getString(key, defaultValue);	
			} else {
				value = defaultValue;
			}
		}
		
		return value;
	}	
}
