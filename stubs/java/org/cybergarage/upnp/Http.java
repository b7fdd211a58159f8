package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the UPnP library: one HTTP exchange with a device, in the methods UPnP uses (GET for
 * descriptions, POST for SOAP actions, SUBSCRIBE and UNSUBSCRIBE for events), over a plain socket because the
 * platform's HTTP client knows only the standard methods. Also reads one request, for the event listener.
 */
class Http {
    private static final int TIMEOUT = 5000;

    final int status;
    final Map<String, String> headers;
    final String body;

    private Http(int status, Map<String, String> headers, String body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    /** The header of that name (any case), or null. */
    String header(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    static Http exchange(String method, String url, Map<String, String> headers, String body) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() > 0 ? u.getPort() : 80;
        byte[] content = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        try (Socket socket = new Socket(u.getHost(), port)) {
            socket.setSoTimeout(TIMEOUT);
            StringBuilder request = new StringBuilder();
            request.append(method).append(' ').append(u.getFile().isEmpty() ? "/" : u.getFile()).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(u.getHost()).append(':').append(port).append("\r\n");
            request.append("Connection: close\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            request.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return read(socket.getInputStream(), true);
        }
    }

    /** Reads a response (status line first) or a request (request line first; its method stands in the body's place of status 0). */
    static Http read(InputStream in, boolean response) throws IOException {
        String first = line(in);
        if (first == null) {
            throw new IOException("no answer");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = line(in); line != null && !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = headers.get("content-length");
        if (length != null) {
            int left = Integer.parseInt(length);
            byte[] buffer = new byte[4096];
            while (left > 0) {
                int n = in.read(buffer, 0, Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                left -= n;
            }
        } else if (response) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
        }
        String[] parts = first.split(" ");
        int status = response && parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        if (!response) {
            headers.put(":method", parts[0]);
        }
        return new Http(status, headers, body.toString("UTF-8"));
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c == '\n') {
                int end = line.length();
                return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
            }
            line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }
}
