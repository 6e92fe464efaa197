package hmi.network.mib.table;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable.SnmpErrorTag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a {@link MibTable}: the instance index and a value per column. The values of the
 * index columns are held like any other column, and the index follows them.
 */
public class MibTableEntry {

    private final MibTable table;
    private final Map<String, ASN1Class> values = new LinkedHashMap<>();
    /**
     * Null while an index column has no value. Guarded by the table's lock.
     */
    Oid index;
    /**
     * Whether the entry is in the table's entry list. Guarded by the table's lock.
     */
    boolean inTable;

    MibTableEntry(MibTable table, Oid index) {
        this.table = table;
        this.index = index;
    }

    public MibTable getMibTable() {
        return table;
    }

    /**
     * The instance index, for example 3 in ifDescr.3, or null while the index columns are not all
     * set.
     */
    public Oid getIndex() {
        synchronized (table) {
            return index;
        }
    }

    /**
     * Returns the value of a column or index column, or null if it has none.
     *
     * @throws AttributeNotDefinedException if the table has no such column
     */
    public ASN1Class getValue(String name) {
        if (table.getAttribute(name) == null) {
            throw new AttributeNotDefinedException(name, table.getName());
        }
        synchronized (table) {
            return values.get(name);
        }
    }

    /**
     * Returns the value if it is an OCTET STRING, otherwise null.
     *
     * @throws AttributeNotDefinedException if the table has no such column
     */
    public OctetString getOctetStringValue(String name) {
        ASN1Class value = getValue(name);
        return value instanceof OctetString ? (OctetString) value : null;
    }

    /**
     * Sets the value of a column; null removes it. Setting an index column derives the index
     * anew once all index columns have values, and keeps the table sorted.
     * <p>
     * The value is checked against the column's syntax: its type must fit the encoding
     * (wrongType) and an OCTET STRING must fit the SIZE (wrongLength); a RowStatus column takes
     * only 1..6 (wrongValue). NULL, noSuchObject and noSuchInstance are accepted for any column
     * but an index column. Value ranges and enumerations are left to the MIB model. Access is not
     * checked, since providers fill read-only columns through this method too.
     *
     * @throws AttributeNotDefinedException if the table has no such column
     * @throws InvalidValueException        if the value does not fit the column, or its index
     *                                      is taken by another entry (inconsistentName)
     */
    public void setValue(String name, ASN1Class value) {
        ObjectType column = table.getAttribute(name);
        if (column == null) {
            throw new AttributeNotDefinedException(name, table.getName());
        }
        boolean isIndex = table.isIndexAttribute(name);
        validate(name, column.getSyntax(), value, isIndex);
        synchronized (table) {
            ASN1Class old = value == null ? values.remove(name) : values.put(name, value);
            if (isIndex) {
                try {
                    table.reindex(this, table.deriveIndex(values), name);
                } catch (InvalidValueException ex) {
                    putValue(name, old);
                    throw ex;
                }
            }
        }
    }

    /**
     * Sets a value without checks and without touching the index.
     */
    void putValue(String name, ASN1Class value) {
        synchronized (table) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
        }
    }

    private static void validate(String name, Syntax syntax, ASN1Class value, boolean isIndex) {
        if (value == null) {
            return;
        }
        if (value instanceof ASN1Null || value instanceof NoSuchInstance || value instanceof NoSuchObject) {
            if (isIndex) {
                throw new InvalidValueException(SnmpErrorTag.wrongValue, name, "Index column " + name + " needs a value, not " + value);
            }
            return;
        }
        if (syntax == null) {
            return;
        }
        if (!fitsEncoding(syntax, value)) {
            throw new InvalidValueException(SnmpErrorTag.wrongType, name,
                    name + " does not take a value of type " + value.getClass().getSimpleName());
        }
        if (value instanceof OctetString && syntax.isEncodedAsOctetString()) {
            int length = ((OctetString) value).getBytes().length;
            Ranges size = syntax.getSize(true);
            Long max = size == null ? null : size.getMax();
            if (max != null && (size.hasFixedSize() ? length != max : length > max)) {
                throw new InvalidValueException(SnmpErrorTag.wrongLength, name, name + " does not take " + length + " octets");
            }
        }
        if (syntax.isRowStatus() && value instanceof Integer32) {
            try {
                SNMPv2_TC.RowStatus.fromValue(((Integer32) value).getValue());
            } catch (IllegalArgumentException ex) {
                throw new InvalidValueException(SnmpErrorTag.wrongValue, name, ex.getMessage());
            }
        }
    }

    /**
     * True if the value's type is one the syntax is encoded as. A syntax of none of the known
     * encodings takes any type. An IpAddress or NetworkAddress column also takes an OCTET STRING of
     * four octets.
     */
    private static boolean fitsEncoding(Syntax syntax, ASN1Class value) {
        boolean known = false;
        boolean fits = false;
        if (syntax.isEncodedAsInteger()) {
            known = true;
            fits |= value instanceof Integer32;
        }
        if (syntax.isEncodedAsGauge()) {
            known = true;
            fits |= value instanceof Gauge;
        }
        if (syntax.isEncodedAsCounter()) {
            known = true;
            fits |= value instanceof Counter;
        }
        if (syntax.isEncodedAsCounter64()) {
            known = true;
            fits |= value instanceof Counter64;
        }
        if (syntax.isEncodedAsTimeTicks()) {
            known = true;
            fits |= value instanceof TimeTicks;
        }
        if (syntax.isEncodedAsIpAddress() || syntax.isEncodedAsNetworkAddress()) {
            known = true;
            fits |= value instanceof IpAddress
                    || (value instanceof OctetString && ((OctetString) value).getBytes().length == 4);
        }
        if (syntax.isEncodedAsObjectIdentifier()) {
            known = true;
            fits |= value instanceof Oid;
        }
        if (syntax.isEncodedAsOctetString()) {
            known = true;
            fits |= value instanceof OctetString;
        }
        return !known || fits;
    }

    /**
     * Lets the table's data provider write this entry. Without a provider the callback gets an
     * IllegalStateException.
     */
    public void write(TableAsyncCallback callback) {
        AbstractDataProvider provider = table.getDataProvider();
        if (provider == null) {
            callback.onFailure(new IllegalStateException("Table " + table.getName() + " has no data provider"));
            return;
        }
        provider.write(this, callback);
    }

    @Override
    public String toString() {
        synchronized (table) {
            return index + " " + values;
        }
    }

    /**
     * A value that a column does not take. The error tag is the SNMP error-status to report.
     */
    public static class InvalidValueException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        public final SnmpErrorTag errorTag;
        /**
         * The name of the MIB object that explains the error further, or null.
         */
        public final String extendErrorName;
        /**
         * Parameters of the extended error, or null.
         */
        public final String[] parameter;
        private String variableName;

        public InvalidValueException(SnmpErrorTag errorTag, String variableName, String message) {
            this(errorTag, variableName, null, null, message);
        }

        public InvalidValueException(SnmpErrorTag errorTag, String variableName, String extendErrorName,
                String[] parameter, String message) {
            super(message);
            this.errorTag = errorTag;
            this.variableName = variableName;
            this.extendErrorName = extendErrorName;
            this.parameter = parameter;
        }

        /**
         * The column whose value was rejected.
         */
        public String getVariableName() {
            return variableName;
        }

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }
    }
}
