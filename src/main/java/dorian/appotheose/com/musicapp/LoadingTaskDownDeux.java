/*
 * Loads an audio source into a MediaPlayer in the background and starts it in a PublishActivity,
 * moving that activity's progress bar with playback. onPreExecute shows pg_circle in place of
 * im_play, doInBackground prepares the player from the first argument, and onPostExecute restores
 * im_play, stores the player in activity.player, starts it and begins change_progress_bar. The
 * activity is reached through a weak reference that each step checks, so the task does not keep a
 * closed screen alive.
 */
package dorian.appotheose.com.musicapp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoadingTaskDownDeux extends AsyncTask<String, String, MediaPlayer> {

    /**
     * Weak, so neither the background work nor the 40 ms loop holds the activity.
     */
    private WeakReference<PublishActivity> activityWeakReference;
    /**
     * Bound to the looper of the thread that constructs the task; the updates are posted there.
     */
    private Handler handler = new Handler();

    LoadingTaskDownDeux(PublishActivity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }
    @Override
    protected MediaPlayer doInBackground(String... strings) {

        // strings[0] is the only input; execute() with no argument fails at that index.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(strings[0]);
            // prepare() waits until the source is ready, so it is kept off the UI thread.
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

        PublishActivity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }

        // The spinner shows in the play button's place until onPostExecute swaps them back.
        activity.pg_circle.setVisibility(View.VISIBLE);
        activity.im_play.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        super.onPostExecute(mediaPlayer);

        PublishActivity activity = activityWeakReference.get();
        if (activity == null) {
            // The activity is gone, so the prepared player is released here.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return;
        }

        activity.pg_circle.setVisibility(View.INVISIBLE);
        // Pause when playback begins, play when preparing failed.
        activity.im_play.setImageResource(mediaPlayer == null ? R.drawable.ic_play : R.drawable.ic_pause);
        activity.im_play.setVisibility(View.VISIBLE);
        // Preparing failed: the play button is back and nothing starts.
        if (mediaPlayer == null) {
            return;
        }
        // activity.player becomes the only handle; change_progress_bar reads it from there on each
        // tick.
        activity.player = mediaPlayer;
        activity.player.start();
        change_progress_bar();

    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    public void change_progress_bar() {

        PublishActivity activity = activityWeakReference.get();
        // The activity may have been collected meanwhile; then the loop ends here.
        if (activity == null) {
            return;
        }

        // Milliseconds fed straight to pg_bar; e.g. 15000 of 60000 shows a quarter.
        int currentPosition = activity.player.getCurrentPosition();
        int total = activity.player.getDuration();

        activity.pg_bar.setMax(total);
        activity.pg_bar.setProgress(currentPosition);

        // The loop repeats only while playing; once paused or finished it stops until called
        // again.
        if (activity.player.isPlaying()) {
            Runnable updateTimeTask = new Runnable() {
                public void run() {
                    change_progress_bar();
                }
            };
            handler.postDelayed(updateTimeTask, 40);
        }
        // Replaced each tick; at the end it resets pg_bar to 0 and shows the play icon.
        activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                PublishActivity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                activity.pg_bar.setProgress(0);
                activity.im_play.setImageResource(R.drawable.ic_play);
            }
        });
    }
}
