package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * A node of the MIB tree. Parent and children are linked by OID when the node's module is added
 * to a {@link Mib}, across modules; children are kept in OID order. A "table" is a conceptual row
 * ({@link #isEntry()}) or a scalar group, whose columns are its leaf OBJECT-TYPEs.
 */
public abstract class MibAttribute extends Attribute {

    /** MAX-ACCESS (SMIv2) or ACCESS (SMIv1). */
    public enum Access {
        NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY;

        /**
         * @param smi the SMI spelling, e.g. "read-only"
         * @throws IllegalArgumentException for an unknown spelling
         */
        static Access fromSmi(String smi) {
            return valueOf(smi.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        }

        /** The SMI spelling, e.g. "read-only". */
        String toSmi() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /** Orders nodes by OID, so siblings by their last sub-identifier. */
    public static class SubIdComparator implements Comparator<MibAttribute> {

        @Override
        public int compare(MibAttribute a, MibAttribute b) {
            return a.getObjectId().compareTo(b.getObjectId());
        }
    }

    private static final SubIdComparator BY_OID = new SubIdComparator();

    private MibDefinition definition;
    private MibAttribute parent;
    /** Replaced, never changed in place, so readers need no lock. */
    private volatile List<MibAttribute> children = List.of();
    private Access access = Access.NOT_ACCESSIBLE;
    private String description;

    MibAttribute(String name, Oid objectId) {
        super(name, objectId);
    }

    public Access getAccess() {
        return access;
    }

    void setAccess(Access access) {
        this.access = access;
    }

    /** Readable by GET: read-only, read-write or read-create. */
    public boolean isReadable() {
        return access == Access.READ_ONLY || access == Access.READ_WRITE || access == Access.READ_CREATE;
    }

    /** Writable by SET: read-write, read-create or write-only. */
    public boolean isWriteable() {
        return access == Access.READ_WRITE || access == Access.READ_CREATE || access == Access.WRITE_ONLY;
    }

    /** Whether this is a conceptual row; false here. */
    public boolean isEntry() {
        return false;
    }

    /**
     * @return the node one sub-identifier up, or null when its module is not loaded
     */
    public MibAttribute getParent() {
        return parent;
    }

    /** The children in OID order. */
    public List<MibAttribute> getChildList() {
        return children;
    }

    /** The children sorted by OID, as a new list. */
    public List<MibAttribute> getSortedList() {
        List<MibAttribute> sorted = new ArrayList<>(children);
        sorted.sort(BY_OID);
        return sorted;
    }

    /** Names of the children in OID order. */
    public List<String> getChildren() {
        return children.stream().map(Attribute::getName).collect(Collectors.toList());
    }

    /**
     * @return the child OBJECT-TYPE named name, or null
     */
    public ObjectType getChild(String name) {
        for (MibAttribute child : children) {
            if (child instanceof ObjectType && child.getName().equals(name)) {
                return (ObjectType) child;
            }
        }
        return null;
    }

    /** Leaf children: OBJECT-TYPEs without children (the columns or scalars), in OID order. */
    List<MibAttribute> getLeafList() {
        return children.stream().filter(MibAttribute::isLeaf).collect(Collectors.toList());
    }

    boolean isLeaf() {
        return this instanceof ObjectType && children.isEmpty();
    }

    /** Names of the leaf children (columns or scalars), whatever their access, in OID order. */
    public String[] getAllLeafObjects() {
        return getLeafList().stream().map(Attribute::getName).toArray(String[]::new);
    }

    /** The leaf children as qualified names. */
    public List<ObjectName> getAllLeafObjectNames() {
        return getLeafList().stream().map(Attribute::getFullyQualifiedName2).collect(Collectors.toList());
    }

    /** Names of the leaf children sorted by OID. */
    public List<String> getAllLeafObjectsSorted() {
        return getLeafList().stream().sorted(BY_OID).map(Attribute::getName).collect(Collectors.toList());
    }

    /** Names of the leaf children that are neither not-accessible nor accessible-for-notify. */
    public String[] getAccessibleLeafObjects() {
        return getLeafList().stream()
                .filter(a -> a.access != Access.NOT_ACCESSIBLE && a.access != Access.ACCESSIBLE_FOR_NOTIFY)
                .map(Attribute::getName).toArray(String[]::new);
    }

    /** Whether this node is a table: a conceptual row or a group of scalars, with an accessible leaf. */
    boolean isTable() {
        return (isEntry() || this instanceof ObjectIdentifier) && getAccessibleLeafObjects().length > 0;
    }

    /**
     * @return the DESCRIPTION with white space runs collapsed to one blank; "" when there is none
     */
    public String getFormatedDescription() {
        return description == null ? "" : description.trim().replaceAll("\\s+", " ");
    }

    /** The DESCRIPTION as written, or null. */
    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the module defining this node (spelling as used by the callers)
     */
    public MibDefinition getMIBDefintion() {
        return definition;
    }

    void setDefinition(MibDefinition definition) {
        this.definition = definition;
    }

    void setParent(MibAttribute parent) {
        this.parent = parent;
    }

    synchronized void addChild(MibAttribute child) {
        if (!children.contains(child)) {
            List<MibAttribute> list = new ArrayList<>(children);
            list.add(child);
            list.sort(BY_OID);
            children = List.copyOf(list);
        }
    }

    synchronized void removeChild(MibAttribute child) {
        List<MibAttribute> list = new ArrayList<>(children);
        list.remove(child);
        children = List.copyOf(list);
    }

    /** Drops parent and children; used before the node is linked into another Mib. */
    synchronized void unlink() {
        parent = null;
        children = List.of();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + super.toString();
    }
}
