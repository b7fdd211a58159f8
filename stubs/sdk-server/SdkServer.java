// Stand-in for the servers of the app's SDK parts, which can't be had here: the HTTP-DNS server
// (POST /httpdns, answers from this machine's own resolver) and the crash-report server (POST
// /bugrpt/..., keeps each upload as a file). Listens on 127.0.0.1 only. The app's manifest
// meta-data com.netease.httpdns.SERVER and BUGRPT_SERVER point at it.
//
//     java stubs/sdk-server/SdkServer.java [port, default 8053] [upload folder, default <tmp>/sdk-uploads]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {
    private static final int TTL_SECONDS = 300;
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final AtomicLong uploads = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8053;
        Path folder = args.length > 1 ? Paths.get(args[1]) : Paths.get(System.getProperty("java.io.tmpdir"), "sdk-uploads");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/httpdns", exchange -> reply(exchange, 200, resolve(read(exchange))));
        server.createContext("/bugrpt/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9.]", "_");
            Files.write(folder.resolve(uploads.incrementAndGet() + name), read(exchange).getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200, "{\"code\":200}");
        });
        server.start();
        System.out.println("SDK stand-in server on http://localhost:" + port + ", uploads in " + folder.toAbsolutePath());
    }

    /** {"domains":["a.example",...]} to {"dns":[{"host","ips","ttl"}]}; unresolvable hosts are left out. */
    static String resolve(String query) {
        int start = query.indexOf('[');
        int end = query.indexOf(']', start + 1);
        StringBuilder dns = new StringBuilder();
        if (start != -1 && end != -1) {
            Matcher m = QUOTED.matcher(query.substring(start, end));
            while (m.find()) {
                String host = m.group(1);
                StringBuilder ips = new StringBuilder();
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        if (address instanceof Inet4Address) {
                            ips.append(ips.length() > 0 ? "," : "").append('"').append(address.getHostAddress()).append('"');
                        }
                    }
                } catch (UnknownHostException e) {
                    continue;
                }
                if (ips.length() > 0) {
                    dns.append(dns.length() > 0 ? "," : "").append("{\"host\":\"").append(host)
                            .append("\",\"ips\":[").append(ips).append("],\"ttl\":").append(TTL_SECONDS).append('}');
                }
            }
        }
        return "{\"dns\":[" + dns + "]}";
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
