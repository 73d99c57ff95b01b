package com.alvitra.lib.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AlviTra fabric's HTTP client, over java.net.http. Paths are taken against the
 * scheme, host and port of the URL given; redirects are not followed, and any status comes back as
 * a response.
 */
public class HTTPClient {
    private static final String ILLEGAL_IN_URI = " \"<>\\^`{|}";

    private final URL base;
    private final HttpClient client =
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).version(HttpClient.Version.HTTP_1_1).build();
    private final List<Class<?>> modules = new ArrayList<>();
    private NVPair[] defaultHeaders = new NVPair[0];
    private int timeout;

    public HTTPClient(URL url) throws ProtocolNotSuppException {
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
            throw new ProtocolNotSuppException("Protocol '" + url.getProtocol() + "' is not supported.");
        this.base = url;
    }

    /** No user is ever asked for anything here, whatever the setting. */
    public void setAllowUserInteraction(boolean allow) {
    }

    /** Milliseconds a request may take; 0 waits for ever. */
    public void setTimeout(int millis) { this.timeout = millis; }

    public void setDefaultHeaders(NVPair[] headers) { this.defaultHeaders = headers; }

    public Class<?>[] getModules() { return modules.toArray(new Class<?>[0]); }

    public void removeModule(Class<?> module) { modules.remove(module); }

    public String getHost() { return base.getHost(); }

    public HTTPClientResponse Get(String file) throws IOException { return send("GET", file, null, null); }

    /** The form data is URL-encoded into the query. */
    public HTTPClientResponse Get(String file, NVPair[] formData) throws IOException {
        return send("GET", withQuery(file, encode(formData)), null, null);
    }

    public HTTPClientResponse Get(String file, String query, NVPair[] headers) throws IOException {
        return send("GET", withQuery(file, query), null, headers);
    }

    public HTTPClientResponse Post(String file) throws IOException { return send("POST", file, new byte[0], null); }

    /** The form data is the URL-encoded body. */
    public HTTPClientResponse Post(String file, NVPair[] formData) throws IOException {
        NVPair[] headers = { new NVPair("Content-Type", "application/x-www-form-urlencoded") };
        return send("POST", file, encode(formData).getBytes(StandardCharsets.UTF_8), headers);
    }

    public HTTPClientResponse Post(String file, String data, NVPair[] headers) throws IOException {
        return send("POST", file, data.getBytes(StandardCharsets.UTF_8), headers);
    }

    public HTTPClientResponse Post(String file, byte[] data, NVPair[] headers) throws IOException {
        return send("POST", file, data, headers);
    }

    public HTTPClientResponse Put(String file, String data) throws IOException {
        return send("PUT", file, data.getBytes(StandardCharsets.UTF_8), null);
    }

    public HTTPClientResponse Put(String file, byte[] data, NVPair[] headers) throws IOException {
        return send("PUT", file, data, headers);
    }

    public HTTPClientResponse Patch(String file, String data) throws IOException {
        return send("PATCH", file, data.getBytes(StandardCharsets.UTF_8), null);
    }

    public HTTPClientResponse Patch(String file, byte[] data, NVPair[] headers) throws IOException {
        return send("PATCH", file, data, headers);
    }

    public HTTPClientResponse Delete(String file) throws IOException { return send("DELETE", file, null, null); }

    public HTTPClientResponse Delete(String file, NVPair[] headers) throws IOException {
        return send("DELETE", file, null, headers);
    }

    /** The given headers are added to the default headers, and replace one of the same name. */
    HTTPClientResponse send(String method, String file, byte[] data, NVPair[] headers) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base.getProtocol() + "://" + base.getAuthority() + quote(file)))
                .method(method, data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(data));
        if (timeout > 0)
            request.timeout(Duration.ofMillis(timeout));
        for (NVPair[] list : new NVPair[][] { defaultHeaders, headers })
            if (list != null)
                for (NVPair header : list)
                    request.setHeader(header.getName(), header.getValue());
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new HTTPClientResponse(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Request interrupted: " + method + " " + file);
        }
    }

    static String encode(NVPair[] pairs) {
        StringBuilder result = new StringBuilder();
        for (NVPair pair : pairs != null ? pairs : new NVPair[0]) {
            if (result.length() > 0)
                result.append('&');
            result.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    static String withQuery(String file, String query) {
        if (query == null || query.isEmpty())
            return file;
        return file + (file.contains("?") ? "&" : "?") + query;
    }

    /** Quotes the characters a URI may not hold (a space, say), and leaves any %-escape as it is. */
    private static String quote(String file) {
        StringBuilder result = new StringBuilder();
        for (byte b : file.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 33 || c > 126 || ILLEGAL_IN_URI.indexOf(c) >= 0)
                result.append('%').append(String.format("%02X", (int) c));
            else
                result.append(c);
        }
        return result.toString();
    }
}
