/*
 * Holds app-wide state in static fields shared across the program: the application context, sound
 * and vibration settings, sound pools and the tuning choice. Preferences are created lazily and
 * cached in one field, so setContext must run before getPreferences, and whichever getter runs
 * first fixes the context that backs them.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class AppSettings {

    private static Context appContext;
    public static String soundSet;
    public static int [][] stringSets;
    public static int [][] fretSets;
    public static int [][] positionSets;
    public static boolean tuningChanged;
    public static int selectedTuning;
    public static SoundPool[] soundPools;
    public static SoundPool[] fretSoundPools;
    public static SoundPool[] chordSoundPools;
    public static Vibrator vibrator;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static float volume;
    public static double loadedFraction;

    public static Context getContext() {
        return appContext;
    }

    private static SharedPreferences prefs = null;

    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs;
    }

    /**
     * Uses the given context only while nothing is cached; later calls return the same instance
     * whatever context they pass.
     */
    public static SharedPreferences getPreferencesFor(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static void setContext(Context appContext) {
        AppSettings.appContext = appContext;
    }

}
