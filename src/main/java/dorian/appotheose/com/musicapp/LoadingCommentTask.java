/*
 * Loads an audio source into a MediaPlayer on a background thread and then starts it in a
 * CommentActivity, keeping that activity's song progress bar in step with playback. onPreExecute
 * swaps the play button for a spinner, doInBackground builds and prepares the player from the
 * first argument, and onPostExecute swaps them back, hands the player to activity.player and
 * starts the polling in change_progress_bar. The activity is held only through a weak reference,
 * and every callback checks that it is still there before touching its views.
 */
package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadingCommentTask extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Weak, so a long prepare or the 40 ms polling loop does not keep a closed activity in memory.
     */
    private WeakReference<CommentActivity> activityWeakReference;
    /**
     * Bound to the looper of the thread that constructs the task, where the posted progress
     * updates then run.
     */
    private Handler handler = new Handler();

    LoadingCommentTask(CommentActivity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // Only strings[0] is read; calling execute() with no argument throws at that index.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(strings[0]);
            // prepare() blocks until the source is ready, which is why it runs here off the UI
            // thread.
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

        CommentActivity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }

        // The spinner takes the button's place until onPostExecute reverses both visibilities.
        activity.circular_pg.setVisibility(View.VISIBLE);
        activity.im_playpause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        CommentActivity activity = activityWeakReference.get();
        if (activity == null) {
            // No activity is left to own the prepared player, so it is released here.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        activity.circular_pg.setVisibility(View.INVISIBLE);
        // The pause icon shows that playback is starting; the play icon shows that it failed.
        activity.im_playpause.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        activity.im_playpause.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        activity.player = mediaPlayer;
        activity.player.start();

        change_progress_bar();
    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }


    public void change_progress_bar() {

        CommentActivity activity = activityWeakReference.get();
        // The activity may have been collected meanwhile; then the loop ends here.
        if (activity == null) {
            return;
        }

        // Reads activity.player on every tick, so the loop follows whatever player the activity
        // holds at that moment; e.g. position 45000 of duration 180000 ms leaves the bar a quarter
        // full.
        int currentPosition = activity.player.getCurrentPosition();
        int total = activity.player.getDuration();

        activity.pg_song.setMax(total);

        activity.pg_song.setProgress(currentPosition);

        // Reschedules only while playing; once paused or finished the loop stops until something
        // calls this method again.
        if (activity.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            handler.postDelayed(updateTimeTask, 40);
        }
        // Set again on every tick, each time replacing the previous listener; on completion it
        // empties the bar and restores the play icon.
        activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                CommentActivity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                activity.pg_song.setProgress(0);
                activity.im_playpause.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
