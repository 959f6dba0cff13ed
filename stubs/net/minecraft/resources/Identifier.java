// Stand-in for Minecraft 26.2: a namespaced resource on the classpath.
package net.minecraft.resources;

import java.net.URL;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** The resource under assets/; a missing one fails loudly, as a missing texture would. */
    public URL resource() {
        URL url = Identifier.class.getClassLoader().getResource("assets/" + namespace + "/" + path);
        if (url == null) {
            throw new IllegalStateException("Missing resource " + this);
        }
        return url;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
