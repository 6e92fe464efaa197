package hmi.network.mib;

import java.util.Objects;

/**
 * A MIB object name with an optional namespace (the MIB module name). The text forms are "name",
 * "NS.name" and "[NS].name"; brackets allow module names with '-'. In namespaces '-' and '_' are
 * equivalent ("SNMPv2_MIB" equals "SNMPv2-MIB").
 */
public class ObjectName {

    private final String name;
    private final String namespace;

    /**
     * Parses "name", "NS.name" or "[NS].name". The namespace ends at the last '.', since neither
     * module nor object names contain dots.
     */
    public ObjectName(String text) {
        String ns = null;
        String local = text;
        if (text.startsWith("[") && text.indexOf("].") > 0) {
            ns = text.substring(1, text.indexOf("]."));
            local = text.substring(text.indexOf("].") + 2);
        } else if (text.lastIndexOf('.') > 0) {
            ns = text.substring(0, text.lastIndexOf('.'));
            local = text.substring(text.lastIndexOf('.') + 1);
        }
        this.name = local;
        this.namespace = stripBrackets(ns);
    }

    /**
     * @param namespace the module name, optionally in brackets; null or empty for none
     */
    public ObjectName(String name, String namespace) {
        this.name = name;
        this.namespace = stripBrackets(namespace);
    }

    private static String stripBrackets(String ns) {
        if (ns == null || ns.isEmpty()) {
            return null;
        }
        return ns.startsWith("[") && ns.endsWith("]") ? ns.substring(1, ns.length() - 1) : ns;
    }

    /**
     * The key under which module names are compared: '_' replaced by '-'.
     */
    static String normalize(String namespace) {
        return namespace == null ? null : namespace.replace('_', '-');
    }

    public String getName() {
        return name;
    }

    /**
     * @return the namespace without brackets, or null
     */
    public String getNamespace() {
        return namespace;
    }

    public boolean isNamespaceSet() {
        return namespace != null;
    }

    /**
     * @return "NS.name", or "name" without namespace
     */
    public String getFullyQualifiedName() {
        return namespace == null ? name : namespace + "." + name;
    }

    public boolean equalsIgnoreNamespace(ObjectName other) {
        return other != null && Objects.equals(name, other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectName && Objects.equals(name, ((ObjectName) o).name)
                && Objects.equals(normalize(namespace), normalize(((ObjectName) o).namespace));
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, normalize(namespace));
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
