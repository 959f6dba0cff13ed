// Stand-in for the Discord desktop app's IPC socket: listens on <folder>/discord-ipc-0,
// answers the handshake with DISPATCH READY and each SET_ACTIVITY with a reply carrying
// its nonce, and prints each activity's state, details and party.
// Start: java -cp ... standin.DiscordIpc FOLDER  (then run the game with XDG_RUNTIME_DIR=FOLDER)
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DiscordIpc {
    private final ServerSocketChannel server;
    private final Consumer<JsonObject> onActivity;

    public DiscordIpc(Path folder, Consumer<JsonObject> onActivity) throws IOException {
        Path socket = folder.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        this.onActivity = onActivity;
        Thread acceptor = new Thread(this::accept, "discord-ipc");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new DiscordIpc(Path.of(args[0]), activity -> System.out.println("discord: state=\"" + text(activity, "state")
                + "\" details=\"" + text(activity, "details") + "\" party=" + activity.get("party")));
        System.out.println("Discord stand-in on " + Path.of(args[0]).resolve("discord-ipc-0"));
        Thread.currentThread().join();
    }

    private static String text(JsonObject object, String member) {
        return object.has(member) ? object.get(member).getAsString() : "";
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (server.isOpen()) {
            try {
                SocketChannel client = server.accept();
                Thread connection = new Thread(() -> {
                    try (client) {
                        serve(Channels.newInputStream(client), Channels.newOutputStream(client));
                    } catch (IOException closed) {
                        // the client went away
                    }
                }, "discord-ipc-client");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] header = in.readNBytes(8);
            if (header.length < 8) {
                return;
            }
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int op = fields.getInt();
            JsonObject message = JsonParser.parseString(new String(in.readNBytes(fields.getInt()), StandardCharsets.UTF_8)).getAsJsonObject();
            switch (op) {
                // The handshake frame is not checked for a client id, and this READY carries only
                // v, whereas the Discord app's READY also includes config and user objects.
                case 0 -> write(out, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}");
                case 1 -> {
                    // Any op 1 frame is treated as SET_ACTIVITY without reading cmd; the Discord
                    // app dispatches on cmd and answers its other commands as well.
                    JsonObject activity = message.getAsJsonObject("args").getAsJsonObject("activity");
                    onActivity.accept(activity);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("cmd", "SET_ACTIVITY");
                    reply.add("data", activity);
                    reply.add("nonce", message.get("nonce"));
                    write(out, 1, reply.toString());
                }
                case 3 -> write(out, 4, message.toString());
                default -> {
                    return;
                }
            }
        }
    }

    private static void write(OutputStream out, int op, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(data.length).array());
        out.write(data);
        out.flush();
    }
}
