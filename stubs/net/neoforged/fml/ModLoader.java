// Stand-in for the NeoForge mod loader: in every classpath folder that holds a
// META-INF/neoforge.mods.toml it builds the @Mod classes and registers the client
// @EventBusSubscriber classes on NeoForge.EVENT_BUS.
package net.neoforged.fml;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static boolean loaded;

    private ModLoader() {
    }

    public static synchronized void loadMods() throws Exception {
        if (loaded) {
            return;
        }
        loaded = true;
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            // Only folder roots load, as Path.of fails on jar URLs; NeoForge also loads mods from
            // jars.
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
            for (Class<?> type : classes) {
                if (type.isAnnotationPresent(Mod.class)) {
                    // Only no-argument constructors work here; NeoForge can also inject the mod's
                    // event bus and container.
                    type.getDeclaredConstructor().newInstance();
                }
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    NeoForge.EVENT_BUS.register(type);
                }
            }
        }
    }
}
