/*
 * Shows the preference screen from lifetoday_preferences under a custom title layout; the values
 * go to the default shared preferences.
 */
package com.bralalia.mylifetoday;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class LifeTodayPreferencesActivity extends PreferenceActivity {
        
    public void onCreate(Bundle savedInstanceState) {
        // A custom title has to be requested before super.onCreate, and its layout set after.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                  R.layout.lifetoday_title);
        addPreferencesFromResource(R.xml.lifetoday_preferences);        
    }
}
