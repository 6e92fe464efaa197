/*
 * Adapts a MIB attribute, looked up by namespace and name, to the table metadata interface. The
 * constructor resolves the attribute once, and each query reads from that one attribute.
 * Table-only facts such as row status, index keys and augmentation come from it only when it is an
 * ObjectType. Otherwise the answers are false, an empty list or null.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class to model a MIB attribute definition as table metadata.
 *
 */
class TableMetaDataMib implements TableMetaData {

    private final MibAttribute table;

    /**
     * Fails with a SQLException that carries no message when the MIB has no attribute under that
     * name, so an instance always wraps a non-null attribute.
     */
    TableMetaDataMib(Mib mib, NSIdentifier tableName) throws SQLException {
        table = mib.getMibAttribute(new ObjectName(tableName.getName(), tableName.getNamespace()));
        if (table == null) {
            throw new SQLException();
        }
    }

    @Override
    public boolean hasColumn(String columnName) {
        return Arrays.asList(table.getAllLeafObjects()).contains(columnName);
    }

    /**
     * This is an unchecked cast, and every caller in this class tests for ObjectType first.
     */
    private ObjectType getTable() {
        return ((ObjectType) table);
    }

    @Override
    public boolean containsRowStatus() {
        return table instanceof ObjectType ? getTable().containsRowStatus() : false;
    }

    @Override
    public String getFullyQualifiedName() {
        return table.getFullyQualifiedName();
    }

    @Override
    public String getSimpleName() {
        return table.getName();
    }

    @Override
    public String getNamespace() {
        return table.getNamespace();
    }

    /**
     * getKeys returns the indexes for the table definition.
     *
     * @return the index column names, or an empty list if the attribute is no
     * object type
     */
    @Override
    public List<String> getKeys() {
        // An augmenting table takes its index from the table it augments. A non-null augments
        // value therefore selects the augmented index list instead of the table's own.
        if (table instanceof ObjectType) {
            String augmented = getTable().getAugments();
            return augmented == null ? getTable().getIndexList() : getTable().getAugmentedIndexList();

        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public int getColumnType(String columnName) {
        // Maps the named child column's syntax to a SQL type code through SQLUtils.
        return SQLUtils.getSQLType(this.table.getChild(columnName).getSyntax());
    }

    @Override
    public String getAugment() {
        return table instanceof ObjectType ? getTable().getAugments() : null;
    }

    @Override
    public boolean deleteSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
