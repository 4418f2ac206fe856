/*
 * Settings screen that loads one of two preference layouts depending on Flags.isLocked. Only the
 * unlocked layout wires play_mode to onPreferenceChange, which switches FretboardTouch's sound
 * mode at once.
 */
package pl.weldevo.guitars;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!Flags.isLocked()) {
            addPreferencesFromResource(2132017160);
            ((ListPreference) findPreference("play_mode"))
                    .setOnPreferenceChangeListener(this);
        }
        else
            addPreferencesFromResource(2132017161);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Returning true lets the new value be stored, and MainActivity.initialize reads it at the
        // next start; other values leave the mode as it is.
        if(o.toString().equals("MODE_DOWN")){
            FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_DOWN);
        }
        else if(o.toString().equals("MODE_UP")){
            FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_UP);
        }
        return true;
    }
}
