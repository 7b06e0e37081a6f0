/*
 * Runs the app once the way a phone starts it and prints where it ends up. The Firebase and
 * Picasso content providers are created first under the app's authorities, and then MainActivity
 * is launched. Each activity that is started is launched in turn until one starts nothing. The
 * simple name of that last activity is printed, followed by the visible texts on its screen.
 */
package dorian.appotheose.com.musicapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would (not part of the default test run):
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 * It creates the providers Android creates, launches MainActivity, follows the activities it
 * starts, and prints the screen reached with the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Created before any activity so that FirebaseApp is initialised as it would be when the
        // process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "dorian.appotheose.com.musicapp.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "dorian.appotheose.com.musicapp.com.squareup.picasso");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each newly launched activity is asked for the next one it started, and the main looper
        // is idled after each launch so that posted starts are seen.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component name; a class that cannot be found
            // becomes an IllegalStateException that fails the run.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks depth first; a view that is not VISIBLE is skipped along with all its children, and
     * any TextView subclass with non-empty text prints one indented line, buttons and edit fields
     * included.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
