/*
 * Loads an audio source into a MediaPlayer on a background thread and starts it inside an
 * AdapterCompressedGuest, driving that adapter's progress bar from the playback position.
 * onPreExecute shows pg_bar_wait in place of implaypause, doInBackground prepares the player from
 * the first argument, and onPostExecute restores the button, stores the player in
 * adapterMain.player, starts it and begins change_progress_bar. The adapter is reached through a
 * weak reference that every step checks, so the task never keeps it alive.
 */
package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadingCompressedGuest extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Weak, so neither the pending prepare nor the polling loop holds on to the adapter.
     */
    private WeakReference<AdapterCompressedGuest> adapterMainWeakReference;
    /**
     * Tied to the looper of the thread that creates the task; the 40 ms updates are posted there.
     */
    private Handler handler = new Handler();

    LoadingCompressedGuest(AdapterCompressedGuest adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // Only strings[0] is used; execute() with no argument throws on that access.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(strings[0]);
            // prepare() is synchronous and can block on the source, hence its place in
            // doInBackground.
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

        AdapterCompressedGuest adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            return;
        }

        // The wait spinner covers the button's place until onPostExecute swaps them back.
        adapterMain.pg_bar_wait.setVisibility(View.VISIBLE);
        adapterMain.implaypause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        AdapterCompressedGuest adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            // With the adapter gone nothing would own the player, so it is released rather than
            // dropped.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        adapterMain.pg_bar_wait.setVisibility(View.INVISIBLE);
        // Pause when playback is about to start, play when preparing failed.
        adapterMain.implaypause.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        adapterMain.implaypause.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        // After this the player is reached only through adapterMain.player, which is also what
        // change_progress_bar reads.
        adapterMain.player = mediaPlayer;
        adapterMain.player.start();
        change_progress_bar();

    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    public void change_progress_bar() {

        AdapterCompressedGuest adapterMain = adapterMainWeakReference.get();
        // The adapter may have been collected meanwhile; then the loop ends here.
        if (adapterMain == null) {
            return;
        }

        // Both values are in milliseconds and become the bar's max and progress directly; e.g.
        // 30000 of 120000 fills a quarter of the bar.
        int currentPosition = adapterMain.player.getCurrentPosition();
        int total = adapterMain.player.getDuration();

        adapterMain.pgbar.setMax(total);
        adapterMain.pgbar.setProgress(currentPosition);

        // The loop continues only while the player reports playing; a pause or the end of the
        // track stops it.
        if (adapterMain.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            handler.postDelayed(updateTimeTask, 40);
        }
        // Replaced on every tick; when the track ends the bar returns to 0 and the play icon comes
        // back.
        adapterMain.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AdapterCompressedGuest adapterMain = adapterMainWeakReference.get();
                if (adapterMain == null) {
                    return;
                }
                adapterMain.pgbar.setProgress(0);
                adapterMain.implaypause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
