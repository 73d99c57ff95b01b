package com.alvitra.lib.http;

import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;

import java.io.IOException;
import java.util.Map;

/** Stand-in for the AlviTra fabric: sends an HTTPRequest through an HTTPClient. */
public class HTTPRequestExecutor {
    private final HTTPClient client;

    public HTTPRequestExecutor(HTTPClient client) {
        this.client = client;
    }

    public HTTPResponse execute(HTTPRequest request) throws IOException {
        String file = HTTPClient.withQuery(request.getUri(), HTTPClient.encode(pairs(request.getQueryParameters())));
        HTTPClientResponse response = client.send(request.getMethod().toUpperCase(), file, request.getData(), pairs(request.getHeaders()));
        return new HTTPResponse(response.getStatusCode(), response.getData());
    }

    private static NVPair[] pairs(Map<String, String> values) {
        return values.entrySet().stream().map(e -> new NVPair(e.getKey(), e.getValue())).toArray(NVPair[]::new);
    }
}
