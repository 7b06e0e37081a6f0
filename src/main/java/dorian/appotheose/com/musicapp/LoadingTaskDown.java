/*
 * Loads an audio source into a MediaPlayer in the background and starts it within an
 * AdapterMainAd, updating that adapter's progress bar as it plays. onPreExecute shows pg_bar_wait
 * and hides implaypause, doInBackground prepares the player from the first argument, and
 * onPostExecute undoes the swap, stores the player in adapterMain.player, starts it and calls
 * change_progress_bar. That method re-posts itself every 40 ms while playing, and every step
 * checks a weak reference to the adapter before touching it.
 */
package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadingTaskDown extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Weak, so the task and its polling loop do not keep the adapter reachable.
     */
    private WeakReference<AdapterMainAd> adapterMainWeakReference;
    /**
     * Created with the task, so its posted runnables run on the looper of the thread that built
     * it.
     */
    private Handler handler = new Handler();

    LoadingTaskDown(AdapterMainAd adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // strings[0] is the only argument read; an empty call fails at that index.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(strings[0]);
            // Blocks until the source is ready, which is why it runs on the background thread.
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            e.printStackTrace();
            // Not prepared, so it cannot be started: none is handed on.
            mediaPlayer.release();
            return null;
        }

        return mediaPlayer;
    }
    @Override
    protected void  onPreExecute() {
        super.onPreExecute();

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            return;
        }

        // The spinner stands in for the button until onPostExecute restores it.
        adapterMain.pg_bar_wait.setVisibility(View.VISIBLE);
        adapterMain.implaypause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            // The adapter is gone, so the prepared player is released instead of being left open.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        adapterMain.pg_bar_wait.setVisibility(View.INVISIBLE);
        // Pause icon when starting playback, play icon when there is nothing to play.
        adapterMain.implaypause.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        adapterMain.implaypause.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        // From here adapterMain.player is the only handle to the player, and change_progress_bar
        // reads it there.
        adapterMain.player = mediaPlayer;
        adapterMain.player.start();
        change_progress_bar();

    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    public void change_progress_bar() {

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        // The adapter may have been collected meanwhile; then the loop ends here.
        if (adapterMain == null) {
            return;
        }

        // Milliseconds used as the bar's max and progress as they are; e.g. 60000 of 240000 fills
        // it to a quarter.
        int currentPosition = adapterMain.player.getCurrentPosition();
        int total = adapterMain.player.getDuration();

        adapterMain.pgbar.setMax(total);
        adapterMain.pgbar.setProgress(currentPosition);

        // Polling goes on only while the player is playing; once it stops, another call is needed
        // to restart it.
        if (adapterMain.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            handler.postDelayed(updateTimeTask, 40);
        }
        // Each tick installs a new listener over the old one; at the end it zeroes the bar and
        // shows the play icon.
        adapterMain.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AdapterMainAd adapterMain = adapterMainWeakReference.get();
                if (adapterMain == null) {
                    return;
                }
                adapterMain.pgbar.setProgress(0);
                adapterMain.implaypause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
