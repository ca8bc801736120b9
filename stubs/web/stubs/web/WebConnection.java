// Stands in for the HttpURLConnection the JDK gives for http and https: answers one request of the
// app from the files WebReplacement names (see the rule there). Request properties, the method
// and a request body are taken; the answer is made at the first call that needs it.
package stubs.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every reader of the response calls connect() first, and connect() builds the answer only on the
 * first call.
 */
class WebConnection extends HttpURLConnection {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private byte[] body;
    private String type;

    WebConnection(URL url) {
        super(url);
    }

    public void connect() throws IOException {
        if (body != null) {
            return;
        }
        String host = url.getHost();
        String path = url.getPath();
        if (host.equals("api.twitter.com") && path.equals("/oauth2/token")) {
            String auth = getRequestProperty("Authorization");
            if (method.equals("POST") && auth != null && auth.startsWith("Basic ")) {
                answer(200, "{\"token_type\":\"bearer\",\"access_token\":\"" + UUID.randomUUID() + "\"}");
            } else {
                answer(403, "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}");
            }
        } else if (host.equals("api.twitter.com") && path.equals("/1.1/search/tweets.json")) {
            answer(200, WebReplacement.search(url));
        } else {
            File file = WebReplacement.fileFor(url);
            if (file.isFile()) {
                responseCode = 200;
                body = Files.readAllBytes(file.toPath());
            } else {
                answer(404, "Not Found: " + url);
            }
        }
        type = responseCode == 404 ? "text/plain" : body.length > 0 && body[0] == '<' ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8";
        responseMessage = responseCode == 200 ? "OK" : responseCode == 403 ? "Forbidden" : "Not Found";
        connected = true;
    }

    private void answer(int code, String text) {
        responseCode = code;
        body = text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Does nothing here; the real connection closes its socket.
     */
    public void disconnect() {
    }

    public boolean usingProxy() {
        return false;
    }

    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        connect();
        return responseMessage;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        if (responseCode >= 400) {
            throw new FileNotFoundException(url.toString());
        }
        return new ByteArrayInputStream(body);
    }

    public InputStream getErrorStream() {
        return responseCode >= 400 ? new ByteArrayInputStream(body) : null;
    }

    /**
     * Returns a buffer whose bytes are never sent or read, and does not check doOutput; the real
     * connection throws ProtocolException when doOutput is false.
     */
    public OutputStream getOutputStream() {
        return sent;
    }

    public String getHeaderField(String name) {
        List<String> values = getHeaderFields().get(name.toLowerCase());
        return values == null ? null : values.get(0);
    }

    public Map<String, List<String>> getHeaderFields() {
        try {
            connect();
        } catch (IOException e) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", Collections.singletonList(type));
        headers.put("content-length", Collections.singletonList(Integer.toString(body.length)));
        return headers;
    }
}
