/*
 * Everything is stored in AppSettings static fields. In the fret set, each row of
 * GuitarTables.stringNotes gets its own pool. In the main set, each row of openNotes gets its own
 * pool, and each column of chordFrets gets a chord pool. Each load advances
 * AppSettings.loadedFraction after every sample request; GuitarApplication polls this value, and
 * its loader releases one set before loading the other. playSound and pauseSound dispatch on
 * soundSet. A play also vibrates for 30 ms while the vibration preference is on.
 * decodeScaledBitmap is a separate helper that downsamples images for the activities.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import reporting.ErrorReporter;

/**
 * Static loader and player for the two sound sets. AppSettings.soundSet ("main", "fret" or null)
 * tells which set is loaded and routes playSound and pauseSound.
 */
public class SoundManager
{

	/**
	 * Returns 1 when the image already fits. Otherwise it returns the smaller of the two rounded
	 * ratios: a 3000 by 2000 image for 1080 by 1920 gives width round(2.78) = 3 and height
	 * round(1.04) = 1, so 1.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{

			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * The volume becomes a fraction from 0 to 1, e.g. 7 of 15 gives about 0.467, used as both
	 * channel volumes in play. The AppSettings context must be set first, which is why the loaders
	 * call setContext before this.
	 */
	static void updateVolume()
	{
		AudioManager audioManager = (AudioManager) AppSettings.getContext().getSystemService(Context.AUDIO_SERVICE);
		AppSettings.volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * With one stream per pool, a new play on a pool cuts off that pool's previous note. Because
	 * each string has its own pool, strings sound together but each string holds one note at a
	 * time.
	 */
	private static SoundPool createSoundPool()
	{
		return new SoundPool.Builder()
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build())
				.setMaxStreams(1)
				.build();
	}

	/**
	 * The first pass reads only the dimensions and allocates no pixels. The second decodes with
	 * the sample size in RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap result = null;
		// Decoding is tried up to ten times, and the result is null if every attempt fails.
		for (int i = 0; i < 10; i++)
		{
			result = BitmapFactory.decodeResource(res, resId, options);
			if (result != null) break;
		}
		return result;
	}

	public static void loadFretSounds(Context context)
	{
		// Setting soundMap here is what lets FretActivity.onCreate proceed. The table is taken as
		// rectangular, with every row as long as row 0.
		FretActivity.soundMap = GuitarTables.stringNotes;
		AppSettings.setContext(context);
		AppSettings.vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));

		updateVolume();

		AppSettings.soundSet = "fret";
		int[][] sm = FretActivity.soundMap;
		AppSettings.fretSoundPools = new SoundPool[sm.length];
		for (int i = 0; i < sm.length; i++)
		{
			AppSettings.fretSoundPools[i] = createSoundPool();
		}
		// fretSets[g][f] holds the sound id for string g and fret f, which playFretSound looks up.
		// SoundPool.load returns the id at once and decodes asynchronously, so loadedFraction
		// counts requests made, not samples ready. For example, 6 strings by 20 frets reach 0.5
		// after 60 requests.
		AppSettings.fretSets = new int[sm.length][sm[0].length];
		int all = sm.length * sm[0].length;
		int done = 0;
		for (int g = 0; g < sm.length; g++)
		{
			for (int f = 0; f < sm[0].length; f++)
			{
				AppSettings.fretSets[g][f] = AppSettings.fretSoundPools[g].load(AppSettings.getContext(), sm[g][f], 1);
				AppSettings.loadedFraction = ++done / (double) all;
				Log.d(Constants.defaultName, "Statics.initMainSounds: " + AppSettings.loadedFraction);
			}
		}
	}

	public static void loadMainSounds(Context context)
	{
		int[][] openNotes = GuitarTables.openNotes;
		MainActivity.openNotes = openNotes;
		AppSettings.setContext(context);
		updateVolume();
		AppSettings.vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));
		AppSettings.soundSet = "main";
		AppSettings.soundPools = new SoundPool[openNotes.length];
		for (int i = 0; i < openNotes.length; i++)
		{
			AppSettings.soundPools[i] = createSoundPool();
		}
		AppSettings.stringSets = new int[openNotes.length][openNotes[0].length];
		MainActivity.noteTable = GuitarTables.chordFrets;
		AppSettings.positionSets = new int[MainActivity.noteTable.length][MainActivity.noteTable[0].length];
		// The total covers the open-note grid and every chord cell, including marker cells. For
		// example, 6 by 20 plus 10 by 6 gives 180, so 1.0 is reached only at the end of the chord
		// loop.
		int all = MainActivity.noteTable.length * MainActivity.noteTable[0].length + openNotes.length * openNotes[0].length;
		int done = 0;
		for (int g = 0; g < openNotes.length; g++)
		{
			for (int f = 0; f < openNotes[0].length; f++)
			{
				AppSettings.stringSets[g][f] = AppSettings.soundPools[g].load(AppSettings.getContext(), openNotes[g][f], 1);
				AppSettings.loadedFraction = ++done / (double) all;
				Log.d(Constants.defaultName, "Statics.initMainSounds: " + AppSettings.loadedFraction);
			}
		}
		// There is one chord pool per noteTable column, indexed by string (j), not by row.
		AppSettings.chordSoundPools = new SoundPool[MainActivity.noteTable[0].length];
		for (int i = 0; i < MainActivity.noteTable[0].length; i++)
		{
			AppSettings.chordSoundPools[i] = createSoundPool();
		}
		for (int i = 0; i < AppSettings.positionSets.length; i++)
		{
			for (int j = 0; j < AppSettings.positionSets[0].length; j++)
			{
				// Marker values are copied through without loading. Any other value is a resource
				// id, loaded into the pool for column j.
				if (MainActivity.noteTable[i][j] == -1)
				{
					AppSettings.positionSets[i][j] = -1;
				}
				else if (MainActivity.noteTable[i][j] == 0)
				{
					AppSettings.positionSets[i][j] = 0;
				}
				else
				{
					AppSettings.positionSets[i][j] = AppSettings.chordSoundPools[j].load(
							AppSettings.getContext(),
							MainActivity.noteTable[i][j],
							1
					);
				}
				AppSettings.loadedFraction = ++done / (double) all;
				Log.d(Constants.defaultName, "Statics.initMainSounds: " + AppSettings.loadedFraction);
			}
		}
		// Set last, once every chord pool exists. pauseMainSound relies on this before touching
		// the chord pools.
		AppSettings.soundEnabled = true;
	}

	/**
	 * When the fret pools are missing, this tap loads them synchronously instead of playing, so it
	 * stays silent. The vibration below still runs either way.
	 */
	private static void playFretSound(int fret, int stringIndex)
	{
		if (AppSettings.fretSoundPools != null)
		{
			// Both channels use the cached volume, with priority 1, no loop and normal rate.
			AppSettings.fretSoundPools[stringIndex].play(
					AppSettings.fretSets[stringIndex][fret],
					AppSettings.volume,
					AppSettings.volume,
					1,
					0,
					1.0f
			);
		}
		else
		{
			loadFretSounds(AppSettings.getContext());
		}

		boolean vibrate = AppSettings.getPreferences().getBoolean("vibration_enable", true);

		if (vibrate)
		{
			if (AppSettings.vibrator != null)
			{
				AppSettings.vibrator.vibrate(30);
			}
		}
	}

	/**
	 * With no tuning change, the open-note sample for this string and fret plays. After a change,
	 * the row selectedTuning of positionSets supplies a chord sample for the string whatever the
	 * fret. -1 falls back to the fret sample and 0 plays nothing. Exceptions such as null pools
	 * are printed and swallowed, so the vibration still runs.
	 */
	private static void playMainSound(int fret, int stringIndex)
	{
		try
		{
			// -1 marks a position without an alternative sound, 0 one that stays silent
			if (!AppSettings.tuningChanged || AppSettings.tuningChanged && AppSettings.positionSets[AppSettings.selectedTuning][stringIndex] == -1)
			{
				AppSettings.soundPools[stringIndex].play(
						AppSettings.stringSets[stringIndex][fret],
						AppSettings.volume,
						AppSettings.volume,
						1,
						0,
						1.0f
				);
			}
			else if (AppSettings.positionSets[AppSettings.selectedTuning][stringIndex] != 0)
			{
				AppSettings.chordSoundPools[stringIndex].play(
						AppSettings.positionSets[AppSettings.selectedTuning][stringIndex],
						AppSettings.volume,
						AppSettings.volume,
						1,
						0,
						1.0f
				);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (AppSettings.vibrator != null && AppSettings.getPreferences().getBoolean("vibration_enable", true))
		{
			try
			{
				AppSettings.vibrator.vibrate(30);
			}
			catch (NullPointerException npe)
			{
				ErrorReporter.logException(npe);
			}
		}
	}

	static void playSound(int fret, int stringIndex)
	{
		// While soundSet is null (before a load or after a release), taps are ignored.
		if (AppSettings.soundSet != null)
		{
			if (AppSettings.soundSet.equals("main"))
			{
				playMainSound(fret, stringIndex);
			}
			else
			{
				playFretSound(fret, stringIndex);
			}
		}
	}

	/**
	 * soundSet is cleared first so playSound ignores taps while the pools are torn down. Each
	 * unload and each release has its own try, so one failure does not stop the rest. Both arrays
	 * are nulled at the end even after a failure, which makes the next playFretSound reload.
	 */
	public static void releaseFretSounds()
	{
		AppSettings.soundSet = null;
		AppSettings.loadedFraction = 0;
		try
		{
			if (AppSettings.fretSoundPools != null && AppSettings.fretSets != null)
			{
				for (int d = 0; d < AppSettings.fretSoundPools.length; d++)
				{
					for (int s = 0; s < AppSettings.fretSets[d].length; s++)
					{
						try
						{
							AppSettings.fretSoundPools[d].unload(AppSettings.fretSets[d][s]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						AppSettings.fretSoundPools[d].release();
						AppSettings.fretSoundPools[d] = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AppSettings.fretSoundPools = null;
		AppSettings.fretSets = null;
	}

	/**
	 * soundEnabled is cleared first as well, so pauseMainSound stops touching chord pools before
	 * they are released.
	 */
	public static void releaseMainSounds()
	{
		AppSettings.soundSet = null;
		AppSettings.loadedFraction = 0;
		AppSettings.soundEnabled = false;

		try
		{
			if (AppSettings.soundPools != null && AppSettings.stringSets != null)
			{
				for (int d = 0; d < AppSettings.soundPools.length; d++)
				{
					for (int s = 0; s < AppSettings.stringSets[d].length; s++)
					{
						try
						{
							AppSettings.soundPools[d].unload(AppSettings.stringSets[d][s]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						AppSettings.soundPools[d].release();
						AppSettings.soundPools[d] = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if (AppSettings.chordSoundPools != null && AppSettings.positionSets != null)
			{
				// Columns form the outer loop because each chord pool belongs to one column and is
				// unloaded across all rows before it is released.
				for (int i = 0; i < AppSettings.positionSets[0].length; i++)
				{
					for (int j = 0; j < AppSettings.positionSets.length; j++)
					{
						try
						{
							AppSettings.chordSoundPools[i].unload(AppSettings.positionSets[j][i]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						AppSettings.chordSoundPools[i].release();
						AppSettings.chordSoundPools[i] = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Resetting tuningChanged means the next main load starts with the open-note samples.
		AppSettings.tuningChanged = false;
		AppSettings.chordSoundPools = null;
		AppSettings.positionSets = null;
		AppSettings.soundPools = null;
		AppSettings.stringSets = null;
	}

	/**
	 * autoPause pauses every active stream in this string's pool. Null pools or a bad index only
	 * print a trace.
	 */
	private static void pauseFretSound(int stringIndex)
	{
		try
		{
			AppSettings.fretSoundPools[stringIndex].autoPause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void pauseMainSound(int stringIndex)
	{
		try
		{
			AppSettings.soundPools[stringIndex].autoPause();
			// Chord pools exist only after a complete main load, which is what soundEnabled
			// marks.
			if (AppSettings.soundEnabled)
			{
				AppSettings.chordSoundPools[stringIndex].autoPause();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same dispatch as playSound, and does nothing while no set is loaded.
	 */
	static void pauseSound(int stringIndex)
	{
		if (AppSettings.soundSet != null)
		{
			if (AppSettings.soundSet.equals("main"))
			{
				pauseMainSound(stringIndex);
			}
			else
			{
				pauseFretSound(stringIndex);
			}
		}
	}

}
