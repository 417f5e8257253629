/*
 * Shows a settings screen whose entries are built from the pref XML resource when the activity is
 * created.
 */
package com.dorrotec.monitorvzljoter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate so the activity is set up before preferences are added.
        addPreferencesFromResource(R.xml.pref);
    }
}
