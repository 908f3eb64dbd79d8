/*
 * Shows the preference screen from R.xml.preferences under a settings theme and restyles two of
 * its entries. setupPreference finds each preference by its resource-string key and colours its
 * title and summary with the platform's light primary and secondary text colours. For a checkbox
 * it also sets the checked state from the saved boolean for the same key, defaulting to false.
 */
package com.landerex.download;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SettingsActivity extends com.lb.material_preferences_library.PreferenceActivity {
    @Override
    protected int getPreferencesXmlId() {
        return R.xml.preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the inflated views use the settings theme.
        setTheme(R.style.AppTheme_Settings);
        super.onCreate(savedInstanceState);

        setupPreference(R.string.settings_thumb_key, Utils.getString(this, R.string.settings_thumb_title), Utils.getString(this, R.string.settings_thumb_summary));
        setupPreference(R.string.settings_clear_key, Utils.getString(this, R.string.settings_clear_title), Utils.getString(this, R.string.settings_clear_summary));

    }

    private void setupPreference(int id, String title, String summary) {
        Preference pref = findPreference(getString(id));
        if (pref != null) {
            // Sets the key to the value read through Utils.getString, the same key used below to
            // read the saved boolean.
            pref.setKey(Utils.getString(this, id));
            Spannable text = new SpannableString(title);
            // The span covers the whole string, from 0 to text.length(), with flags 0.
            text.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.primary_text_light)), 0, text.length(), 0);
            pref.setTitle(text);
            text = new SpannableString(summary);
            text.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.secondary_text_light)), 0, text.length(), 0);
            pref.setSummary(text);
            if (pref instanceof CheckBoxPreference) {
                ((CheckBoxPreference) pref).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Utils.getString(this, id), false));
            }
        }
    }
}
