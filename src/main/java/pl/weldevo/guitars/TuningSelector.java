/*
 * Links toggle buttons to tunings and unchecks the others when one is checked, publishing the
 * chosen tuning through AppSettings.tuningChanged and selectedTuning. Each button starts on the
 * tuning with its own index and assignTuning can remap it; afterwards the map, not the button
 * order, gives the tuning index.
 */
package pl.weldevo.guitars;

import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

class TuningSelector {
	private ToggleButton[] buttons = null;
	private Tuning[] tunings = null;
	private Map<ToggleButton, Integer> buttonTuningIndex;

	/*
	 * Constructor.
	 */
	public TuningSelector(ToggleButton[] butts, int[][] allTunings, String[] titles, int[][] positions) {
		Tuning[] t = new Tuning[allTunings.length];
		for (int i = 0; i < allTunings.length; i++)
			t[i] = new Tuning(allTunings[i], positions, titles[i]);
		setup(butts, t);
	}

	/*
	 * Sets values after validation by constructor.
	 */
	private void setup(ToggleButton[] butts, Tuning[] t) {
		buttons = butts;
		tunings = t;
		buttonTuningIndex = new HashMap<>();
		// Needs at least as many tunings as buttons.
		for (int i = 0; i < buttons.length; i++) {
			buttonTuningIndex.put(buttons[i], i);
			buttons[i].setText(tunings[i].name);
			buttons[i].setTextOn(tunings[i].name);
			buttons[i].setTextOff(tunings[i].name);
		}
	}

	/*
	 * Assigns tuning to button.
	 */
	public void assignTuning(int buttonId, int tuning) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getId() == buttonId) {
				buttonTuningIndex.put(buttons[i], tuning);
				buttons[i].setText(tunings[tuning].name);
				buttons[i].setTextOn(tunings[tuning].name);
				buttons[i].setTextOff(tunings[tuning].name);

				// Selects the tuning even when the button is not checked.
				AppSettings.tuningChanged = true;
				AppSettings.selectedTuning = tuning;
				return;
			}
		}
	}

	/*
	 * Returns tuning index for corresponding button index.
	 */
	public int getTuningIndex(int buttonIndex) {
		return buttonTuningIndex.get(buttons[buttonIndex]);
	}

	/*
	 * Called when one of ToggleButtons is pressed.
	 */
	public void onButtonChecked(int buttonId) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getId() == buttonId) {
				if (buttons[i].isChecked()) {
					for(int j = 0; j < buttons.length; j++){
						if(j == i)
							continue;
						buttons[j].setChecked(false);
					}
					AppSettings.tuningChanged = true;
					AppSettings.selectedTuning = buttonTuningIndex.get(buttons[i]);
				} else {
					// Unchecking the checked button keeps selectedTuning but marks no change.
					AppSettings.tuningChanged = false;
				}
				return;
			}
		}
	}

}
