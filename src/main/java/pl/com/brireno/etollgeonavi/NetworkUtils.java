/*
 * Fetches one vehicle's status with a single HTTP GET on a new thread per call. fetchData puts the
 * URL-encoded ID and PIN in the query and reads the whole body only on status 200. It then passes
 * body and status to the DataCallback from that same worker thread.
 */
package pl.com.brireno.etollgeonavi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the tracking server for one vehicle's status, off the UI thread. The server address is the
 * system property "etoll.server", by default this machine's port 8080.
 */
public class NetworkUtils {

    public interface DataCallback {
        /**
         * jsonData is the body on 200 and null otherwise. When the server gives no answer,
         * jsonData is null with 200, which MainActivity reports as a connection problem.
         */
        void onDataReceived(String jsonData, int statusCode);
    }

    public static void fetchData(final String id, final String pin, final DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                int code;
                try {
                    // The query follows the property value directly, with nothing added between
                    // them. Encoding keeps a PIN such as "1&2" from splitting into two parameters.
                    URL url = new URL(System.getProperty("etoll.server", "http://localhost:8080/")
                            + "?id=" + URLEncoder.encode(id, "UTF-8")
                            + "&pin=" + URLEncoder.encode(pin, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Sends the request and waits for the status; any status but 200 leaves body
                    // null and its content unread.
                    code = connection.getResponseCode();
                    if (code == 200) {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                            body = out.toString("UTF-8");
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    code = 200;
                }
                // Runs on the worker thread, so a callback that updates views must hand that work
                // to the UI thread itself.
                callback.onDataReceived(body, code);
            }
        }).start();
    }
}
