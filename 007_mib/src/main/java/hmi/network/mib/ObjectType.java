package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An OBJECT-TYPE: a table, a conceptual row (with INDEX or AUGMENTS), a column or a scalar.
 */
public class ObjectType extends MibAttribute {

    /** One element of an INDEX clause. */
    public static class IndexElement {

        private final String name;
        private final boolean implied;

        public IndexElement(String name, boolean implied) {
            this.name = name;
            this.implied = implied;
        }

        public String getName() {
            return name;
        }

        /** Whether the element is marked IMPLIED (no length sub-identifier). */
        public boolean isImplied() {
            return implied;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IndexElement && ((IndexElement) o).implied == implied
                    && Objects.equals(((IndexElement) o).name, name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, implied);
        }

        @Override
        public String toString() {
            return implied ? "IMPLIED " + name : name;
        }
    }

    /** Bound for AUGMENTS chains, against cycles in broken modules. */
    private static final int MAX_AUGMENTS_DEPTH = 8;

    private final Syntax syntax;
    private final List<IndexElement> indexElements = new ArrayList<>();
    private String augments;
    private ASN1Class defaultValue;

    ObjectType(String name, Oid objectId, Syntax syntax, Access access) {
        super(name, objectId);
        this.syntax = syntax;
        setAccess(access);
    }

    /** Appends one INDEX element; call in INDEX clause order. */
    void addIndexElement(IndexElement element) {
        indexElements.add(element);
    }

    /** Sets the name of the row this row AUGMENTS. */
    void setAugments(String rowName) {
        this.augments = rowName;
    }

    void setDefaultValue(ASN1Class defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    /** A conceptual row: it has an INDEX or AUGMENTS clause. */
    @Override
    public boolean isEntry() {
        return !indexElements.isEmpty() || augments != null;
    }

    /**
     * @return the names of the own INDEX clause; empty for rows with AUGMENTS and non-rows
     */
    public List<String> getIndexList() {
        return indexElements.stream().map(IndexElement::getName).collect(Collectors.toList());
    }

    /** The own INDEX clause. */
    public List<IndexElement> getIndexElementList() {
        return Collections.unmodifiableList(indexElements);
    }

    /**
     * @return the name of the augmented row, or null
     */
    public String getAugments() {
        return augments;
    }

    /**
     * The index inherited through AUGMENTS: the augmented row's INDEX (following further
     * AUGMENTS). Empty when this row has no AUGMENTS clause or the augmented row is not loaded;
     * a row's own INDEX is {@link #getIndexList()}.
     */
    public List<String> getAugmentedIndexList() {
        ObjectType row = this;
        for (int depth = 0; row != null && row.augments != null && depth < MAX_AUGMENTS_DEPTH; depth++) {
            row = row.resolveInModule(row.augments);
            if (row != null && !row.indexElements.isEmpty()) {
                return row.getIndexList();
            }
        }
        return new ArrayList<>();
    }

    private ObjectType resolveInModule(String name) {
        MibDefinition definition = getMIBDefintion();
        return definition == null ? null : definition.findObjectType(name);
    }

    /** The own INDEX, or the inherited one for an AUGMENTS row. */
    private List<String> getEffectiveIndexList() {
        return augments != null ? getAugmentedIndexList() : getIndexList();
    }

    /**
     * @param tableName the name of a row, optionally qualified
     * @return whether this row AUGMENTS that row
     */
    public boolean isAugmented(String tableName) {
        return augments != null && tableName != null && augments.equals(new ObjectName(tableName).getName());
    }

    /** Whether a column's syntax is RowStatus. */
    public boolean containsRowStatus() {
        return getRowStatusAttribute() != null;
    }

    /**
     * @return the first column with RowStatus syntax, or null
     */
    public ObjectType getRowStatusAttribute() {
        for (MibAttribute child : getChildList()) {
            if (child instanceof ObjectType && ((ObjectType) child).syntax != null
                    && ((ObjectType) child).syntax.isRowStatus()) {
                return (ObjectType) child;
            }
        }
        return null;
    }

    /**
     * @return whether columns holds every index column (own or inherited through AUGMENTS)
     */
    public boolean containsIndexAttributes(List<String> columns) {
        return columns.containsAll(getEffectiveIndexList());
    }

    /**
     * @return whether name is an index column (own or inherited through AUGMENTS)
     */
    public boolean isPartOfIndex(String name) {
        return getEffectiveIndexList().contains(name);
    }

    /**
     * @return the DEFVAL, or null
     */
    public ASN1Class getDefaultValue() {
        return defaultValue;
    }
}
