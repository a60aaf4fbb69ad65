/*
 * Shows a two-button alert that only a button press can dismiss. It can be called from any thread
 * and tells the matching listener which button was pressed.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 两个按钮、不可取消的提示框
 */
public class DialogHelper {

    private static final DialogHelper instance = new DialogHelper();

    public interface OnActionListener {
        void onAction(View v);
    }

    public static DialogHelper getInstance() {
        return instance;
    }

    public void showDialog(final Activity activity, final String message, final String firstText, final String secondText,
                           final OnActionListener first, final OnActionListener second) {
        // Posted to the UI thread because dialogs must be built and shown there; the call returns
        // at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(firstText, onClick(first))
                        .setNegativeButton(secondText, onClick(second))
                        .show();
            }
        });
    }

    private static DialogInterface.OnClickListener onClick(final OnActionListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the positive or negative button id, so the listener gets the View of
                // the button that was pressed.
                listener.onAction(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
