package dorian.appotheose.com.musicapp;

import android.app.Dialog;
import android.content.Context;

/**
 * The type of MainActivity's cdd field; no screen opens it.
 */
public class CustomDialogClass extends Dialog {

    public CustomDialogClass(Context context) {
        super(context);
    }
}
