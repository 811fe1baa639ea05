/*
 * Holds a URL with its success and error listeners. fetch makes a blocking GET, requires status
 * 200, reads the whole body as UTF-8 and parses it as one JSON object. RequestQueue calls fetch
 * off the main thread and passes the result to one of the listeners.
 */
package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A GET whose answer is one JSON object. */
public class JsonRequest {
    public final String url;
    public final VersionListener listener;
    public final ErrorListener errorListener;

    public JsonRequest(String url, VersionListener listener, ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    JSONObject fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A status other than 200 becomes an IOException, so it reaches the error listener
                // the same way as a network failure.
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Disconnect runs on every path, including when parsing throws.
            connection.disconnect();
        }
    }
}
