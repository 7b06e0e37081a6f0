package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads and prepares a MediaPlayer in the background, then starts it and updates the main
 * adapter's progress bar until playback stops.
 */
public class LoadingTaskDown extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Held weakly so the task does not keep the adapter reachable after it is dropped.
     */
    private WeakReference<AdapterMainAd> adapterMainWeakReference;
    /**
     * Tied to the looper of the thread that creates the task.
     */
    private Handler handler = new Handler();

    LoadingTaskDown(AdapterMainAd adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // prepare() is blocking, hence it runs in doInBackground.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            // The first argument is the only one used.
            mediaPlayer.setDataSource(strings[0]);
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return mediaPlayer;
    }
    @Override
    protected void  onPreExecute() {
        super.onPreExecute();

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        // If the adapter was collected, the UI is skipped.
        if (adapterMain == null) {
            return;
        }

        adapterMain.pg_bar_wait.setVisibility(View.VISIBLE);
        adapterMain.implaypause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        AdapterMainAd adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            return;
        }

        adapterMain.pg_bar_wait.setVisibility(View.INVISIBLE);
        adapterMain.implaypause.setImageResource(R.drawable.ic_pause);
        adapterMain.implaypause.setVisibility(View.VISIBLE);
        // Shared through the adapter so its own buttons control this player.
        adapterMain.player = mediaPlayer;
        adapterMain.player.start();
        change_progress_bar();

    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    /**
     * Writes current position and duration into pgbar, then reschedules itself every 40 ms while
     * playing.
     */
    public void change_progress_bar() {

        int currentPosition = adapterMainWeakReference.get().player.getCurrentPosition();
        int total = adapterMainWeakReference.get().player.getDuration();

        adapterMainWeakReference.get().pgbar.setMax(total);
        adapterMainWeakReference.get().pgbar.setProgress(currentPosition);

        if (adapterMainWeakReference.get().player.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            // 40 ms delay, roughly 25 updates per second.
            handler.postDelayed(notification, 40);
        }
        // Set anew on each pass; at the end of the track the bar returns to 0 and the play icon is
        // shown.
        adapterMainWeakReference.get().player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                adapterMainWeakReference.get().pgbar.setProgress(0);
                adapterMainWeakReference.get().implaypause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
