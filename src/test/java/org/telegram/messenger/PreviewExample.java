/*
 * Holds the helpers the tests share: open starts PreviewActivity the way a launch from the app
 * would, text flattens a view tree into lines, and confirm taps through a dialog and waits for the
 * next one. run chains them for the sample: it previews the file, prints the result, uploads to
 * the default handler and prints the outcome.
 */
package org.telegram.messenger;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import diagnostics.DiagnosticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, run by the README's start command and not by the test run: previews the file
 * named by -Dfile and prints what it shows, then sends the network log to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {

    @Test
    public void run() throws Exception {
        PreviewActivity activity = open(System.getProperty("file")).get();
        System.out.print(text(activity.findViewById(R.id.content)));
        // The default handler prints the upload and echoes its id, so the line printed after it is
        // the message of the result dialog.
        HttpsServer server = DiagnosticsServer.start(new DiagnosticsServer());
        NetworkDiagnosticUpload.show(activity, 0);
        System.out.println(confirm());
        server.stop(0);
    }

    /**
     * Calls PreviewActivity.start and starts the activity that its intent names.
     */
    static ActivityController<PreviewActivity> open(String path) {
        PreviewActivity.start(RuntimeEnvironment.getApplication(), path, "txt");
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Drains main-looper tasks posted during setup, so callers see the finished layout.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            // Each TextView adds its text and a newline; a Button is a TextView, so the reader's
            // Close label also appears in the result.
            return ((TextView) view).getText() + "\n";
        }
        String text = "";
        // Views that are neither text views nor groups add nothing, and a group's children are
        // added in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /**
     * Taps the latest dialog's confirming button and returns the message of the dialog that follows.
     */
    static String confirm() throws InterruptedException {
        AlertDialog dialog = getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper so the
        // upload's result can post its dialog; if no new dialog appears, the message of the tapped
        // dialog is returned.
        for (int i = 0; i < 3000 && getLatestAlertDialog() == dialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }
}
