package ru.zensanex.network;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import ru.zensanex.ZensaNexMod;

public final class VoiceChatSupport {
    public static final int DEFAULT_PORT = 24454;
    public static final int DEFAULT_MTU = 1275;

    public static final String ENABLED_PROPERTY = "zensanex.voiceChat";
    public static final String PORT_PROPERTY = "zensanex.voiceChatPort";
    public static final String GAME_DIR_PROPERTY = "zensanex.gameDir";

    private static final List<String> CONFIG_CANDIDATES = List.of(
            "config/voicechat/voicechat-server.properties",
            "config/voicechat-server.properties"
    );

    private static final List<String> GAME_DIR_CANDIDATES = List.of(
            ".",
            "run"
    );

    private VoiceChatSupport() {
    }

    public record Config(boolean enabled, int port, int mtu, String voiceHost, String source) {
        /**
         * The reason is stored as source, so callers can report why voice chat is off.
         */
        static Config disabled(String reason) {
            return new Config(false, DEFAULT_PORT, DEFAULT_MTU, "", reason);
        }
    }

    public static Config detect(int gamePort) {
        String forced = System.getProperty(ENABLED_PROPERTY);
        // Only a false-like value disables. Any other value, "true" included, forces nothing, and
        // detection goes on from the config file.
        if (forced != null && isFalse(forced)) {
            return Config.disabled("disabled by -D" + ENABLED_PROPERTY);
        }

        Integer forcedPort = integerProperty(PORT_PROPERTY);
        Path configFile = findConfigFile();
        if (configFile == null) {
            // Without a config file, voice chat is enabled only when the port property is set; MTU
            // then stays DEFAULT_MTU and voiceHost is empty.
            if (forcedPort != null) {
                return new Config(
                        true,
                        validPort(forcedPort, gamePort, PORT_PROPERTY),
                        DEFAULT_MTU,
                        "",
                        PORT_PROPERTY
                );
            }
            return Config.disabled("no config/voicechat/voicechat-server.properties");
        }

        Properties properties = load(configFile);
        int mtu = integerProperty(properties, "mtu_size", DEFAULT_MTU);
        // An unparsable mtu_size already came back as DEFAULT_MTU; this catches parsed values
        // outside 128..8192.
        if (mtu < 128 || mtu > 8192) {
            ZensaNexMod.LOGGER.warn(
                    "Voice chat config {} has an unusable mtu_size={}; using {}",
                    configFile,
                    mtu,
                    DEFAULT_MTU
            );
            mtu = DEFAULT_MTU;
        }
        // The port system property wins over the file's port entry; both go through validPort.
        int port = forcedPort != null ? forcedPort : integerProperty(properties, "port", DEFAULT_PORT);
        port = validPort(port, gamePort, configFile.toString());
        String voiceHost = stringProperty(properties, "voice_host");

        return new Config(true, port, mtu, voiceHost, configFile.toString());
    }

    private static int validPort(int port, int gamePort, String source) {
        // -1 is the one out-of-range value accepted, meaning share the game port. For example,
        // port=-1 with gamePort 25565 returns 25565, and with gamePort 0 returns DEFAULT_PORT.
        if (port == -1) {
            if (gamePort > 0 && gamePort <= 65535) {
                ZensaNexMod.LOGGER.info(
                        "Voice chat config {} sets port=-1; sharing the Minecraft port {} as documented",
                        source,
                        gamePort
                );
                return gamePort;
            }
            ZensaNexMod.LOGGER.warn(
                    "Voice chat config {} sets port=-1 but the Minecraft port is unknown; using {}",
                    source,
                    DEFAULT_PORT
            );
            return DEFAULT_PORT;
        }
        if (port < 1 || port > 65535) {
            ZensaNexMod.LOGGER.warn(
                    "Voice chat config {} has an unusable port={}; using {}",
                    source,
                    port,
                    DEFAULT_PORT
            );
            return DEFAULT_PORT;
        }
        return port;
    }

    private static Path findConfigFile() {
        // Directories form the outer loop, so a file in an earlier directory wins over any
        // candidate name in a later one.
        for (Path base : gameDirectories()) {
            for (String candidate : CONFIG_CANDIDATES) {
                Path file = base.resolve(candidate);
                if (Files.isRegularFile(file)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static List<Path> gameDirectories() {
        String override = System.getProperty(GAME_DIR_PROPERTY);
        // An override replaces both default directories rather than adding to them.
        if (override != null && !override.isBlank()) {
            return List.of(Path.of(override.trim()));
        }

        Path workingDirectory = Path.of(System.getProperty("user.dir", "."));
        return GAME_DIR_CANDIDATES.stream()
                .map(workingDirectory::resolve)
                .toList();
    }

    private static Properties load(Path file) {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IOException error) {
            ZensaNexMod.LOGGER.warn("Could not read voice chat config {}", file, error);
        }
        return properties;
    }

    private static int integerProperty(Properties properties, String key, int fallback) {
        String raw = properties.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException error) {
            ZensaNexMod.LOGGER.warn("Voice chat config value {}={} is not a number", key, raw);
            return fallback;
        }
    }

    private static String stringProperty(Properties properties, String key) {
        String raw = properties.getProperty(key);
        return raw == null ? "" : raw.trim();
    }

    private static Integer integerProperty(String key) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException error) {
            ZensaNexMod.LOGGER.warn("System property {}={} is not a number", key, raw);
            return null;
        }
    }

    private static boolean isFalse(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("false") || normalized.equals("0")
                || normalized.equals("off") || normalized.equals("no");
    }
}
