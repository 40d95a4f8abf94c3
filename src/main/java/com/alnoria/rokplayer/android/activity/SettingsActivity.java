/*
 * Shows the user's settings from res/xml/settings.xml: the username and password that the channel
 * update and the subscribe service send. The preferences are stored under the values of
 * R.string.username and R.string.password, the keys the managers read.
 */
package com.alnoria.rokplayer.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alnoria.rokplayer.android.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        addPreferencesFromResource(R.xml.settings);
    }
}
