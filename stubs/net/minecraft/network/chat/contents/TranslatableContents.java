// Stand-in for Minecraft 26.2: a translation key resolved through every
// assets/<namespace>/lang/en_us.json on the classpath; a missing key shows as the key.
package net.minecraft.network.chat.contents;

import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Map<String, String> LANGUAGE = loadLanguage();

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        String pattern = LANGUAGE.getOrDefault(key, key);
        Object[] values = Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg)).toArray();
        try {
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException error) {
            return pattern;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> loadLanguage() {
        Map<String, String> language = new HashMap<>();
        try {
            Enumeration<URL> roots = TranslatableContents.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only directory roots are read, so language files inside jars are skipped;
                // Minecraft loads them from every resource pack and mod jar.
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                    for (Path file : namespaces.map(dir -> dir.resolve("lang/en_us.json")).filter(Files::exists).toList()) {
                        // Only English (US) is loaded, whatever language is chosen in the game's
                        // options.
                        try (Reader reader = Files.newBufferedReader(file)) {
                            language.putAll(new Gson().fromJson(reader, Map.class));
                        }
                    }
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not load the language files", error);
        }
        return language;
    }
}
