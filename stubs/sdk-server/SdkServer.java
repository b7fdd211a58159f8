// Stand-in for the servers of the app's SDK parts, which can't be had here: the HTTP-DNS server
// (POST /httpdns, answers from this machine's own resolver), the crash-report server (POST
// /bugrpt/..., keeps each upload as a file) and the account SDK's passport service (POST
// /uac/m/<action>, a gzipped JSON body; it binds a real name and ID card to an account, and refuses
// a malformed name or card). Listens on 127.0.0.1 only. The app's manifest meta-data
// com.netease.httpdns.SERVER and BUGRPT_SERVER point at it, and com.zalrelor.uac.DDNS names this
// machine as the passport host: the SDK's transport calls that host on port 80, so a copy on port
// 80 answers it.
//
//     java stubs/sdk-server/SdkServer.java [port, default 8053] [upload folder, default <tmp>/sdk-uploads]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SdkServer {
    private static final int TTL_SECONDS = 300;
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final AtomicLong uploads = new AtomicLong();
    // the passport's answers: rtncode 0 done, 1 refused, with the reason the SDK shows (1068 ID card, 1069 name, 4017 parameters)
    private static final Pattern NAME = Pattern.compile("[\\u4e00-\\u9fa5A-Za-z·•\\s]{2,20}");
    private static final Pattern ID_CARD = Pattern.compile("\\d{6}(\\d{8})\\d{3}[\\dX]");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    // the real name and ID card bound to each account (uid)
    private static final Map<String, String> idCards = new ConcurrentHashMap<>();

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
        server.createContext("/uac/m/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/uac/m/".length());
            if (!action.equals("user/idcard/bind")) {
                reply(exchange, 404, "{\"code\":404}");
                return;
            }
            String body = bindIdCard(new String(gunzip(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zipped.toByteArray());
            }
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

    /**
     * {"uid","tkt","devid","idcard","name"} to {"rtncode":"0"} once the name and card are kept for the account; a request
     * without an account or ticket, a malformed name, or a card whose check digit or birth date is wrong is refused.
     */
    static String bindIdCard(String request) {
        String uid = field(request, "uid");
        String name = field(request, "name");
        String card = field(request, "idcard").toUpperCase();
        Matcher m = ID_CARD.matcher(card);
        String reason = null;
        if (uid.isEmpty() || field(request, "tkt").isEmpty()) {
            reason = "4017";
        } else if (!NAME.matcher(name.trim()).matches()) {
            reason = "1069";
        } else if (!m.matches() || !bornOn(m.group(1))) {
            reason = "1068";
        } else {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (card.charAt(i) - '0') * WEIGHTS[i];
            }
            if (card.charAt(17) != CHECK_CODES.charAt(sum % 11)) {
                reason = "1068";
            }
        }
        if (reason != null) {
            return "{\"rtncode\":\"1\",\"reason\":\"" + reason + "\"}";
        }
        idCards.put(uid, name.trim() + " " + card);
        System.out.println("passport: account " + uid + " bound to the ID card of " + name.trim());
        return "{\"rtncode\":\"0\",\"uid\":\"" + uid + "\"}";
    }

    /** A birth date yyyyMMdd that was, and is not in the future. */
    private static boolean bornOn(String date) {
        try {
            LocalDate born = LocalDate.parse(date, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return born.getYear() >= 1900 && !born.isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The string value of a top-level key of a flat JSON object, "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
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
