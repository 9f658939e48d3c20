/*
 * Builds alert dialogs and keeps at most one indeterminate progress dialog in a static field, so
 * showing and dismissing it can happen in different places.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class UIHelper {

    /**
     * Only one progress dialog exists at a time; showProgressDialog dismisses the previous one
     * before opening a new one.
     */
    private static ProgressDialog mProgressDialog;

    public static AlertDialog.Builder createDialog(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    public static AlertDialog.Builder createConfirmDialog(Activity activity, String message, String title,
            String positiveText, DialogInterface.OnClickListener positiveCallback,
            String negativeText, DialogInterface.OnClickListener negativeCallback) {
        return createDialog(activity).setMessage(message).setTitle(title)
                .setPositiveButton(positiveText, positiveCallback)
                .setNegativeButton(negativeText, negativeCallback);
    }

    public static void showProgressDialog(Activity activity, String title, String message) {
        dismissProgressDialog();
        mProgressDialog = ProgressDialog.show(activity, title, message, true);
    }

    /**
     * Does nothing when no dialog is showing. Clearing the field drops the reference to the
     * activity's dialog and lets the next call start fresh.
     */
    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
