/*
 * Turns touch events on a drawn guitar fretboard into string presses and sounds. The constructor
 * builds one StringState per row of the sound table and reads string end coordinates, fret
 * boundaries and source dimensions from a raw text resource; resize then scales these to the view.
 * handleTouch routes each pointer to the down, move or up handler, which maps the point to a
 * string and fret through findString and findFret and then presses, releases, plays or pauses
 * strings. The static sound mode, shared by all instances, decides whether a note sounds when a
 * finger lands or when it lifts.
 */
package pl.weldevo.guitars;

import android.content.Context;
import android.view.MotionEvent;

import java.util.Scanner;

public class FretboardTouch {

	public enum SoundMode {
		SOUND_ON_DOWN, SOUND_ON_UP;
	}

	private int hitRadius;
	private StringState[] strings;

	private int sourceWidth;
	private int sourceHeight;

	private Context context;
	/**
	 * Two end coordinates per string, read from the resource and then scaled in place by rescale.
	 */
	private int[][] stringCoords = null;

	/**
	 * Fret boundaries along the board; findFret places a touch in the first fret whose boundary
	 * exceeds it.
	 */
	private int[] fretPositions = null;
	private int viewHeight;
	private final int resourceId;
	private final int stringCount;
	private final int fretCount;

	private static SoundMode soundMode = SoundMode.SOUND_ON_DOWN;

	/**
	 * soundTable needs at least one row, because the fret count comes from row 0. The
	 * constructor throws if the coordinate resource does not hold exactly stringCount string lines
	 * and fretCount fret lines.
	 */
	public FretboardTouch(Context context, int rId, int[][] soundTable)
			throws Exception {
		stringCoords = null;
		fretPositions = null;
		strings = null;
		hitRadius = 30;
		this.context = context;
		stringCount = soundTable.length;
		resourceId = rId;
		fretCount = soundTable[0].length;
		stringCoords = new int[stringCount][2];
		fretPositions = new int[fretCount];
		strings = new StringState[stringCount];
		for (int i = 0; i < stringCount; i++) {
			strings[i] = new StringState(context, soundTable[i], i);
		}
		loadCoordinates();
	}

	/**
	 * Divides the stored values in place, so each call works on the results of the previous call
	 * rather than on the resource values.
	 */
	private void rescale(float xScale, float yScale, int viewheight) {
		viewHeight = viewheight;
		for (int s = 0; s < stringCount; s++) {
			for (int c = 0; c < 2; c++) {
				stringCoords[s][c] = Math
						.round(stringCoords[s][c] / xScale);
			}
		}
		// The hit band is a third of the gap between the first two strings, e.g. coordinates 100
		// and 190 give a radius of 30; at least two strings are needed here.
		hitRadius = Math.abs(stringCoords[1][0] - stringCoords[0][0]) / 3;

		for (int f = 0; f < fretCount; f++) {
			fretPositions[f] = Math.round(fretPositions[f] / yScale);
		}
	}

	private void onTouchDown(int xTouch, int yTouch, int pointerId) {

		int s = findString(xTouch, yTouch);
		int f = findFret(xTouch);

		// Off every string's band the pointer lets go of all strings; on a string but past the
		// last fret nothing happens.
		if (s != -1 && f != -1) {
			if (soundMode == SoundMode.SOUND_ON_UP) {
				strings[s].press(f, pointerId);
				strings[s].stopString();
			} else if (soundMode == SoundMode.SOUND_ON_DOWN) {
				// In down mode a free string sounds at once; a string already held is pressed
				// again and paused instead.
				if (!strings[s].isAnyPressed()) {
					strings[s].press(f, pointerId);
					strings[s].playSound(context, f);
				} else {
					strings[s].press(f, pointerId);
					strings[s].stopString();
				}
			}
		}

		else if (s == -1) {
			releaseAll(pointerId);
		}
	}

	/*
	 * Called when movement is done with a finger down on screen. Handles
	 * fingers transitioning from one string to next, etc.
	 */
	private void onTouchMove(int xTouch, int yTouch, int pointerId)
			throws ArrayIndexOutOfBoundsException {

		int s = findString(xTouch, yTouch);
		int f = findFret(xTouch);

		if (s != -1 && f != -1) {
			if (soundMode == SoundMode.SOUND_ON_UP) {
				strings[s].press(f, pointerId);
				strings[s].stopString();
				// Sliding onto string s: each other string this pointer held is released and, once
				// no finger remains on it, plays.
				for (int i = 0; i < stringCount; i++) {
					if (i != s) {
						if (strings[i].isFretPressed(pointerId)) {
							strings[i].releaseFret(pointerId);
							if (!strings[i].isAnyPressed()) {
								strings[i].playSound(context, f);
							}
						}
					} else {
						// Releasing before pressing moves this pointer to the new fret instead of
						// leaving its old fret held as well.
						strings[s].releaseFret(pointerId);
						strings[s].press(f, pointerId);
					}
				}
			} else if (soundMode == SoundMode.SOUND_ON_DOWN) {
				if (!strings[s].isAnyPressed()) {
					strings[s].press(f, pointerId);
					strings[s].playSound(context, f);
				} else {
					// If this pointer already holds the string nothing changes, so sliding along
					// one string keeps its first fret.
					if (!strings[s].isFretPressed(pointerId)) {
						strings[s].press(f, pointerId);
						strings[s].stopString();
					}
				}
			}
		} else if (s == -1) {
			if (soundMode == SoundMode.SOUND_ON_UP) {
				for (int i = 0; i < stringCount; i++) {
					if (strings[i].isFretPressed(pointerId)) {
						strings[i].releaseFret(pointerId);
						if (!strings[i].isAnyPressed()) {
							// Here f may be -1, and StringState.playSound plays nothing for -1.
							strings[i].playSound(context, f);
						}
					}
				}
			} else if (soundMode == SoundMode.SOUND_ON_DOWN) {
				releaseAll(pointerId);
			}
		}
	}

	/*
	 * Called when touch event is up. Handles release during movement, release
	 * on top of string, etc.
	 */
	private void onTouchUp(int xTouch, int yTouch, int pointerId) {

		int s = findString(xTouch, yTouch);
		int f = findFret(xTouch);
		// Releasing first means isAnyPressed below only sees other fingers, so in up mode a string
		// sounds when its last finger lifts.
		releaseAll(pointerId);
		if (s != -1 && f != -1) {
			if (soundMode == SoundMode.SOUND_ON_UP
					&& !strings[s].isAnyPressed()) {
				strings[s].playSound(context, f);
			}
		}
	}

	/**
	 * Reads the resource line by line: a line containing strings, frets or dim starts that
	 * section; string lines hold two space-separated integers, fret lines one, the dim line width
	 * and height. A data line before any header, or more string or fret lines than the arrays
	 * hold, throws.
	 */
	private void loadCoordinates() throws Exception
	{
		Scanner s = new Scanner(context.getResources().openRawResource(
				resourceId));

		int item = 0;
		int fret = 0;
		int mode = 0; // 0 - nic; 1 - struny; 2 - progi; 3 - wymiary
		String buff;
		while (s.hasNext()) {
			buff = s.nextLine();
			if (buff.contains("strings")) {
				mode = 1;
				continue;
			} else if (buff.contains("frets")) {
				mode = 2;
				continue;
			} else if (buff.contains("dim")) {
				mode = 3;
				continue;
			}

			if (mode == 3) {
				int pos = buff.indexOf(' ');
				sourceWidth = Integer.parseInt(buff.substring(0, pos));
				sourceHeight = Integer.parseInt(buff.substring(pos + 1));
			} else if (mode == 2 && fret < fretPositions.length) {
				fretPositions[fret] = Integer.parseInt(buff);

				fret++;
			} else if (mode == 1 && item < stringCoords.length) {
				int pos = buff.indexOf(' ');
				stringCoords[item][0] = Integer.parseInt(buff
						.substring(0, pos));
				stringCoords[item][1] = Integer.parseInt(buff
						.substring(pos + 1));
				item++;
			} else
				throw new Exception("Blad podczas odczytu plikow wspolrzednych");
		}

		s.close();
		if (item != stringCount || fret != fretCount)
			throw new Exception("Tablica dzwiekow i plik pomocniczy sie nie zgadzaja");
	}

	/*
	 * Returns corresponding fret number (starting from 0).
	 */
	private int findFret(int x) {
		// E.g. boundaries 100, 250, 380 and x = 260 give fret 2; x at or past 380 gives -1.
		for (int f = 0; f < fretCount; f++) {
			if (x < fretPositions[f]) {
				return f;
			}
		}
		return -1;
	}

	/*
	 * Returns corresponding string number (starting from 0).
	 */
	private int findString(int x, int y) {
		for (int s = 0; s < stringCount; s++) {
			// The string's position is taken at the touch's x, and the touch hits when y lies
			// strictly within hitRadius of it; where bands overlap the lower string index wins.
			int stringHeight = stringX(s, x);
			if (y > stringHeight - hitRadius && y < stringHeight + hitRadius) {
				return s;
			}
		}
		return -1;
	}

	/*
	 * Returns the coordinate of the given string at the given position along
	 * the fretboard, interpolated between both ends of the string.
	 */
	private int stringX(int stringId, int y) {
		// Linear between both stored ends by the ratio of the position to viewHeight: ends 100 and
		// 200, position 300 and viewHeight 600 give 100 - 0.5 * (100 - 200) = 150.
		return Math.round(stringCoords[stringId][0]
				- ((float) y / viewHeight)
				* (stringCoords[stringId][0] - stringCoords[stringId][1]));
	}

	/*
	 * Sets sound mode.
	 */
	public static void setSoundMode(SoundMode sm) {
		soundMode = sm;
	}

	/*
	 * Releases all strings except those that are pressed down by fingers other
	 * than pointerId.
	 */
	private void releaseAll(int pointerId) {
		for (int i = 0; i < stringCount; i++) {
			strings[i].releaseFret(pointerId);
		}
	}

	public void handleTouch(MotionEvent me) {
		int index = me.getActionIndex();
		int action = me.getActionMasked();
		switch (action) {
		// Down and up events concern only the pointer at the action index; move events carry every
		// pointer.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchDown((int) me.getX(index), (int) me.getY(index),
					me.getPointerId(index));
			break;
		case MotionEvent.ACTION_MOVE:
			// Replays at most the ten oldest historical samples, each for every pointer in turn,
			// before the current positions, so fast slides still pass over intermediate strings.
			for (int h = 0, hh = me.getHistorySize(); h < ((hh < 10) ? hh : 10); h++)
				for (int p = 0, pp = me.getPointerCount(); p < pp; p++)
					onTouchMove((int) me.getHistoricalX(p, h),
							(int) me.getHistoricalY(p, h), me.getPointerId(p));
			for (int k = 0, kk = me.getPointerCount(); k < kk; k++)
				onTouchMove((int) me.getX(k), (int) me.getY(k),
						me.getPointerId(k));
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			onTouchUp((int) me.getX(index), (int) me.getY(index),
					me.getPointerId(index));
			break;
		}
	}

	/**
	 * Releases each StringState and drops the references; no touch handling should follow.
	 */
	public void release() {
		if (strings != null)
			for (int i = 0; i < stringCount; i++) {
				strings[i].release();
				strings[i] = null;
			}
		stringCoords = null;
		fretPositions = null;
		context = null;

	}

	/**
	 * Sets the viewHeight used by stringX and scales the coordinates; call it once the view has a
	 * size and before touches arrive, since until then viewHeight is zero.
	 */
	public void resize(int w, int h) {
		rescale((float) sourceHeight / w, (float) sourceWidth / h, h);

	}

}
