/*
 * Loads an audio source into a MediaPlayer off the UI thread and starts it inside an
 * AdapterMainAd, keeping that adapter's progress bar in step with the track. onPreExecute puts
 * pg_bar_wait where implaypause was, doInBackground prepares the player from the first argument,
 * and onPostExecute reverses the swap, stores the player in adapterMain.player, starts it and
 * begins change_progress_bar. The adapter is held only weakly, and each callback and each tick
 * checks it before use.
 */
package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadingTaskDownAd extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Weak, so a slow prepare or the polling does not keep the adapter from being collected.
     */
    private WeakReference<AdapterMainAd> adapterMainWeakReference;
    /**
     * Uses the looper of the constructing thread; the progress runnables are posted to it.
     */
    private Handler handler = new Handler();

    LoadingTaskDownAd(AdapterMainAd adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // Only the first argument is used, and calling execute() without one throws here.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(strings[0]);
            // A blocking call, kept in doInBackground so the UI thread does not wait on the
            // source.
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

        // The spinner replaces the button until onPostExecute swaps them back.
        adapterMain.pg_bar_wait.setVisibility(View.VISIBLE);
        adapterMain.implaypause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            // Nothing can take the prepared player once the adapter is gone, so it is released.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        adapterMain.pg_bar_wait.setVisibility(View.INVISIBLE);
        // Pause signals that playback starts; play signals that preparing failed.
        adapterMain.implaypause.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        adapterMain.implaypause.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        // The player now lives in adapterMain.player, the field that the polling reads on each
        // tick.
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

        // Both in milliseconds and written straight to the bar; e.g. 90000 of 180000 puts it at
        // half.
        int currentPosition = adapterMain.player.getCurrentPosition();
        int total = adapterMain.player.getDuration();

        adapterMain.pgbar.setMax(total);
        adapterMain.pgbar.setProgress(currentPosition);

        // Rescheduled only while playing, so a pause or the track's end ends the loop.
        if (adapterMain.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            handler.postDelayed(updateTimeTask, 40);
        }
        // Overwritten on every tick; on completion the bar goes back to 0 and the icon back to
        // play.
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
