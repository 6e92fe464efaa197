package hmi.network.mib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * One MIB module: its nodes by name, in definition order. Built first, then added to a
 * {@link Mib}, which links the OID tree.
 */
public class MibDefinition {

    private static final Logger LOGGER = Logger.getLogger(MibDefinition.class.getName());

    private final String name;
    private final Map<String, MibAttribute> nodes = new LinkedHashMap<>();
    private volatile Mib mib;

    MibDefinition(String name) {
        this.name = name;
    }

    /**
     * @return the module name, e.g. "IF-MIB"
     */
    public String getName() {
        return name;
    }

    /**
     * Adds a node defined by this module and sets its namespace: the module name as SQL writes
     * it, '-' as '_' ("IF_MIB"). A second node of the same name is ignored with a warning.
     */
    void add(MibAttribute node) {
        if (nodes.containsKey(node.getName())) {
            LOGGER.warning(() -> "Duplicate definition of " + node.getName() + " in " + name + " ignored");
            return;
        }
        node.setNamespace(name.replace('-', '_'));
        node.setDefinition(this);
        nodes.put(node.getName(), node);
    }

    /** The nodes in definition order. */
    Collection<MibAttribute> getNodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    Mib getMib() {
        return mib;
    }

    void setMib(Mib mib) {
        this.mib = mib;
    }

    /**
     * @return the node of this module named name, or null
     */
    public MibAttribute getMibAttribute(String name) {
        return nodes.get(name);
    }

    /**
     * Resolves name as seen from this module: its own node, else the node of that name in the
     * other loaded modules (imports).
     *
     * @throws MibException when no OBJECT-TYPE of that name is known
     */
    public ObjectType resolveObjectType(String name) throws MibException {
        ObjectType type = findObjectType(name);
        if (type == null) {
            throw new MibException("Cannot resolve " + name + " from " + this.name);
        }
        return type;
    }

    ObjectType findObjectType(String name) {
        MibAttribute own = nodes.get(name);
        if (own != null || mib == null) {
            return own instanceof ObjectType ? (ObjectType) own : null;
        }
        return mib.getObjectType(name);
    }

    /**
     * @return the tables of this module: conceptual rows and scalar groups with an accessible leaf
     */
    public List<MibAttribute> getAccessibleNodes() {
        return nodes.values().stream().filter(MibAttribute::isTable).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public String toString() {
        return name;
    }
}
