package pl.weldevo.guitars;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tracks which fret each pointer id holds in pressed[fret][pointer]. Pointer ids of 5 or more are
 * ignored.
 */
class StringState {

	protected int[] frets = null;
	protected boolean active = false;
	private final int fingerCount = 5; // maks liczba palcow
	private int count;
	private boolean[][] pressed = null;
	private int stringIndex;
	private Context context = null;

	public StringState(Context context, int[] fretSounds, int si) {
		count = fretSounds.length;
		this.context = context;
		pressed = new boolean[count][fingerCount];
		stringIndex = si;
	}

	/*
	 * Returns "true" if any fret is pressed with any finger.
	 */
	public boolean isAnyPressed() {
		for (int f = 0; f < fingerCount; f++)
			if (isFretPressed(f))
				return true;
		return false;
	}

	/*
	 * Returns "true" if fret is pressed with specific finger. Otherwise returns
	 * "false" - fret is not pressed with specific finger.
	 */
	public boolean isFretPressed(int finger) {
		// True if this pointer holds any fret on the string.
		for (int f = 0; f < count; f++)
			if (finger < fingerCount && pressed[f][finger])
				return true;
		return false;
	}

	public void release() {
		pressed = null;
		context = null;
	}

	private final int playInterval = 15;
	private int playCount = 0;

	/**
	 * Every 15th played sound, for example the 15th and 30th, shows an ad, but only when context
	 * is an AppCompatActivity. Fret -1 is neither played nor counted.
	 */
	public void playSound(Context context, int fret) {
		if (fret != -1) {
			SoundManager.playSound(fret, stringIndex);
			playCount++;
			if (playCount % playInterval == 0) {
				if (context instanceof AppCompatActivity) {
					ActivityHelper.instance.showAd(
							(AppCompatActivity) context, 500);
				}
			}
		}
	}

	public void press(int fret, int finger) {
		// fret must be below the length of fretSounds.
		if (finger < fingerCount)
			pressed[fret][finger] = true;
	}

	public void releaseFret(int finger) {
		for (int f = 0; f < count; f++) {
			if (finger < fingerCount) {
				pressed[f][finger] = false;
			}
		}
	}

	public void stopString() {
		SoundManager.pauseSound(stringIndex);
	}

}
