/*
 * Lets the user upload the native network diagnostic log after confirming in a dialog. show offers
 * either a busy notice or a confirm dialog, depending on the static uploading flag. Confirming
 * calls upload, which sets the flag, shows a delayed spinner and starts a worker thread. The
 * worker builds a JSON document from the log, the user id, the persistent device id from
 * getDeviceId and a fresh upload id, then posts it through send. The result returns to the UI
 * thread, which clears the flag, dismisses the spinner and reports either success with the upload
 * id or failure.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.AlertDialog;

public final class NetworkDiagnosticUpload {

    private static final String ENDPOINT = "https://diagnostics.example/api/v1/logs";

    /**
     * Cap on the reply body: a reply longer than 4096 bytes counts as a failed upload.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024;

    /**
     * Used for both the connect and the read timeout, so each phase of one attempt can wait up to
     * 8 s.
     */
    private static final int TIMEOUT_MS = 8000;

    /**
     * Read and set on the UI thread by show and upload, and cleared by the completion runnable
     * posted back to the UI thread. While it is true, show offers only an in-progress notice and
     * upload returns at once.
     */
    private static boolean uploading;

    private NetworkDiagnosticUpload() {}

    /**
     * Returns an id kept in no-backup storage, so it stays stable across uploads for this install
     * and is left out of auto backup. A stored value that fails the format check is replaced, and
     * a missing file falls through to creating one. If the write fails, failWrite discards the
     * partial write and leaves the previous contents, and the IOException still reaches the
     * caller.
     */
    private static String getDeviceId(Context context) throws IOException {
        File dir = ContextCompat.getNoBackupFilesDir(context);
        if (dir == null) {
            throw new IOException("No private storage for diagnostics");
        }
        AtomicFile file = new AtomicFile(new File(dir, "network-diagnostic-device-id"));
        try {
            String deviceId = new String(file.readFully(), StandardCharsets.US_ASCII);
            if (deviceId.matches("[a-f0-9]{32}") &&
                    !deviceId.equals("00000000000000000000000000000000")) {
                return deviceId;
            }
        } catch (FileNotFoundException ignore) {}
        String deviceId = newId();
        FileOutputStream output = file.startWrite();
        try {
            output.write(deviceId.getBytes(StandardCharsets.US_ASCII));
            file.finishWrite(output);
            return deviceId;
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * A random UUID with its dashes removed gives 32 lowercase hex digits, which matches the
     * pattern getDeviceId checks.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Posts the body once. Returns true only when the status is 200 or 201 and the JSON reply
     * echoes the same upload_id. Any other status, an oversized reply, or a missing or different
     * id gives false. Network errors surface as IOException and a non-JSON reply as JSONException.
     */
    private static boolean send(byte[] body, String uploadId) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // Redirects are not followed, so a 3xx status falls into the non-success branch.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends the known body length as Content-Length instead of buffering or chunking the
            // request.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK &&
                    status != HttpURLConnection.HTTP_CREATED) {
                return false;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before appending. For example, 4000 bytes held plus a
                    // 1024-byte read exceeds 4096, so the reply is rejected without reading
                    // further.
                    if (output.size() + read > MAX_RESPONSE_BYTES) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                }
                JSONObject reply =
                        new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                return uploadId.equals(reply.optString("upload_id"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Ignores activities that are finishing or destroyed, so no dialog is attached to a window
     * that is going away.
     */
    public static void show(Activity activity, int currentAccount) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String title = LocaleController.getString(R.string.DiagnosticUploadTitle);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity).setTitle(title);
        if (uploading) {
            builder.setMessage(LocaleController.getString(R.string.DiagnosticUploadInProgress))
                    .setPositiveButton(LocaleController.getString(R.string.OK), null);
        } else {
            builder.setMessage(LocaleController.getString(R.string.DiagnosticUploadConfirmation))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .setPositiveButton(title, (dialog, which) -> upload(activity, currentAccount));
        }
        builder.show();
    }

    /**
     * Re-checks the flag because the confirm dialog may have been shown before another upload
     * started.
     */
    private static void upload(Activity activity, int currentAccount) {
        if (uploading || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        uploading = true;

        // The worker uses the application context, not the activity, for string resources and the
        // device-id file.
        Context appContext = activity.getApplicationContext();
        // Account-dependent values are read on the UI thread before the worker starts.
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        String appName = appContext.getString(R.string.AppName);
        String uploadId = newId();
        AlertDialog progress = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER);
        progress.setCanCancel(false);
        // The spinner appears only after 200 ms, so a quick upload may finish before it becomes
        // visible.
        progress.showDelayed(200);
        new Thread(() -> {
            boolean success = false;
            try {
                String version = BuildVars.BUILD_VERSION_STRING;
                // The native call can throw UnsatisfiedLinkError. That error is caught together
                // with Exception below, so the result is still posted and the flag is still reset.
                String log = ConnectionsManager.native_getNetworkDiagnosticLog(
                        currentAccount, clientUserId);
                if (log.isEmpty()) {
                    log = "No recent connection events.\n";
                }
                // Header line placed ahead of the log, in the form app=<AppName> platform=android
                // version=<build> android_api=<SDK level>.
                String text = "app=" + appName + " platform=android"
                        + " version=" + version
                        + " android_api=" + Build.VERSION.SDK_INT + "\n" + log;
                JSONObject file = new JSONObject()
                        .put("name", "log.txt")
                        .put("text", text);
                JSONObject document = new JSONObject()
                        .put("schema", 1)
                        .put("user_id", Long.toString(clientUserId))
                        .put("device_id", getDeviceId(appContext))
                        .put("upload_id", uploadId)
                        .put("version", version)
                        .put("logs", new JSONArray().put(file));
                byte[] body = document.toString().getBytes(StandardCharsets.UTF_8);
                // Retries once on IOException with the same body and upload id. A second
                // IOException goes to the outer handler, and a false result is not retried.
                try {
                    success = send(body, uploadId);
                } catch (IOException e) {
                    success = send(body, uploadId);
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                FileLog.e(e);
            }

            final boolean uploaded = success;
            // The flag is cleared and the spinner dismissed before the activity check, so a closed
            // activity does not keep later uploads refused.
            AndroidUtilities.runOnUIThread(() -> {
                uploading = false;
                progress.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                String message = uploaded ?
                        LocaleController.formatString(R.string.DiagnosticUploadSuccess, uploadId) :
                        LocaleController.getString(R.string.DiagnosticUploadFailure);
                new AlertDialog.Builder(activity)
                        .setTitle(LocaleController.getString(R.string.DiagnosticUploadTitle))
                        .setMessage(message)
                        .setPositiveButton(LocaleController.getString(R.string.OK), null)
                        .show();
            });
        }, "NetworkDiagnosticUpload").start();
    }
}
