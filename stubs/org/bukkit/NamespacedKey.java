// Stand-in of the Paper server API (org.bukkit.NamespacedKey): a name in a namespace, as minecraft:overworld.
package org.bukkit;

public class NamespacedKey {

    private final String namespace;
    private final String key;

    /**
     * No character check here, unlike Paper, which rejects invalid namespaces and keys.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key       = key;
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
