package localproxy.server.core.api;

/**
 * Stand-in for the carrier data-plan proxy that runs inside the app and relays its traffic through the carrier's
 * gateway. No carrier gateway is here, so no proxy runs; it names where the proxy would listen on this device.
 */
public final class LocalProxyServer {
    private static final LocalProxyServer instance = new LocalProxyServer();

    private LocalProxyServer() {
    }

    public static LocalProxyServer getInstance() {
        return instance;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return 8123;
    }
}
