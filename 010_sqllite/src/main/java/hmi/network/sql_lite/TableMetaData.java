/*
 * Describes one table for the SQL layer: its names, keys, column types, an augment value, and
 * whether it has a row status and allows deletion.
 */
package hmi.network.sql_lite;

import java.util.List;

public interface TableMetaData
{

    boolean hasColumn(String columnName);

    boolean containsRowStatus();

    String getFullyQualifiedName();

    String getSimpleName();

    String getNamespace();

    List<String> getKeys();

    int getColumnType(String columnName);

    String getAugment();

    boolean deleteSupported();
}
