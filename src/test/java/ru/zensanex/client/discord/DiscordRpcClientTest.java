/*
 * Checks that a presence given before start() reaches a Discord IPC listener with the same state,
 * details and party size.
 */
package ru.zensanex.client.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import standin.DiscordIpc;

class DiscordRpcClientTest {
    @Test
    void thePresenceGivenIsSentToTheDiscordSocket() throws Exception {
        Path folder = Files.createTempDirectory("discord");
        // Points java.io.tmpdir at the folder where DiscordIpc listens, so the client connects
        // there.
        System.setProperty("java.io.tmpdir", folder.toString());
        BlockingQueue<JsonObject> activities = new LinkedBlockingQueue<>();
        DiscordIpc discord = new DiscordIpc(folder, activities::add);
        try {
            DiscordRpcClient.getInstance().updatePresence("Hosting Room (2/8)", "Peerless P2P World", 2, 8, true);
            DiscordRpcClient.getInstance().start();
            // Waits up to 10 s; if nothing arrives, activity is null and the next line fails.
            JsonObject activity = activities.poll(10, TimeUnit.SECONDS);
            assertEquals("Hosting Room (2/8)", activity.get("state").getAsString());
            assertEquals("Peerless P2P World", activity.get("details").getAsString());
            // Party size 2 of 8 is sent as the array [2,8].
            assertEquals("[2,8]", activity.getAsJsonObject("party").get("size").toString());
        } finally {
            // Stops the client and closes the listener even if an assertion failed.
            DiscordRpcClient.getInstance().stop();
            discord.close();
        }
    }
}
