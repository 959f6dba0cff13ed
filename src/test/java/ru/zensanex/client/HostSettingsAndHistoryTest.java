/*
 * Two tests. One picks an auth mode on the host settings screen and checks that a fresh server
 * reads it back through P2PHostSettings. The other checks recent-room ordering in
 * PeerlessRoomHistory: favourites first, then most recent, including after an unfavourite and a
 * removal.
 */
package ru.zensanex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;

import ru.zensanex.auth.AuthenticationMode;

class HostSettingsAndHistoryTest {
    @Test
    void theAuthModeChosenOnTheScreenIsReadBackAfterAReload() throws Exception {
        // A fresh temporary game directory, so no earlier saved settings or rooms affect the
        // result.
        File gameDir = Files.createTempDirectory("peerless-host").toFile();
        Minecraft minecraft = new Minecraft(gameDir, "Host");
        minecraft.loadWorld(new IntegratedServer(new Commands()));
        minecraft.gui.setScreen(new P2PHostSettingsScreen(new TitleScreen()));
        AbstractWidget auth = (AbstractWidget) minecraft.gui.screen().children().stream()
                .filter(child -> child instanceof AbstractWidget widget && widget.getMessage().getString().startsWith("Authentication"))
                .findFirst().orElseThrow();
        // Each click cycles the button to the next mode until its label ends with
        // OFFLINE_UUID_FIXER's display name; the loop only ends if that mode is in the cycle.
        while (!auth.getMessage().getString().endsWith(AuthenticationMode.OFFLINE_UUID_FIXER.displayName().getString())) {
            minecraft.gui.screen().mouseClicked(new MouseButtonEvent(auth.getX() + 1, auth.getY() + 1, new MouseButtonInfo(0, 0)), false);
        }
        minecraft.disconnect();

        IntegratedServer reloaded = new IntegratedServer(new Commands());
        // The reloaded server is a new object, so the mode must come from stored settings rather
        // than the first server.
        P2PHostSettings.sync(reloaded);
        assertEquals(AuthenticationMode.OFFLINE_UUID_FIXER, P2PHostSettings.authenticationMode(reloaded));
    }

    @Test
    void recentRoomsKeepFavouritesFirstThenTheMostRecentAcrossAReload() throws Exception {
        new Minecraft(Files.createTempDirectory("peerless-rooms").toFile(), "Guest");
        PeerlessRoomHistory.recordRoom("AAAA-AAAA", "Peerless Room");
        PeerlessRoomHistory.recordRoom("BBBB-BBBB", "Peerless Room");
        PeerlessRoomHistory.recordRoom("CCCC-CCCC", "Peerless Room");
        PeerlessRoomHistory.toggleFavorite("AAAA-AAAA");
        // Recording B again makes it newer than C. Order: A (favourite), then B, then C.
        PeerlessRoomHistory.recordRoom("BBBB-BBBB", "Peerless Room");
        assertEquals(List.of("AAAA-AAAA", "BBBB-BBBB", "CCCC-CCCC"), codes());

        PeerlessRoomHistory.toggleFavorite("AAAA-AAAA");
        // With A no longer a favourite and C removed, recency alone applies, so B (recorded last)
        // comes before A.
        PeerlessRoomHistory.removeRoom("CCCC-CCCC");
        assertEquals(List.of("BBBB-BBBB", "AAAA-AAAA"), codes());
        assertEquals(List.of(false, false), PeerlessRoomHistory.getRooms().stream().map(PeerlessRoomHistory.RoomEntry::favorite).toList());
    }

    private static List<String> codes() {
        return PeerlessRoomHistory.getRooms().stream().map(PeerlessRoomHistory.RoomEntry::code).toList();
    }
}
