// Stand-in for the base class of SettingsActivity from a preferences library that no registry serves:
// a plain PreferenceActivity whose onCreate adds the preferences of the xml id that a() returns.
package com.lb.material_preferences_library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class b extends PreferenceActivity {
    protected abstract int a();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(a());
    }
}
