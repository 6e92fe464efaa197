package hmi.network.mib.table;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-memory rows of one MIB table or scalar group. The parent is either a conceptual row (an
 * "...Entry" object with INDEX or AUGMENTS) or a scalar group, whose only row has index 0. The
 * entry list is kept sorted by index, so walking it yields the rows in SNMP lexicographic order.
 * Reading and writing the rows elsewhere is left to an {@link AbstractDataProvider}.
 */
public class MibTable {

    private static final Logger LOGGER = Logger.getLogger("network.mib.table");
    /**
     * The instance of a scalar object.
     */
    private static final Oid SCALAR_INDEX = new Oid(0);

    /**
     * Bound for AUGMENTS chains, against cycles in broken modules.
     */
    private static final int MAX_AUGMENTS_DEPTH = 8;

    private final Mib mib;
    /**
     * An OBJECT-TYPE for a conceptual row, an OBJECT IDENTIFIER node for a scalar group.
     */
    private final MibAttribute parent;
    private final ObjectType[] attributes;
    /**
     * In INDEX clause order. Empty for a scalar group. The columns may belong to another table:
     * an AUGMENTS row uses the INDEX of the row it augments.
     */
    private final ObjectType[] indexAttributes;
    private final boolean[] implied;
    /**
     * Sorted by index. Entries whose index is not known yet come last, in the order they were
     * added.
     */
    private final List<MibTableEntry> entryList = new ArrayList<>();
    private volatile AbstractDataProvider dataProvider;

    /**
     * Creates an empty table.
     *
     * @param mib        the MIB that defines the table
     * @param parentName the conceptual row (for example ifEntry) or the scalar group (for example
     *                   system)
     * @param columns    the names of the columns to hold; null or empty means every leaf column
     *                   of the parent. Index columns may be named even when they belong to the
     *                   augmented table.
     * @throws IllegalArgumentException      if the parent is unknown or an index column cannot
     *                                       be resolved
     * @throws AttributeNotDefinedException  if a named column is neither a child of the parent
     *                                       nor an index column
     */
    public MibTable(Mib mib, ObjectName parentName, String[] columns) {
        this.mib = mib;
        parent = mib.getMibAttribute(parentName);
        if (parent == null) {
            throw new IllegalArgumentException("Unknown table or scalar group: " + parentName);
        }
        List<ObjectType.IndexElement> elements = new ArrayList<>();
        ObjectType indexSource = null;
        if (parent instanceof ObjectType && parent.isEntry()) {
            indexSource = (ObjectType) parent;
            // An AUGMENTS row has no INDEX of its own and takes that of the row it augments.
            for (int depth = 0; indexSource.getAugments() != null && depth < MAX_AUGMENTS_DEPTH; depth++) {
                String augments = indexSource.getAugments();
                indexSource = lookup(augments, indexSource.getNamespace(), indexSource);
                if (indexSource == null) {
                    throw new IllegalArgumentException("Row augmented by " + parent.getName() + " not found: " + augments);
                }
            }
            elements = indexSource.getIndexElementList();
        }
        indexAttributes = new ObjectType[elements.size()];
        implied = new boolean[elements.size()];
        for (int i = 0; i < elements.size(); i++) {
            indexAttributes[i] = lookup(elements.get(i).getName(), indexSource.getNamespace(), indexSource);
            if (indexAttributes[i] == null) {
                throw new IllegalArgumentException("Index column of " + parent.getName() + " not found: " + elements.get(i).getName());
            }
            implied[i] = elements.get(i).isImplied();
        }
        attributes = resolveColumns(columns);
    }

    /**
     * Looks the name up among the children of the row first, then as seen from the row's module
     * (its own nodes and imports), then anywhere in the MIB. Returns null if none of them knows it.
     */
    private ObjectType lookup(String name, String namespace, ObjectType row) {
        ObjectType found = row.getChild(name);
        if (found == null) {
            try {
                found = mib.resolveObjectType(new ObjectName(name, namespace));
            } catch (RuntimeException ex) {
                LOGGER.log(Level.FINE, "module " + namespace + " of " + name + " is not loaded", ex);
            }
        }
        return found != null ? found : mib.getObjectType(name);
    }

    private ObjectType[] resolveColumns(String[] columns) {
        Map<String, ObjectType> resolved = new LinkedHashMap<>();
        if (columns == null || columns.length == 0) {
            for (MibAttribute child : parent.getChildList()) {
                if (child instanceof ObjectType && child.getChildList().isEmpty()) {
                    resolved.put(child.getName(), (ObjectType) child);
                }
            }
        } else {
            for (String column : columns) {
                ObjectType attribute = parent.getChild(column);
                if (attribute == null) {
                    attribute = getIndexAttribute(column);
                }
                if (attribute == null) {
                    throw new AttributeNotDefinedException(column, parent.getName());
                }
                resolved.put(column, attribute);
            }
        }
        return resolved.values().toArray(new ObjectType[0]);
    }

    public Mib getMib() {
        return mib;
    }

    /**
     * The name of the parent row or scalar group, without module.
     */
    public String getName() {
        return parent.getName();
    }

    /**
     * The conceptual row (an {@link ObjectType}) or the scalar group (usually an OBJECT IDENTIFIER
     * node, so not an ObjectType).
     */
    public MibAttribute getParentAttribute() {
        return parent;
    }

    /**
     * The columns of the table, in the order given to the constructor or, for all columns, in
     * MIB order. Index columns are only included when they are children of the parent or were
     * named. The array is a copy.
     */
    public ObjectType[] getAttributes() {
        return attributes.clone();
    }

    /**
     * Returns the column or index column of that name, or null if the table has neither.
     */
    public ObjectType getAttribute(String name) {
        for (ObjectType attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return getIndexAttribute(name);
    }

    /**
     * Returns the index column of that name, or null if it is not part of the index.
     */
    public ObjectType getIndexAttribute(String name) {
        for (ObjectType attribute : indexAttributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public boolean isIndexAttribute(String name) {
        return getIndexAttribute(name) != null;
    }

    /**
     * The RowStatus column of the parent row, or null if it has none or is a scalar group.
     */
    public ObjectType getRowStatusAttribute() {
        return parent instanceof ObjectType ? ((ObjectType) parent).getRowStatusAttribute() : null;
    }

    /**
     * Creates an entry for the given instance index, without adding it. The index is decoded into
     * the values of the index columns. If it does not decode (wrong length, an arc that is not an
     * octet, …) the entry keeps the index but has no index values.
     */
    public MibTableEntry createEntry(Oid index) {
        MibTableEntry entry = new MibTableEntry(this, index);
        if (indexAttributes.length > 0) {
            OidBuffer buffer = new OidBuffer(index);
            try {
                ASN1Class[] values = new ASN1Class[indexAttributes.length];
                for (int i = 0; i < indexAttributes.length; i++) {
                    values[i] = cutIndexValue(buffer, i);
                }
                if (buffer.getOid().getSize() != 0) {
                    throw new IllegalArgumentException(buffer.getOid().getSize() + " sub-ids left over");
                }
                for (int i = 0; i < indexAttributes.length; i++) {
                    entry.putValue(indexAttributes[i].getName(), values[i]);
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.FINE, "index " + index + " of " + getName() + " does not decode", ex);
            }
        }
        return entry;
    }

    /**
     * Creates an entry from the values of the index columns, in INDEX order, without adding it.
     * With fewer values than index columns (an empty array, for example) the index is derived
     * once the remaining index columns are set through {@link MibTableEntry#setValue}; until then
     * {@link MibTableEntry#getIndex()} is null. A scalar group takes no values; its index is 0.
     *
     * @throws IllegalArgumentException if there are more values than index columns, or a value
     *                                  does not fit its column
     *                                  ({@link MibTableEntry.InvalidValueException})
     */
    public MibTableEntry createTableEntry(ASN1Class[] indexValues) {
        if (indexValues.length > indexAttributes.length) {
            throw new IllegalArgumentException(getName() + " has " + indexAttributes.length + " index columns, not " + indexValues.length);
        }
        MibTableEntry entry = new MibTableEntry(this, indexAttributes.length == 0 ? SCALAR_INDEX : null);
        for (int i = 0; i < indexValues.length; i++) {
            entry.setValue(indexAttributes[i].getName(), indexValues[i]);
        }
        return entry;
    }

    /**
     * Cuts the value of index column i by its syntax: a fixed-size string without length, other
     * strings and OIDs with a length unless IMPLIED.
     */
    private ASN1Class cutIndexValue(OidBuffer buffer, int i) {
        Syntax syntax = indexAttributes[i].getSyntax();
        if (syntax.isEncodedAsIpAddress()) {
            return buffer.cutIpAddress();
        } else if (syntax.isEncodedAsOctetString()) {
            Long fixedSize = getFixedSize(syntax);
            return fixedSize != null ? buffer.cutOctetString(fixedSize.intValue()) : buffer.cutOctetString(implied[i]);
        } else if (syntax.isEncodedAsObjectIdentifier()) {
            return buffer.cutObjectIdentifier(implied[i]);
        } else if (syntax.isEncodedAsGauge()) {
            return buffer.cutGauge();
        } else if (syntax.isEncodedAsTimeTicks()) {
            return buffer.cutTimeTicks();
        } else if (syntax.isEncodedAsInteger()) {
            return buffer.cutInteger();
        }
        throw new IllegalArgumentException("Syntax of " + indexAttributes[i].getName() + " cannot be decoded from an index");
    }

    private static Long getFixedSize(Syntax syntax) {
        Ranges size = syntax.getSize(true);
        return size != null && size.hasFixedSize() ? size.getMax() : null;
    }

    /**
     * Encodes the index from the values of the index columns. Returns null while one of them is
     * not set or cannot be encoded.
     */
    Oid deriveIndex(Map<String, ASN1Class> values) {
        if (indexAttributes.length == 0) {
            return SCALAR_INDEX;
        }
        Oid[] parts = new Oid[indexAttributes.length];
        for (int i = 0; i < indexAttributes.length; i++) {
            ASN1Class value = values.get(indexAttributes[i].getName());
            if (value == null) {
                return null;
            }
            boolean withLength = !implied[i] && getFixedSize(indexAttributes[i].getSyntax()) == null;
            try {
                parts[i] = value.toOid(withLength);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.FINE, "value of " + indexAttributes[i].getName() + " cannot be an index", ex);
                return null;
            }
        }
        return new Oid(parts);
    }

    /**
     * Gives the entry its new index and, if it is in the table, moves it to its sorted place.
     *
     * @throws MibTableEntry.InvalidValueException (inconsistentName) if another entry of the
     *                                             table already has that index
     */
    synchronized void reindex(MibTableEntry entry, Oid newIndex, String variableName) {
        if (newIndex == null || newIndex.equals(entry.getIndex())) {
            return;
        }
        if (entry.inTable) {
            if (find(newIndex) >= 0) {
                throw new MibTableEntry.InvalidValueException(SnmpErrorTag.inconsistentName, variableName,
                        "Table " + getName() + " already has an entry with index " + newIndex);
            }
            entryList.remove(entry);
            entry.index = newIndex;
            insert(entry);
        } else {
            entry.index = newIndex;
        }
    }

    /**
     * A snapshot of the entries, sorted by index.
     */
    public synchronized List<MibTableEntry> getEntryList() {
        return Collections.unmodifiableList(new ArrayList<>(entryList));
    }

    /**
     * Returns the entry at that position of the sorted list, or null if there is none.
     */
    public synchronized MibTableEntry getEntryAt(int position) {
        return position >= 0 && position < entryList.size() ? entryList.get(position) : null;
    }

    /**
     * @throws MibTableEntryException if no entry has the index
     */
    public synchronized MibTableEntry getFirstEntry(IndexCharacteristic characteristic) {
        int position = find(characteristic.index);
        if (position < 0) {
            throw new MibTableEntryException("Table " + getName() + " has no entry with index " + characteristic.index);
        }
        return entryList.get(position);
    }

    /**
     * Adds the entry at its sorted place. An entry without index yet goes to the end.
     *
     * @throws IllegalArgumentException if the entry was created by another table
     * @throws MibTableEntryException   if the entry is already in the table, or another entry has
     *                                  its index
     */
    public synchronized void addEntry(MibTableEntry entry) {
        if (entry.getMibTable() != this) {
            throw new IllegalArgumentException("Entry belongs to table " + entry.getMibTable().getName() + ", not " + getName());
        }
        if (entry.inTable) {
            throw new MibTableEntryException("Entry " + entry.getIndex() + " is already in table " + getName());
        }
        if (entry.getIndex() != null && find(entry.getIndex()) >= 0) {
            throw new MibTableEntryException("Table " + getName() + " already has an entry with index " + entry.getIndex());
        }
        insert(entry);
        entry.inTable = true;
    }

    /**
     * Removes the entry; does nothing if it is not in the table.
     */
    public synchronized void removeEntry(MibTableEntry entry) {
        if (entryList.remove(entry)) {
            entry.inTable = false;
        }
    }

    /**
     * Removes the entry with that index; does nothing if there is none.
     */
    public synchronized void removeEntry(Oid index) {
        int position = find(index);
        if (position >= 0) {
            entryList.remove(position).inTable = false;
        }
    }

    /**
     * Binary search by index, where an entry without index counts as greater than any index.
     * Returns the position, or -(insertion point) - 1 if no entry has the index.
     */
    private int find(Oid index) {
        int low = 0;
        int high = entryList.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            Oid middleIndex = entryList.get(middle).getIndex();
            int comparison = middleIndex == null ? 1 : middleIndex.compareTo(index);
            if (comparison < 0) {
                low = middle + 1;
            } else if (comparison > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -(low + 1);
    }

    private void insert(MibTableEntry entry) {
        if (entry.getIndex() == null) {
            entryList.add(entry);
        } else {
            entryList.add(-(find(entry.getIndex()) + 1), entry);
        }
    }

    public void setDataProvider(AbstractDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    AbstractDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Lets the data provider read the rows. Without a provider the callback gets an
     * IllegalStateException.
     */
    public void refresh(TableAsyncCallback callback) {
        AbstractDataProvider provider = dataProvider;
        if (provider == null) {
            callback.onFailure(new IllegalStateException("Table " + getName() + " has no data provider"));
            return;
        }
        provider.refresh(callback);
    }

    /**
     * Like {@link #refresh(TableAsyncCallback)}; the future completes when the provider reports,
     * and completes exceptionally with the provider's failure or with an exception it throws.
     */
    public CompletableFuture<Void> refresh() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            refresh(new TableAsyncCallback() {
                @Override
                public void onSuccess() {
                    future.complete(null);
                }

                @Override
                public void onFailure(Exception exception) {
                    future.completeExceptionally(exception);
                }
            });
        } catch (RuntimeException ex) {
            future.completeExceptionally(ex);
        }
        return future;
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder(getName());
        for (MibTableEntry entry : entryList) {
            text.append('\n').append(entry);
        }
        return text.toString();
    }

    /**
     * Selects the entry with a given instance index.
     */
    public static class IndexCharacteristic {

        private final Oid index;

        public IndexCharacteristic(Oid index) {
            this.index = index;
        }
    }

    /**
     * SNMP error-status values; the ordinal is the value on the wire (RFC 3416), so the order
     * must not change. The constant names are the RFC names.
     */
    public enum SnmpErrorTag {
        noError, tooBig, noSuchName, badValue, readOnly, genErr, noAccess, wrongType, wrongLength,
        wrongEncoding, wrongValue, noCreation, inconsistentValue, resourceUnavailable, commitFailed,
        undoFailed, authorizationError, notWritable, inconsistentName;

        /**
         * Returns the tag of an error-status value; an unknown value gives genErr.
         */
        public static SnmpErrorTag getById(int id) {
            SnmpErrorTag[] tags = values();
            return id >= 0 && id < tags.length ? tags[id] : genErr;
        }

        /**
         * The RFC 3416 name, for example "wrongType".
         */
        public String getName() {
            return name();
        }
    }
}
