/*
 * Posts a map of fields to a URL as an application/x-www-form-urlencoded body and returns the
 * reply body decoded as UTF-8. A status other than 200, or any exception such as a refused
 * connection, gives an empty string instead.
 */
package company.rb.cekdare;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestHandler {

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                // A '&' goes only between pairs, so {a=1, b=x y} becomes a=1&b=x+y, in the map's
                // iteration order.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }

            // Other success codes, such as 201, also give an empty string here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read gives -1 at the end of the stream, which ends the loop.
                for (int n; (n = is.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
