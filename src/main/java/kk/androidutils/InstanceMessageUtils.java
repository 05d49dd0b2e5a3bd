/*
 * Small helpers for alert dialogs and long toasts. Both showMessage overloads share one builder
 * that sets the title, the message and a positive button calling the given listener, then add
 * either a cancelable choice or a negative button before showing the dialog.
 */
package kk.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class InstanceMessageUtils {

    public interface OkClickListener {
        void onClick();
    }

    private static AlertDialog.Builder build(Activity activity, String title, String message, String okText,
                                             final OkClickListener listener) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on its own after a button click, so the listener need
                        // not dismiss it.
                        listener.onClick();
                    }
                });
    }

    /** A dialog with one button, which runs the listener. */
    public static void showMessage(Activity activity, String title, String message, String okText,
                                   boolean cancelable, OkClickListener listener) {
        // With cancelable false, Back and touches outside don't close the dialog, so the positive
        // button is the only way out.
        build(activity, title, message, okText, listener).setCancelable(cancelable).show();
    }

    /** Yes runs the listener, and no only closes the dialog. */
    public static void showMessage(Activity activity, String title, String message, String yesText,
                                   String noText, OkClickListener listener) {
        build(activity, title, message, yesText, listener).setNegativeButton(noText, null).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
