/*
 * Opens UDP ports on a LAN router through UPnP. forwardRangeAsync finds the router once with an
 * SSDP multicast search and reads its device description to get a WAN connection control URL. It
 * then posts one AddPortMapping SOAP request per port. releaseAllAsync and the shutdown hook post
 * DeletePortMapping for the recorded ports. The discovered ServiceInfo and the set of mapped ports
 * are static state shared by these three paths, and neither release path has anything to delete
 * until a forward call has filled both.
 */
package ru.zensanex.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zensanex.ZensaNexMod;

/**
 * Best-effort UPnP/IGD (Internet Gateway Device) port forwarding for UDP mappings.
 * <p>
 * If discovery fails, times out, or any SOAP call errors, this class swallows the error
 * and returns without throwing.
 * </p>
 * <p>
 * A JVM shutdown hook is registered on first use to best-effort remove any previously added mappings
 * when the game exits normally. Otherwise mappings expire with their lease (7200 seconds).
 * </p>
 */
public final class UpnpPortMapper {
    /**
     * Both SSDP target values can be overridden with JVM system properties; the defaults are the
     * standard SSDP multicast group and port.
     */
    private static final String SSDP_IP = System.getProperty("zensanex.ssdpAddress", "239.255.255.250");
    private static final int SSDP_PORT = Integer.getInteger("zensanex.ssdpPort", 1900);
    /**
     * Bounds how long one search target waits for replies; discovery tries up to three targets in
     * turn, so it can take several times this.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 2500;
    private static final int HTTP_TIMEOUT_MS = 3000;

    /**
     * Holds the ports whose AddPortMapping returned HTTP 200. It is a concurrent set because
     * forward, release and the shutdown hook reach it from different threads.
     */
    private static final Set<Integer> activeMappedPorts = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);
    
    // Discovery runs at most once; the found service is reused afterwards
    private static volatile ServiceInfo cachedServiceInfo = null;
    /**
     * Set before the search starts, so a failed discovery is not repeated and later calls get null
     * at once.
     */
    private static volatile boolean discoveryAttempted = false;

    private UpnpPortMapper() {
    }

    /**
     * Asynchronously attaches UDP port mappings for an entire range of ports.
     * <p>
     * Runs on the P2P executor. Discovery runs once and the found gateway endpoint
     * is reused for all SOAP calls.
     * </p>
     *
     * @param minPort lower bound of the range (inclusive)
     * @param maxPort upper bound of the range (inclusive)
     * @return a CompletableFuture that completes when all port mapping attempts are complete
     */
    public static CompletableFuture<Void> forwardRangeAsync(int minPort, int maxPort) {
        return CompletableFuture.runAsync(() -> {
            // Registered before discovery, so any port added below is covered by cleanup at exit.
            ensureShutdownHook();

            ServiceInfo service = getOrDiscoverService();
            if (service == null) {
                ZensaNexMod.LOGGER.info("UPnP port forwarding unavailable: no IGD device discovered on LAN");
                return;
            }

            // This address is sent as NewInternalClient, telling the router which LAN host
            // receives the forwarded traffic.
            String localIp = getLocalIpAddress();
            if (localIp == null || localIp.isBlank()) {
                ZensaNexMod.LOGGER.warn("UPnP port forwarding failed: could not determine local LAN IP");
                return;
            }

            int successCount = 0;
            // Each port is a separate SOAP call; a failure on one does not stop the rest, and only
            // successes are recorded for later release.
            for (int port = minPort; port <= maxPort; port++) {
                if (addPortMapping(service, localIp, port)) {
                    activeMappedPorts.add(port);
                    successCount++;
                }
            }

            if (successCount > 0) {
                ZensaNexMod.LOGGER.info("UPnP mapped {} UDP port(s) [{}..{}] to {} on router",
                        successCount, minPort, maxPort, localIp);
            }
        }, P2PThreads.executor());
    }

    /**
     * Asynchronously removes all currently mapped ports from the router.
     *
     * @return a CompletableFuture that completes when all DeletePortMapping requests have been sent
     */
    public static CompletableFuture<Void> releaseAllAsync() {
        return CompletableFuture.runAsync(() -> {
            // Read once so the whole loop uses one endpoint. Without a discovered service no
            // mapping was recorded, so the set is just cleared.
            ServiceInfo service = cachedServiceInfo;
            if (service == null || activeMappedPorts.isEmpty()) {
                activeMappedPorts.clear();
                return;
            }

            for (Integer port : activeMappedPorts) {
                try {
                    deletePortMapping(service, port);
                } catch (Throwable ignored) {
                    // best-effort
                }
            }
            // Cleared once every delete has been sent, whatever each one returned.
            activeMappedPorts.clear();
            ZensaNexMod.LOGGER.info("UPnP released mapped ports on router");
        }, P2PThreads.executor());
    }

    /**
     * synchronized so that concurrent forward calls share one discovery instead of running
     * parallel multicast searches.
     */
    private static synchronized ServiceInfo getOrDiscoverService() {
        if (cachedServiceInfo != null) {
            return cachedServiceInfo;
        }
        if (discoveryAttempted) {
            return null;
        }
        discoveryAttempted = true;

        try {
            // Tried in order, the gateway device type first and then the two WAN connection
            // service types, stopping at the first that yields a usable control URL.
            String[] searchTargets = {
                "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
                "urn:schemas-upnp-org:service:WANIPConnection:1",
                "urn:schemas-upnp-org:service:WANPPPConnection:1"
            };
            for (String target : searchTargets) {
                ServiceInfo info = discoverWithTarget(target);
                if (info != null) {
                    cachedServiceInfo = info;
                    return info;
                }
            }
        } catch (Throwable error) {
            ZensaNexMod.LOGGER.debug("UPnP discovery failed", error);
        }
        return null;
    }

    private static ServiceInfo discoverWithTarget(String st) {
        // MX: 2 asks responders to reply within two seconds, which falls inside the 2500 ms
        // receive window.
        String query = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + SSDP_IP + ":" + SSDP_PORT + "\r\n" +
                "ST: " + st + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n\r\n";
        byte[] sendData = query.getBytes(StandardCharsets.US_ASCII);

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);

            DatagramPacket sendPacket = new DatagramPacket(
                    sendData, sendData.length, InetAddress.getByName(SSDP_IP), SSDP_PORT);
            socket.send(sendPacket);

            // One buffer is reused for every packet. Each receive waits at most
            // DISCOVERY_TIMEOUT_MS, and any receive error, including that timeout, ends the search
            // for this target.
            byte[] buffer = new byte[4096];
            long deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(receivePacket);
                } catch (Exception timeout) {
                    break;
                }

                String response = new String(
                        receivePacket.getData(),
                        receivePacket.getOffset(),
                        receivePacket.getLength(),
                        StandardCharsets.US_ASCII
                );
                
                // Replies without a LOCATION header are skipped; the first reply whose descriptor
                // holds a WAN connection service wins.
                String location = extractHeader(response, "LOCATION");
                if (location == null || location.isBlank()) {
                    continue;
                }

                ServiceInfo service = parseDescriptor(location.trim());
                if (service != null) {
                    return service;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    private static String extractHeader(String response, String headerName) {
        // Case-insensitive, and MULTILINE lets ^ and $ anchor at each reply line, so the header
        // can appear anywhere. The name goes into the regex unquoted, so it must contain no
        // pattern characters.
        Pattern pattern = Pattern.compile("(?i)^" + headerName + ":\\s*(.+)$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(response);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static ServiceInfo parseDescriptor(String locationUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(locationUrl).toURL().openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setRequestMethod("GET");

            // Any status other than 200 gives up on this LOCATION, and the caller moves on to the
            // next reply.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }

            String xml;
            try (InputStream in = conn.getInputStream()) {
                xml = readStreamToString(in);
            }

            // Takes the first service block whose type is WANIPConnection or WANPPPConnection of
            // any version and captures that type and its controlURL.
            Pattern servicePattern = Pattern.compile("(?s)<service>.*?<serviceType>\\s*(urn:schemas-upnp-org:service:(?:WANIPConnection|WANPPPConnection):[0-9]+)\\s*</serviceType>.*?<controlURL>\\s*(.*?)\\s*</controlURL>.*?</service>");
            Matcher matcher = servicePattern.matcher(xml);

            if (!matcher.find()) {
                return null;
            }

            String serviceType = matcher.group(1).trim();
            String rawControlUrl = matcher.group(2).trim();

            URI baseUri = URI.create(locationUrl);
            String resolvedControlUrl = baseUri.resolve(rawControlUrl).toString();

            return new ServiceInfo(serviceType, resolvedControlUrl);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean addPortMapping(ServiceInfo service, String localIp, int port) {
        // External and internal ports are the same number, and the empty NewRemoteHost leaves the
        // mapping unrestricted by remote host.
        String soap = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"
                + "<s:Body>\r\n"
                + "<u:AddPortMapping xmlns:u=\"" + service.serviceType + "\">\r\n"
                + "  <NewRemoteHost></NewRemoteHost>\r\n"
                + "  <NewExternalPort>" + port + "</NewExternalPort>\r\n"
                + "  <NewProtocol>UDP</NewProtocol>\r\n"
                + "  <NewInternalPort>" + port + "</NewInternalPort>\r\n"
                + "  <NewInternalClient>" + localIp + "</NewInternalClient>\r\n"
                + "  <NewEnabled>1</NewEnabled>\r\n"
                + "  <NewPortMappingDescription>Peerless P2P</NewPortMappingDescription>\r\n"
                + "  <NewLeaseDuration>7200</NewLeaseDuration>\r\n"
                + "</u:AddPortMapping>\r\n"
                + "</s:Body>\r\n"
                + "</s:Envelope>";

        try {
            int status = sendSoapRequest(service.controlUrl, service.serviceType + "#AddPortMapping", soap);
            // Only HTTP 200 counts as success; any other status, or an exception, leaves the port
            // unrecorded.
            return status == 200;
        } catch (Throwable error) {
            ZensaNexMod.LOGGER.debug("UPnP AddPortMapping failed for port {}", port, error);
            return false;
        }
    }

    private static void deletePortMapping(ServiceInfo service, int port) {
        // Identifies the mapping only by external port and protocol, the same values
        // AddPortMapping used.
        String soap = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"
                + "<s:Body>\r\n"
                + "<u:DeletePortMapping xmlns:u=\"" + service.serviceType + "\">\r\n"
                + "  <NewRemoteHost></NewRemoteHost>\r\n"
                + "  <NewExternalPort>" + port + "</NewExternalPort>\r\n"
                + "  <NewProtocol>UDP</NewProtocol>\r\n"
                + "</u:DeletePortMapping>\r\n"
                + "</s:Body>\r\n"
                + "</s:Envelope>";

        try {
            // The status is ignored; a mapping whose delete fails stays until its lease expires.
            sendSoapRequest(service.controlUrl, service.serviceType + "#DeletePortMapping", soap);
        } catch (Throwable ignored) {
            // non-fatal
        }
    }

    private static int sendSoapRequest(String controlUrl, String soapAction, String bodyXml) throws Exception {
        byte[] bytes = bodyXml.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) URI.create(controlUrl).toURL().openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The value is serviceType#Action in quotes, e.g. the WANIPConnection URN followed by
        // #AddPortMapping.
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));

        // The body is written in full before the status is read; I/O errors propagate to the
        // caller, which catches them.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }

        try {
            return conn.getResponseCode();
        } finally {
            // disconnect runs after the status is read, even if reading it throws.
            conn.disconnect();
        }
    }

    private static String getLocalIpAddress() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; it only makes the OS pick the outgoing
            // interface, whose address is taken as the LAN IP. The probe address can be overridden
            // by a system property.
            socket.connect(InetAddress.getByName(System.getProperty("zensanex.routeProbeAddress", "8.8.8.8")), 10002);
            return socket.getLocalAddress().getHostAddress();
        } catch (Throwable ignored) {
            try {
                // Fallback when no route can be chosen; the host's own address may be loopback or
                // a different interface.
                return InetAddress.getLocalHost().getHostAddress();
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    private static String readStreamToString(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int count;
        while ((count = in.read(data)) != -1) {
            buffer.write(data, 0, count);
        }
        // Reads until end of stream, then decodes the collected bytes as UTF-8.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void ensureShutdownHook() {
        // compareAndSet makes registration happen once, even when several forward calls start
        // together.
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Runs synchronously on the hook thread at JVM exit and deletes whatever ports are
                // still recorded at that moment.
                ServiceInfo service = cachedServiceInfo;
                if (service != null && !activeMappedPorts.isEmpty()) {
                    for (Integer port : activeMappedPorts) {
                        try {
                            deletePortMapping(service, port);
                        } catch (Throwable ignored) {
                            // best-effort on shutdown
                        }
                    }
                }
            }, "zensanex-upnp-cleanup"));
        }
    }

    /**
     * Pairs the WAN service URN, used as the SOAP namespace and in the SOAPAction header, with the
     * absolute control URL that requests are posted to.
     */
    private static final class ServiceInfo {
        final String serviceType;
        final String controlUrl;

        ServiceInfo(String serviceType, String controlUrl) {
            this.serviceType = serviceType;
            this.controlUrl = controlUrl;
        }
    }
}
