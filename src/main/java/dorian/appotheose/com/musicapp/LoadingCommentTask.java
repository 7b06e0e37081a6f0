package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Prepares a MediaPlayer for one audio source off the UI thread, then starts it and keeps the
 * comment screen's progress bar in step with playback.
 */
public class LoadingCommentTask extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Held weakly so a running task does not keep the activity reachable after it is gone.
     */
    private WeakReference<CommentActivity> adapterMainWeakReference;
    /**
     * Bound to the looper of the thread that constructs the task; the progress loop reposts
     * through it.
     */
    private Handler handler = new Handler();

    LoadingCommentTask(CommentActivity adapterMain) {
        adapterMainWeakReference = new WeakReference<>(adapterMain);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // prepare() blocks until the source is ready, which is why this runs in doInBackground.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            // Only the first argument is used as the data source.
            mediaPlayer.setDataSource(strings[0]);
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

        CommentActivity adapterMain = adapterMainWeakReference.get();
        // The activity may be gone by now; then the UI is left untouched.
        if (adapterMain == null) {
            return;
        }

        adapterMain.circular_pg.setVisibility(View.VISIBLE);
        adapterMain.im_playpause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        CommentActivity adapterMain = adapterMainWeakReference.get();
        if (adapterMain == null) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        adapterMain.circular_pg.setVisibility(View.INVISIBLE);
        adapterMain.im_playpause.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        adapterMain.im_playpause.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        // Stored on the activity so its own controls act on this same player.
        adapterMain.player = mediaPlayer;
        adapterMain.player.start();

        change_progress_bar();
    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }


    /**
     * Copies position and duration into the bar, then reposts itself every 40 ms while playing;
     * the loop ends once isPlaying() is false.
     */
    public void change_progress_bar() {

        CommentActivity adapterMain = adapterMainWeakReference.get();
        // The activity may have been collected meanwhile; then the loop ends here.
        if (adapterMain == null) {
            return;
        }

        int currentPosition = adapterMain.player.getCurrentPosition();
        int total = adapterMain.player.getDuration();

        adapterMain.pg_song.setMax(total);

        adapterMain.pg_song.setProgress(currentPosition);

        if (adapterMain.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            // 40 ms gives about 25 updates per second.
            handler.postDelayed(updateTimeTask, 40);
        }
        // Set again on every tick; on completion the bar goes back to 0 and the play icon returns.
        adapterMain.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                CommentActivity adapterMain = adapterMainWeakReference.get();
                if (adapterMain == null) {
                    return;
                }
                adapterMain.pg_song.setProgress(0);
                adapterMain.im_playpause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
