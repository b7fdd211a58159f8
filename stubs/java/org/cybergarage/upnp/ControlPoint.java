/*
 * Works synchronously on the calling thread. start() and search() fetch every description over
 * HTTP before returning, and they call the device listeners from that same thread. The library's
 * search only sends a multicast request and reports devices later from its own threads.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the UPnP library's control point. There is no multicast discovery here: the renderers it finds are
 * the ones a setting names by their description URL (the system property {@value #RENDERERS_PROPERTY}, comma
 * separated, or the key "renderers" of {@value #RENDERERS_FILE} on the class path), such as the stand-in renderer
 * stubs/dlna-renderer/renderer.py. start() and search() read each description and announce the devices found; a
 * device that no longer answers is announced as removed. Actions go to the device as SOAP posts; a subscription
 * gives the device this control point's event address, and the events it sends reach the event listeners.
 */
public class ControlPoint {
    public static final String RENDERERS_PROPERTY = "cybergarage.upnp.renderers";
    public static final String RENDERERS_FILE = "cybergarage-upnp.properties";

    private final List<DeviceChangeListener> deviceListeners = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Service> subscriptions = new HashMap<>();
    private boolean started;
    private ServerSocket eventServer;

    public boolean start() {
        synchronized (this) {
            started = true;
        }
        search();
        return true;
    }

    public boolean stop() {
        List<Device> gone;
        synchronized (this) {
            started = false;
            gone = new ArrayList<>(devices.values());
            devices.clear();
            // Subscriptions are only forgotten here; no UNSUBSCRIBE reaches the devices, whereas
            // the library's stop() unsubscribes first. A device therefore keeps sending to a
            // closed event port until its timeout runs out.
            subscriptions.clear();
            if (eventServer != null) {
                try {
                    eventServer.close();
                } catch (IOException e) {
                    // already closed
                }
                eventServer = null;
            }
        }
        for (Device device : gone) {
            announce(device, false);
        }
        return true;
    }

    /** Reads the description of each renderer the setting names; announces those found and those gone. */
    public void search() {
        synchronized (this) {
            if (!started) {
                return;
            }
        }
        List<String> answering = new ArrayList<>();
        for (String location : configuredRenderers()) {
            Device device;
            try {
                device = describe(location);
            } catch (IOException | ParserException | RuntimeException e) {
                continue;
            }
            answering.add(device.getUDN());
            synchronized (this) {
                if (!devices.containsKey(device.getUDN())) {
                    devices.put(device.getUDN(), device);
                } else {
                    device = devices.get(device.getUDN());
                }
            }
            // A device already known is announced as added again on every search, keeping the
            // first object; the library reports deviceAdded only when a device first appears.
            announce(device, true);
        }
        List<Device> gone = new ArrayList<>();
        synchronized (this) {
            for (Device device : new ArrayList<>(devices.values())) {
                if (!answering.contains(device.getUDN())) {
                    devices.remove(device.getUDN());
                    gone.add(device);
                }
            }
        }
        for (Device device : gone) {
            announce(device, false);
        }
    }

    public boolean subscribe(Service service) {
        if (service == null || service.getEventSubURL() == null) {
            return false;
        }
        synchronized (this) {
            if (!started || !knows(service)) {
                return false;
            }
        }
        try {
            String callback = "<http://127.0.0.1:" + eventPort() + "/event>";
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("CALLBACK", callback);
            headers.put("NT", "upnp:event");
            // Nothing renews this subscription, so after 1800 seconds the device may stop sending
            // events; the library keeps subscriptions alive with a renewal thread that start()
            // launches.
            headers.put("TIMEOUT", "Second-1800");
            Http answer = Http.exchange("SUBSCRIBE", service.getEventSubURL(), headers, null);
            String sid = answer.header("SID");
            if (answer.status != 200 || sid == null) {
                return false;
            }
            synchronized (this) {
                service.setSID(sid);
                subscriptions.put(sid, service);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean unsubscribe(Service service) {
        if (service == null || !service.isSubscribed()) {
            return false;
        }
        String sid = service.getSID();
        synchronized (this) {
            subscriptions.remove(sid);
            service.setSID("");
        }
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("SID", sid);
            return Http.exchange("UNSUBSCRIBE", service.getEventSubURL(), headers, null).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.add(listener);
    }

    public synchronized void removeDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.remove(listener);
    }

    public synchronized void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public synchronized void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    private void announce(Device device, boolean added) {
        List<DeviceChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(deviceListeners);
        }
        for (DeviceChangeListener listener : listeners) {
            if (added) {
                listener.deviceAdded(device);
            } else {
                listener.deviceRemoved(device);
            }
        }
    }

    private boolean knows(Service service) {
        for (Device device : devices.values()) {
            if (device.getService(service.getServiceType()) == service) {
                return true;
            }
        }
        return false;
    }

    static List<String> configuredRenderers() {
        String value = System.getProperty(RENDERERS_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            InputStream in = ControlPoint.class.getClassLoader().getResourceAsStream(RENDERERS_FILE);
            if (in != null) {
                try {
                    Properties properties = new Properties();
                    properties.load(in);
                    value = properties.getProperty("renderers");
                } catch (IOException e) {
                    value = null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to read
                    }
                }
            }
        }
        List<String> urls = new ArrayList<>();
        if (value != null) {
            for (String url : value.split(",")) {
                if (!url.trim().isEmpty()) {
                    urls.add(url.trim());
                }
            }
        }
        return urls;
    }

    /** The device that the description at that URL describes, with its services' actions and state variables. */
    private static Device describe(String location) throws IOException, ParserException {
        Node root = get(location);
        Node node = child(root, "device");
        Device device = new Device(text(node, "UDN"), text(node, "friendlyName"), text(node, "deviceType"),
                text(node, "serialNumber"));
        // Only the root device and its services are read: embedded devices under deviceList are
        // skipped, unlike the library, which reads them too.
        Node list = child(node, "serviceList");
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            Node s = list.getNode(i);
            final Service service = new Service(text(s, "serviceType"));
            // Relative URLs resolve against the description's own URL; a URLBase element is not
            // read, where the library prefers it when present.
            service.setEventSubURL(resolve(location, text(s, "eventSubURL")));
            final String controlUrl = resolve(location, text(s, "controlURL"));
            Node scpd = get(resolve(location, text(s, "SCPDURL")));
            Node actions = child(scpd, "actionList");
            for (int j = 0; actions != null && j < actions.getNNodes(); j++) {
                Action action = new Action(text(actions.getNode(j), "name"));
                action.setControlHandler(new Action.ControlHandler() {
                    @Override
                    public boolean actionControlReceived(Action posted) {
                        return post(controlUrl, service.getServiceType(), posted);
                    }
                });
                service.addAction(action);
            }
            Node variables = child(scpd, "serviceStateTable");
            for (int j = 0; variables != null && j < variables.getNNodes(); j++) {
                Node v = variables.getNode(j);
                Node range = child(v, "allowedValueRange");
                service.getServiceStateTable().add(new StateVariable(text(v, "name"), range == null ? null
                        : new AllowedValueRange(text(range, "minimum"), text(range, "maximum"), text(range, "step"))));
            }
            device.addService(service);
        }
        return device;
    }

    /** Posts the action to the device; its out-arguments come back into the action. False for a UPnP error. */
    private static boolean post(String controlUrl, String serviceType, Action action) {
        StringBuilder args = new StringBuilder();
        for (Map.Entry<String, String> argument : action.getInArguments().entrySet()) {
            args.append('<').append(argument.getKey()).append('>').append(escape(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action.getName()
                + " xmlns:u=\"" + serviceType + "\">" + args + "</u:" + action.getName() + "></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + serviceType + "#" + action.getName() + "\"");
        try {
            Http answer = Http.exchange("POST", controlUrl, headers, body);
            // A SOAP fault arrives with a non-200 status and gives only false. Its error code and
            // description are dropped, where the library keeps them as the action's status.
            if (answer.status != 200) {
                return false;
            }
            Node envelope = new XmlPullParser().parse(answer.body);
            Node reply = child(envelope, "Body");
            reply = reply != null && reply.getNNodes() > 0 ? reply.getNode(0) : null;
            for (int i = 0; reply != null && i < reply.getNNodes(); i++) {
                action.setOutArgumentValue(localName(reply.getNode(i).getName()), reply.getNode(i).getValue());
            }
            return true;
        } catch (IOException | ParserException e) {
            return false;
        }
    }

    /** The port of this control point's event listener, started on first use. */
    private synchronized int eventPort() throws IOException {
        if (eventServer == null) {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            eventServer = server;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try (Socket socket = server.accept()) {
                            receiveEvent(socket);
                        } catch (IOException e) {
                            // closed, or a sender that went away
                        }
                    }
                }
            }, "UPnP events");
            thread.setDaemon(true);
            thread.start();
        }
        return eventServer.getLocalPort();
    }

    /** One NOTIFY from a device: each property it carries goes to the event listeners. */
    private void receiveEvent(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        Http request = Http.read(socket.getInputStream(), false);
        String sid = request.header("SID");
        long seq;
        try {
            seq = Long.parseLong(request.header("SEQ"));
        } catch (NumberFormatException e) {
            seq = 0;
        }
        Service service;
        List<EventListener> listeners;
        synchronized (this) {
            service = sid != null ? subscriptions.get(sid) : null;
            listeners = new ArrayList<>(eventListeners);
        }
        OutputStream out = socket.getOutputStream();
        out.write(((service != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 412 Precondition Failed")
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (service == null || !"NOTIFY".equals(request.header(":method"))) {
            return;
        }
        Node propertySet;
        try {
            propertySet = new XmlPullParser().parse(request.body);
        } catch (ParserException e) {
            return;
        }
        for (int i = 0; propertySet != null && i < propertySet.getNNodes(); i++) {
            Node property = propertySet.getNode(i);
            for (int j = 0; j < property.getNNodes(); j++) {
                Node variable = property.getNode(j);
                for (EventListener listener : listeners) {
                    listener.eventNotifyReceived(sid, seq, localName(variable.getName()), variable.getValue());
                }
            }
        }
    }

    private static Node get(String url) throws IOException, ParserException {
        Http answer = Http.exchange("GET", url, new HashMap<String, String>(), null);
        if (answer.status != 200) {
            throw new IOException("HTTP " + answer.status + " for " + url);
        }
        return new XmlPullParser().parse(answer.body);
    }

    /** The first child whose name, without its namespace prefix, is that name; or null. */
    private static Node child(Node node, String name) {
        for (int i = 0; node != null && i < node.getNNodes(); i++) {
            if (localName(node.getNode(i).getName()).equals(name)) {
                return node.getNode(i);
            }
        }
        return null;
    }

    private static String text(Node node, String name) {
        Node child = child(node, name);
        return child != null ? child.getValue() : null;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static String resolve(String base, String path) throws IOException {
        return path == null ? null : new URL(new URL(base), path).toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
