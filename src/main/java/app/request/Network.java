/*
 * Sends a request's parameters as a URL-encoded form POST over HttpURLConnection and reads the
 * whole response body as a UTF-8 string. A status other than 200, a timeout or an I/O error comes
 * out as an IOException, which NetworkDispatcher turns into an error delivery.
 */
package app.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Performs a request as a form POST and returns the body. */
public class Network {
    public String perform(Request<?> request) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : request.C().entrySet()) {
            // C() returns a copy of the params map, so pairs are joined in that map's iteration
            // order. An ampersand goes only before the second and later pairs, giving a form like
            // a=1&b=2.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.toString().getBytes("UTF-8"));
            }
            // The status is checked before the input stream is opened, so the body of a non-200
            // reply is never read.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1; ) body.write(buffer, 0, read);
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
