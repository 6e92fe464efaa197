package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The loaded MIB modules and the lookups over them. Namespaces are module names, in which '-'
 * and '_' are equivalent ("SNMPv2_MIB" finds "SNMPv2-MIB"). An unqualified name resolves through
 * the first module, in load order, that defines it ({@link #isAmbiguousName} tells whether there
 * are several). Adding modules may run concurrently with lookups.
 */
public class Mib {

    private final List<MibDefinition> definitions = new CopyOnWriteArrayList<>();
    private final ConcurrentSkipListMap<Oid, MibAttribute> byOid = new ConcurrentSkipListMap<>();
    private volatile NameMapper nameMapper = new NameMapper();

    /** The modules in load order (read-only view). */
    public List<MibDefinition> getMibDefinitionList() {
        return Collections.unmodifiableList(definitions);
    }

    /**
     * @return the module named moduleName ('-' and '_' equivalent), or null
     */
    MibDefinition getMibDefinition(String moduleName) {
        String key = ObjectName.normalize(moduleName);
        for (MibDefinition definition : definitions) {
            if (ObjectName.normalize(definition.getName()).equals(key)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Adds a module and links its nodes into the OID tree: each node gets as parent the node whose
     * OID lacks its last sub-identifier, in whatever module. A loaded module of the same name is
     * replaced; a module of another Mib is removed there.
     */
    synchronized void addMibDefinition(MibDefinition definition) {
        Mib previous = definition.getMib();
        if (previous != null && previous != this) {
            previous.removeMibDefinition(definition);
        }
        MibDefinition old = getMibDefinition(definition.getName());
        if (old != null) {
            removeMibDefinition(old);
        }
        definition.setMib(this);
        for (MibAttribute node : definition.getNodes()) {
            node.unlink();
            if (node.getObjectId() != null) {
                byOid.putIfAbsent(node.getObjectId(), node);
            }
        }
        for (MibAttribute node : definition.getNodes()) {
            linkToParent(node);
        }
        for (MibAttribute node : definition.getNodes()) {
            adoptOrphans(node);
        }
        definitions.add(definition);
    }

    synchronized void removeMibDefinition(MibDefinition definition) {
        definitions.remove(definition);
        for (MibAttribute node : definition.getNodes()) {
            if (node.getObjectId() != null) {
                byOid.remove(node.getObjectId(), node);
            }
            if (node.getParent() != null) {
                node.getParent().removeChild(node);
            }
            for (MibAttribute child : node.getChildList()) {
                child.setParent(null);
            }
            node.unlink();
        }
        for (MibDefinition other : definitions) {
            for (MibAttribute node : other.getNodes()) {
                if (node.getObjectId() != null && byOid.putIfAbsent(node.getObjectId(), node) == null) {
                    if (node.getParent() == null) {
                        linkToParent(node);
                    }
                    adoptOrphans(node);
                }
            }
        }
        definition.setMib(null);
    }

    private void linkToParent(MibAttribute node) {
        Oid oid = node.getObjectId();
        if (oid != null && oid.getSize() > 1) {
            MibAttribute parent = byOid.get(oid.getOidFromStart(oid.getSize() - 1));
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.addChild(node);
            }
        }
    }

    /** Links nodes of earlier modules that lie directly below node and had no parent yet. */
    private void adoptOrphans(MibAttribute node) {
        Oid oid = node.getObjectId();
        if (oid == null || byOid.get(oid) != node) {
            return;
        }
        for (Map.Entry<Oid, MibAttribute> e : byOid.tailMap(oid, false).entrySet()) {
            if (!e.getKey().beginsWith(oid)) {
                break;
            }
            if (e.getValue().getParent() == null && e.getKey().getSize() == oid.getSize() + 1) {
                linkToParent(e.getValue());
            }
        }
    }

    /** The tables of all modules: conceptual rows and scalar groups with an accessible leaf. */
    public List<MibAttribute> getAccessibleNodes() {
        return definitions.stream().flatMap(d -> d.getAccessibleNodes().stream()).collect(Collectors.toList());
    }

    /**
     * @return the node, looked up in its namespace when set, else in the first module defining
     *         it; null when unknown (also for an unknown namespace)
     */
    public MibAttribute getMibAttribute(ObjectName name) {
        if (name.isNamespaceSet()) {
            MibDefinition definition = getMibDefinition(name.getNamespace());
            return definition == null ? null : definition.getMibAttribute(name.getName());
        }
        for (MibDefinition definition : definitions) {
            MibAttribute attribute = definition.getMibAttribute(name.getName());
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * @param name "name", "NS.name" or "[NS].name"
     */
    public MibAttribute getMibAttribute(String name) {
        return getMibAttribute(new ObjectName(name));
    }

    /** Same as {@link #getMibAttribute(ObjectName)}. */
    public Attribute getAttribute(ObjectName name) {
        return getMibAttribute(name);
    }

    /** Same as getMibAttribute(oid, false). */
    public MibAttribute getMibAttribute(Oid oid) {
        return getMibAttribute(oid, false);
    }

    /**
     * @param exact true: only the node with exactly this OID; false: the deepest node whose OID is
     *              a prefix of oid, e.g. the column of an instance OID
     * @return the node, or null
     */
    public MibAttribute getMibAttribute(Oid oid, boolean exact) {
        if (exact) {
            return byOid.get(oid);
        }
        for (int n = oid.getSize(); n > 0; n--) {
            MibAttribute attribute = byOid.get(oid.getOidFromStart(n));
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * @return the OBJECT-TYPE, as {@link #getMibAttribute(ObjectName)}, or null when unknown or
     *         not an OBJECT-TYPE
     */
    public ObjectType getObjectType(ObjectName name) {
        MibAttribute attribute = getMibAttribute(name);
        return attribute instanceof ObjectType ? (ObjectType) attribute : null;
    }

    /**
     * @param name "name", "NS.name" or "[NS].name"
     */
    public ObjectType getObjectType(String name) {
        return getObjectType(new ObjectName(name));
    }

    /**
     * @param namespace the module name, or null
     */
    public ObjectType getObjectType(String namespace, String name) {
        return getObjectType(new ObjectName(name, namespace));
    }

    /**
     * Resolves a name as seen from its namespace: the module's own node, else the node of that
     * name in another module (an import). Unqualified names resolve as in getObjectType.
     *
     * @return the OBJECT-TYPE, or null when unknown
     * @throws MissingNamespaceException when the namespace is set but not loaded
     */
    public ObjectType resolveObjectType(ObjectName name) {
        if (!name.isNamespaceSet()) {
            return getObjectType(name);
        }
        MibDefinition definition = getMibDefinition(name.getNamespace());
        if (definition == null) {
            throw new MissingNamespaceException(name.getNamespace());
        }
        return definition.findObjectType(name.getName());
    }

    /**
     * @see #resolveObjectType(ObjectName)
     */
    public ObjectType resolveObjectType(String namespace, String name) {
        return resolveObjectType(new ObjectName(name, namespace));
    }

    /**
     * @param name "name", "NS.name" or "[NS].name"
     * @return whether more than one loaded module (of the namespace, when set) defines the name
     */
    public boolean isAmbiguousName(String name) {
        ObjectName objectName = new ObjectName(name);
        String key = ObjectName.normalize(objectName.getNamespace());
        return definitions.stream()
                .filter(d -> key == null || key.equals(ObjectName.normalize(d.getName())))
                .filter(d -> d.getMibAttribute(objectName.getName()) != null)
                .count() > 1;
    }

    public NameMapper getNameMapper() {
        return nameMapper;
    }

    public void setNameMapper(NameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }
}
