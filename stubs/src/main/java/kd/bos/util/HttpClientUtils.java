// Stand-in for the host's HTTP client helpers, over the JDK's HTTP client.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HttpClientUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Posts the JSON body with the headers (null values left out); returns the response body. */
    public static String postjson(String url, Map<String, String> headers, String body) throws IOException {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            if (headers != null) {
                headers.forEach((name, value) -> {
                    if (value != null) {
                        request.setHeader(name, value);
                    }
                });
            }
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException | IllegalArgumentException e) {
            throw new IOException("Cannot post to " + url + ": " + e.getMessage(), e);
        }
    }
}
