// Stand-in for the base class of SettingsActivity from a preferences library that no registry serves:
// a plain PreferenceActivity whose onCreate adds the preferences of the xml id that getPreferencesXmlId() returns.
package com.lb.material_preferences_library;

import android.os.Bundle;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity {
    protected abstract int getPreferencesXmlId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }
}
