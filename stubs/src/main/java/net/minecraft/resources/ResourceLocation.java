/* Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation: a validated namespace:path id with real parsing, equality and ordering. */
package net.minecraft.resources;

import java.util.function.UnaryOperator;

import net.minecraft.ResourceLocationException;

import org.jetbrains.annotations.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(final String namespace, final String path) {
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(final String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

    /** Parses "namespace:path", or "path" in the minecraft namespace; throws ResourceLocationException when malformed. */
    public static ResourceLocation parse(final String id) {
        final int colon = id.indexOf(NAMESPACE_SEPARATOR);
        if (colon < 0) return fromNamespaceAndPath(DEFAULT_NAMESPACE, id);
        final String ns = colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);
        return fromNamespaceAndPath(ns, id.substring(colon + 1));
    }

    /** Like parse, but null instead of an exception. */
    @Nullable
    public static ResourceLocation tryParse(@Nullable final String id) {
        if (id == null) return null;
        try {
            return parse(id);
        } catch (final ResourceLocationException e) {
            return null;
        }
    }

    @Nullable
    public static ResourceLocation tryBuild(final String namespace, final String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static boolean isValidNamespace(final String ns) {
        // A null namespace gives false in this stub, unlike Minecraft, whose method reads its
        // length and throws a NullPointerException; so fromNamespaceAndPath and tryBuild here
        // reject null instead of throwing that.
        if (ns == null) return false;
        for (int i = 0; i < ns.length(); i++) {
            final char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public static boolean isValidPath(final String path) {
        // A null path gives false in this stub, unlike Minecraft, whose method reads its length
        // and throws a NullPointerException.
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            final char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public ResourceLocation withPath(final String newPath) { return fromNamespaceAndPath(namespace, newPath); }

    public ResourceLocation withPath(final UnaryOperator<String> f) { return withPath(f.apply(path)); }

    public ResourceLocation withPrefix(final String prefix) { return withPath(prefix + path); }

    public ResourceLocation withSuffix(final String suffix) { return withPath(path + suffix); }

    public String toLanguageKey(final String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    /** Orders by path first, then namespace. */
    @Override
    public int compareTo(final ResourceLocation o) {
        final int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + NAMESPACE_SEPARATOR + path; }
}
