/*
 * Adds a spinner type, delayed showing and a chaining builder to the platform dialog. showDelayed
 * posts show to the main looper, and dismiss cancels that post, so a dialog dismissed before its
 * delay ends never appears.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * The platform's AlertDialog, which can also be an indeterminate spinner shown after a delay.
 */
public class AlertDialog extends android.app.AlertDialog {

    public static final int ALERT_TYPE_SPINNER = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable is created per dialog so that removeCallbacks in dismiss matches the one that
     * was posted; a fresh method reference on each call would not match, and the pending show
     * would survive dismiss.
     */
    private final Runnable delayedShow = this::show;

    public AlertDialog(Context context, int type) {
        super(context);
        // Any other type, including the 0 the Builder uses, gives a plain dialog with no custom
        // view.
        if (type == ALERT_TYPE_SPINNER) {
            setView(new ProgressBar(context));
        }
    }

    public void setCanCancel(boolean value) {
        setCancelable(value);
    }

    /**
     * Calling it twice posts two shows; dismiss removes every pending post of this runnable.
     */
    public void showDelayed(long delay) {
        handler.postDelayed(delayedShow, delay);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(delayedShow);
        super.dismiss();
    }

    /**
     * Every Builder wraps one plain dialog (type 0); show returns that same dialog so the caller
     * can dismiss it later.
     */
    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context, 0);
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * As with the next, a null listener just closes the dialog.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public AlertDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
