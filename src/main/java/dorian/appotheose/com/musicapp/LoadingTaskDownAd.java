package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Background loader for one audio source; once prepared it starts playback and feeds the ad
 * adapter's progress bar.
 */
public class LoadingTaskDownAd extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Held weakly so a pending task does not keep the adapter reachable.
     */
    private WeakReference<AdapterMainAd> adapterMainWeakReference;
    /**
     * Uses the looper of the thread that constructs the task.
     */
    private Handler handler = new Handler();

    LoadingTaskDownAd(AdapterMainAd adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // prepare() waits for the source, so it is kept off the UI thread.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            // Only strings[0] is used.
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
        // Nothing to update if the adapter has already been collected.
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
        // Assigned to the adapter so its controls operate on this player.
        adapterMain.player = mediaPlayer;
        adapterMain.player.start();
        change_progress_bar();

    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    /**
     * Pushes position and duration into pgbar and repeats every 40 ms while the player is playing.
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
            // 40 ms between updates, about 25 per second.
            handler.postDelayed(notification, 40);
        }
        // Re-registered every tick; on completion the bar drops to 0 and the play icon comes back.
        adapterMainWeakReference.get().player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                adapterMainWeakReference.get().pgbar.setProgress(0);
                adapterMainWeakReference.get().implaypause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
