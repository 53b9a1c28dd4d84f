/*
 * Drives NetworkDiagnosticUpload.show against a local HTTPS handler and checks the JSON it posts,
 * the dialogs it shows and the cases that end in failure. Each test opens a PreviewActivity on a
 * missing file, installs a reply with serve, and taps through with PreviewExample.confirm, which
 * returns the message of the result dialog. Request bodies pile up in received in arrival order,
 * so their indexes count uploads, and the server is stopped after each test.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpsServer;

import diagnostics.DiagnosticsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticUploadTest {

    /**
     * Reply template that echoes the request's own upload_id; the failure test shows that a reply
     * with a different id counts as failure.
     */
    private static final String ECHO = "{\"upload_id\":\"%s\"}";

    private final PreviewActivity activity = PreviewExample.open("missing.txt").get();
    /**
     * Copy-on-write because the server's handler thread appends bodies while the test thread reads
     * them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Answers each upload with the status and the reply, where %s stands for its upload_id.
     */
    private void serve(int status, String reply) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        server = DiagnosticsServer.start(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            received.add(body);
            // The regex keeps only the upload_id value from the one-line body, so ECHO becomes
            // {"upload_id":"<sent id>"}; a body with no upload_id is left whole.
            byte[] bytes = String.format(reply, body.replaceAll(".*\"upload_id\":\"(\\w+)\".*", "$1")).getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String upload() throws Exception {
        NetworkDiagnosticUpload.show(activity, 0);
        return PreviewExample.confirm();
    }

    private String deviceId(int upload) throws Exception {
        String deviceId = new JSONObject(received.get(upload)).getString("device_id");
        // A device_id must be 32 lowercase hex digits and not the all-zero value; the third upload
        // depends on the zero check after the stored file is overwritten with zeros.
        assertTrue(deviceId.matches("[a-f0-9]{32}") && !deviceId.equals("00000000000000000000000000000000"));
        return deviceId;
    }

    @Test
    public void uploadSendsDocumentAndKeepsDeviceId() throws Exception {
        // Signs in user 42 on account 0 through the same preferences file UserConfig reads, so the
        // upload should carry user_id "42".
        activity.getSharedPreferences("userconfig0", 0).edit().putLong("clientUserId", 42).commit();
        serve(201, ECHO);
        String message = upload();
        assertEquals(1, received.size());
        JSONObject document = new JSONObject(received.get(0));
        assertEquals("42", document.getString("user_id"));
        assertEquals(BuildVars.BUILD_VERSION_STRING, document.getString("version"));
        String text = document.getJSONArray("logs").getJSONObject(0).getString("text");
        // The connection log stub always returns an empty string, so the log text is expected to
        // end with the no-events line.
        assertTrue(text, text.startsWith("app=Messenger platform=android version=1.0 ")
                && text.endsWith("\nNo recent connection events.\n"));
        assertEquals(activity.getString(R.string.DiagnosticUploadSuccess, document.getString("upload_id")), message);

        // A second upload must send the same device_id as the first.
        upload();
        assertEquals(deviceId(0), deviceId(1));
        // With zeros stored in place of the id, the next upload must still send a well-formed,
        // non-zero id.
        Files.write(new File(ContextCompat.getNoBackupFilesDir(activity), "network-diagnostic-device-id").toPath(),
                "00000000000000000000000000000000".getBytes());
        upload();
        deviceId(2);

        // Tapping the negative button must close the confirmation, and the next show must offer
        // the confirmation again.
        NetworkDiagnosticUpload.show(activity, 0);
        AlertDialog confirmation = getLatestAlertDialog();
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirmation.isShowing());
        NetworkDiagnosticUpload.show(activity, 0);
        assertEquals(activity.getString(R.string.DiagnosticUploadConfirmation), shadowOf(getLatestAlertDialog()).getMessage());
    }

    @Test
    public void showWhilePendingOffersOnlyNotice() throws Exception {
        serve(201, ECHO);
        NetworkDiagnosticUpload.show(activity, 0);
        // idle lets the confirmation appear; after the positive click, runOneTask runs a single
        // main-looper task, so the upload is left unfinished when show is called again.
        shadowOf(Looper.getMainLooper()).idle();
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        NetworkDiagnosticUpload.show(activity, 0);
        AlertDialog notice = getLatestAlertDialog();
        assertEquals(activity.getString(R.string.DiagnosticUploadInProgress), shadowOf(notice).getMessage());
        // The in-progress notice hides its negative button, leaving only the way to close it.
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Taps through the notice and waits for the next dialog before the test ends and the
        // server is stopped.
        PreviewExample.confirm();
    }

    @Test
    public void failuresEndInFailureDialog() throws Exception {
        String failure = activity.getString(R.string.DiagnosticUploadFailure);
        // No server is running yet, so this first upload cannot connect and must end in failure.
        assertEquals(failure, upload());
        serve(201, "{\"upload_id\":\"other\"}");
        assertEquals(failure, upload());
        // A 202 status, even with the right id echoed, must still count as failure.
        serve(202, ECHO);
        assertEquals(failure, upload());
        // A reply padded past 4096 bytes must also fail.
        serve(201, ECHO + " ".repeat(4096));
        assertEquals(failure, upload());
        // Three bodies arrive: one each for the three attempts made after serve, since the first
        // attempt had no server to reach.
        assertEquals(3, received.size());
    }
}
