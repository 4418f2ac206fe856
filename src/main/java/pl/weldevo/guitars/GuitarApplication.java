package pl.weldevo.guitars;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Runs the background switch between the main and fret sound sets and reports progress to a
 * listener.
 */
public class GuitarApplication extends Application {
    private boolean fretMode;
    private Handler handler;
    private int loadProgress;

    private void resetProgress() {
        AppSettings.loadedFraction = 0;
        loadProgress = 0;
    }

    public void loadSounds(boolean fretMode, ResultListener listener) {
        this.fretMode = fretMode;
        handler = new Handler();
        // Reset before the task starts, so it cannot wipe the progress of a load that is done.
        resetProgress();

        new LoadSoundsTask(this).execute();

        // Polls the loading progress until every sound is loaded
        Runnable listenerRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadProgress < 100) {
                    // Truncates, e.g. 0.999 gives 99, so onDone comes only on the poll after
                    // loadedFraction reaches 1.0.
                    loadProgress = (int) (100 * AppSettings.loadedFraction);
                    listener.onResult("Sounds loaded in: " + loadProgress + "%");
                    // Polls every 333 ms, about three times a second. At 100% the listener gets
                    // one last onResult, then onDone on the next poll.
                    handler.postDelayed(this, 333);
                } else {
                    listener.onDone();
                }
            }
        };
        handler.postDelayed(listenerRunnable, 333);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityHelper.instance.init(this);
    }

    private class LoadSoundsTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        LoadSoundsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The other set is released before loading, so only one set of pools is held at a
            // time.
            if (fretMode) {
                SoundManager.releaseMainSounds();
                SoundManager.loadFretSounds(context);
            } else {
                SoundManager.releaseFretSounds();
                SoundManager.loadMainSounds(context);
            }
            return null;
        }
    }
}
