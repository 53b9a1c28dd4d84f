// Stand-in for the diagnostics server at diagnostics.example, which can't be had here: HTTPS on
// 127.0.0.1:443 with the build's keystore (javax.net.ssl.keyStore). A POST /api/v1/logs document
// written as NetworkDiagnosticUpload writes it is printed and its upload_id echoed with 201;
// any other body gets 400.
package diagnostics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsServer implements HttpHandler {

    public static HttpsServer start(HttpHandler handler) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v1/logs", handler);
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String reply = "{}";
        try {
            JSONObject document = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
            String uploadId = document.getString("upload_id");
            JSONArray logs = document.getJSONArray("logs");
            if (exchange.getRequestMethod().equals("POST") && document.getInt("schema") == 1 && !uploadId.isEmpty()) {
                System.out.println("upload_id=" + uploadId + " user_id=" + document.getString("user_id")
                        + " device_id=" + document.getString("device_id") + " version=" + document.getString("version"));
                for (int i = 0; i < logs.length(); i++) {
                    System.out.print(logs.getJSONObject(i).getString("text"));
                }
                status = 201;
                reply = new JSONObject().put("upload_id", uploadId).toString();
            }
        } catch (JSONException ignore) {}
        byte[] body = reply.getBytes();
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
