// Stand-in for a home router's UPnP IGD: answers an SSDP M-SEARCH on a loopback UDP
// port with a LOCATION, serves a device description with a WANIPConnection service,
// and takes SOAP AddPortMapping / DeletePortMapping, printing and keeping each mapping.
// Start: java -cp ... standin.Router [ssdpPort]
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Router {
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final Pattern PORT = Pattern.compile("<NewExternalPort>(\\d+)</NewExternalPort>");
    private static final Pattern CLIENT = Pattern.compile("<NewInternalClient>([^<]*)</NewInternalClient>");

    private final Map<Integer, String> mappings = new ConcurrentHashMap<>();
    private final DatagramSocket ssdp;
    private final HttpServer http;

    public Router(int ssdpPort) throws IOException {
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ssdpPort));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/rootDesc.xml", exchange -> reply(exchange, "<?xml version=\"1.0\"?><root><device><serviceList><service>"
                + "<serviceType>" + SERVICE + "</serviceType><controlURL>/ctl/IPConn</controlURL>"
                + "</service></serviceList></device></root>"));
        http.createContext("/ctl/IPConn", this::control);
        http.start();
        Thread responder = new Thread(this::answerSearches, "router-ssdp");
        responder.setDaemon(true);
        responder.start();
    }

    public static void main(String[] args) throws IOException {
        Router router = new Router(args.length > 0 ? Integer.parseInt(args[0]) : 1900);
        System.out.println("Router stand-in: SSDP on 127.0.0.1:" + router.ssdpPort());
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    /** External port to internal client, as mapped now. */
    public Map<Integer, String> mappings() {
        return mappings;
    }

    public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                if (!new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    continue;
                }
                // Every M-SEARCH gets this answer whatever its ST, and it lacks the USN,
                // CACHE-CONTROL and EXT headers that UPnP devices send.
                byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void control(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
        Matcher port = PORT.matcher(body);
        if (!port.find()) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        int external = Integer.parseInt(port.group(1));
        // Mappings are keyed by external port alone, with NewProtocol ignored; an IGD keys them on
        // protocol too and answers deletion of an absent mapping with a SOAP fault, where this
        // stub still replies 200.
        if (action.contains("#AddPortMapping")) {
            Matcher client = CLIENT.matcher(body);
            mappings.put(external, client.find() ? client.group(1) : "");
            System.out.println("router: mapped UDP " + external + " to " + mappings.get(external));
        } else if (action.contains("#DeletePortMapping")) {
            mappings.remove(external);
            System.out.println("router: deleted UDP " + external);
        }
        reply(exchange, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>");
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
