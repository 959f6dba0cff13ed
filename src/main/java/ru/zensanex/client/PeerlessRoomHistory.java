/*
 * Keeps the joined-room list as a JSON array of RoomEntry in the config folder of the game
 * directory. Every public method reads the whole file and works on that list; the three that
 * change it then write it back. Nothing is cached, and the shared class lock stops these
 * read-modify-write steps from interleaving within this process. A failed read gives an empty
 * list, so the next write replaces a file that could not be read.
 */
package ru.zensanex.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;

import ru.zensanex.ZensaNexMod;

/**
 * Rooms this player joined, most recent first, kept in config/peerless_rooms.json.
 */
final class PeerlessRoomHistory {
    private static final Gson GSON = new Gson();

    /**
     * code identifies an entry. name is whatever the latest recordRoom passed for that code.
     */
    record RoomEntry(String code, String name, boolean favorite) {
    }

    private PeerlessRoomHistory() {
    }

    /** Favourites first, then the most recent. */
    static synchronized List<RoomEntry> getRooms() {
        List<RoomEntry> rooms = load();
        // List.sort is stable, and reversed puts true first. Favourites therefore lead and each
        // group keeps its stored recency order: A, B*, C, D* becomes B*, D*, A, C.
        rooms.sort(Comparator.comparing(RoomEntry::favorite).reversed());
        return rooms;
    }

    static synchronized void recordRoom(String code, String name) {
        List<RoomEntry> rooms = load();
        // The favourite flag is carried over because the old entry is dropped and re-added at the
        // front. Every earlier entry with this code is removed, and nothing caps the length of the
        // list.
        boolean favorite = rooms.stream().anyMatch(room -> room.code().equals(code) && room.favorite());
        rooms.removeIf(room -> room.code().equals(code));
        rooms.add(0, new RoomEntry(code, name, favorite));
        save(rooms);
    }

    static synchronized void toggleFavorite(String code) {
        List<RoomEntry> rooms = load();
        // Flips every entry with this code. An unknown code changes nothing, but the file is still
        // rewritten.
        rooms.replaceAll(room -> room.code().equals(code) ? new RoomEntry(room.code(), room.name(), !room.favorite()) : room);
        save(rooms);
    }

    static synchronized void removeRoom(String code) {
        List<RoomEntry> rooms = load();
        rooms.removeIf(room -> room.code().equals(code));
        save(rooms);
    }

    private static Path path() {
        // Needs the Minecraft instance to exist already.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("peerless_rooms.json");
    }

    private static List<RoomEntry> load() {
        try {
            Path path = path();
            // The copy is needed because Arrays.asList is fixed-size while the callers add and
            // remove entries. An empty file or a literal null parses to a null array. Its
            // NullPointerException reaches the catch, just as malformed JSON does.
            return Files.exists(path)
                    ? new ArrayList<>(Arrays.asList(GSON.fromJson(Files.readString(path), RoomEntry[].class)))
                    : new ArrayList<>();
        } catch (IOException | RuntimeException error) {
            ZensaNexMod.LOGGER.warn("Could not read the Peerless room history", error);
            return new ArrayList<>();
        }
    }

    private static void save(List<RoomEntry> rooms) {
        try {
            Path path = path();
            // Creates config when it is missing. A failed write is only logged, so that change is
            // lost.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(rooms));
        } catch (IOException error) {
            ZensaNexMod.LOGGER.warn("Could not save the Peerless room history", error);
        }
    }
}
