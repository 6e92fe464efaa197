/*
 * Answers JDBC database metadata for one connection. Each catalog, schema, table, column, key and
 * table-type query builds a new result set over the connection's Mib and passes the caller's
 * arguments on. Identity answers are either fixed or taken from the constructor: the product name
 * "MIB", version "1.0", the driver class name, the user and the connection. Every other
 * DatabaseMetaData method throws the SQLFeatureNotSupportedException built by notSupported, so
 * callers must catch that exception rather than expect a default answer.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Metadata of a connection, read from its Mib: the catalog "MIBs", one schema per loaded MIB
 * module, one table per accessible node, its leaf objects as columns and its INDEX (or AUGMENTS)
 * objects as keys. Everything else throws SQLFeatureNotSupportedException.
 */
class DefaultDatabaseMetaData implements DatabaseMetaData {

    /**
     * This is the only data source. Each factory method below hands it to a fresh result set, and
     * nothing is cached in this object.
     */
    private final Mib mib;
    /**
     * Held as a DefaultConnection but returned through the Connection interface by getConnection.
     */
    private final DefaultConnection connection;
    /**
     * Reported unchanged by getUserName; it is not checked against the Mib.
     */
    private final String user;

    /**
     * The constructor is package-private, so only code in this package can create the metadata for
     * a connection.
     */
    DefaultDatabaseMetaData(final Mib mib, final DefaultConnection connection, final String user) {
        this.mib = mib;
        this.connection = connection;
        this.user = user;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the same connection object this metadata was built for, not a new connection.
        return this.connection;
    }

    @Override
    public String getUserName() throws SQLException {
        return this.user;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        // A fixed name that does not depend on which modules the Mib has loaded.
        return "MIB";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // Product and driver share one version, so both report "1.0" while the two version methods
        // below return 1 and 0.
        return getDriverVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        // Built from the class literal, so the name tracks the class if it is renamed or moved.
        return MIBHTTPDriver.class.getName();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // Joins 1 and 0 into "1.0"; changing either version method changes this string and
        // getDatabaseProductVersion as well.
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // A new result set per call; two calls do not share a cursor.
        return new CatalogResultSet(this.mib);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Applies no filter, the same as the two-argument overload below.
        return new SchemaResultSet(this.mib);
    }

    /**
     * All schemas; catalog and pattern are not applied.
     */
    @Override
    public ResultSet getSchemas(final String catalog, final String schemaPattern) throws SQLException {
        return new SchemaResultSet(this.mib);
    }

    /**
     * The table types are not applied. The schema is the module name with '-' written '_', as a
     * table lists it, and may be given in either form.
     */
    @Override
    public ResultSet getTables(final String catalog, final String schemaPattern, final String tableNamePattern, final String[] types)
            throws SQLException {
        // For example, "IF-MIB" becomes "IF_MIB" before matching. A null pattern stays null
        // instead of reaching replace, where it would throw NullPointerException. Only this method
        // rewrites the schema; the column and key methods below pass it on as given.
        return new TableResultSet(this.mib, catalog, schemaPattern == null ? null : schemaPattern.replace('-', '_'), tableNamePattern);
    }

    @Override
    public ResultSet getColumns(final String catalog, final String schemaPattern, final String tableNamePattern,
            final String columnNamePattern) throws SQLException {
        // The schema pattern is passed on unchanged, unlike in getTables, so any '-' to '_'
        // matching is left to ColumnResultSet.
        return new ColumnResultSet(this.mib, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getPrimaryKeys(final String catalog, final String schema, final String table) throws SQLException {
        // The three names are passed on unchanged, with no '-' to '_' rewrite.
        return new PrimaryKeyResultSet(this.mib, catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(final String catalog, final String schema, final String table) throws SQLException {
        // In JDBC terms these rows describe the primary-key columns that this table's foreign keys
        // refer to; the arguments are passed on unchanged.
        return new ImportedKeyResultSet(this.mib, catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(final String catalog, final String schema, final String table) throws SQLException {
        // The reverse of getImportedKeys: JDBC expects rows for the foreign keys in other tables
        // that refer to this table's primary key.
        return new ExportedKeyResultSet(this.mib, catalog, schema, table);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Lists the table types, although getTables ignores its types argument, so choosing a type
        // here filters nothing.
        return new TableTypeResultSet();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // There is no delegate to unwrap; only the metadata object itself can be returned.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * Builds the exception rather than throwing it, so each caller writes "throw
     * notSupported(...)" and needs no dummy return value. The text uses the runtime class, so a
     * subclass would be named, e.g. "...DefaultDatabaseMetaData.getURL".
     */
    private SQLFeatureNotSupportedException notSupported(final String method) {
        return new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + method);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // From here on, capability questions get an exception instead of a guessed answer; a tool
        // that probes them must catch SQLFeatureNotSupportedException for each call.
        throw notSupported("allProceduresAreCallable");
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        throw notSupported("allTablesAreSelectable");
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw notSupported("autoCommitFailureClosesAllResultSets");
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw notSupported("dataDefinitionCausesTransactionCommit");
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw notSupported("dataDefinitionIgnoredInTransactions");
    }

    @Override
    public boolean deletesAreDetected(final int x) throws SQLException {
        // The argument is a ResultSet type constant in JDBC; it is not examined, so every type
        // gets the same exception.
        throw notSupported("deletesAreDetected");
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw notSupported("doesMaxRowSizeIncludeBlobs");
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw notSupported("generatedKeyAlwaysReturned");
    }

    @Override
    public ResultSet getAttributes(final String x, final String y, final String z, final String w) throws SQLException {
        throw notSupported("getAttributes");
    }

    @Override
    public ResultSet getBestRowIdentifier(final String x, final String y, final String z, final int w, final boolean v) throws SQLException {
        // Throws even though getPrimaryKeys can describe the columns that identify a row.
        throw notSupported("getBestRowIdentifier");
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        // Callers get no separator for qualifying names with the catalog, so they must form
        // qualified names on their own.
        throw notSupported("getCatalogSeparator");
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        throw notSupported("getCatalogTerm");
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw notSupported("getClientInfoProperties");
    }

    @Override
    public ResultSet getColumnPrivileges(final String x, final String y, final String z, final String w) throws SQLException {
        throw notSupported("getColumnPrivileges");
    }

    @Override
    public ResultSet getCrossReference(final String x, final String y, final String z, final String w, final String v, final String u) throws SQLException {
        throw notSupported("getCrossReference");
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // The numeric database versions throw although getDatabaseProductVersion answers "1.0", so
        // the string and int forms of the version disagree in availability.
        throw notSupported("getDatabaseMajorVersion");
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        throw notSupported("getDatabaseMinorVersion");
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // No isolation level is reported; a caller that sets one up from this answer fails here
        // first.
        throw notSupported("getDefaultTransactionIsolation");
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        throw notSupported("getExtraNameCharacters");
    }

    @Override
    public ResultSet getFunctionColumns(final String x, final String y, final String z, final String w) throws SQLException {
        throw notSupported("getFunctionColumns");
    }

    @Override
    public ResultSet getFunctions(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getFunctions");
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // No quote character is offered, so a caller that must quote a name containing '-' gets no
        // help from this object.
        throw notSupported("getIdentifierQuoteString");
    }

    @Override
    public ResultSet getIndexInfo(final String x, final String y, final String z, final boolean w, final boolean v) throws SQLException {
        // Throws although INDEX objects are reported as key columns through getPrimaryKeys.
        throw notSupported("getIndexInfo");
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // The JDBC version the driver targets is not reported in either its major or its minor
        // form.
        throw notSupported("getJDBCMajorVersion");
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        throw notSupported("getJDBCMinorVersion");
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        // None of the getMax limits is given. JDBC uses 0 to mean "no limit or unknown", but here
        // the caller gets an exception instead of 0.
        throw notSupported("getMaxBinaryLiteralLength");
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        throw notSupported("getMaxCatalogNameLength");
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        throw notSupported("getMaxCharLiteralLength");
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        throw notSupported("getMaxColumnNameLength");
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        throw notSupported("getMaxColumnsInGroupBy");
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        throw notSupported("getMaxColumnsInIndex");
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        throw notSupported("getMaxColumnsInOrderBy");
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        throw notSupported("getMaxColumnsInSelect");
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        throw notSupported("getMaxColumnsInTable");
    }

    @Override
    public int getMaxConnections() throws SQLException {
        throw notSupported("getMaxConnections");
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        throw notSupported("getMaxCursorNameLength");
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        throw notSupported("getMaxIndexLength");
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        throw notSupported("getMaxProcedureNameLength");
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        throw notSupported("getMaxRowSize");
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        throw notSupported("getMaxSchemaNameLength");
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        throw notSupported("getMaxStatementLength");
    }

    @Override
    public int getMaxStatements() throws SQLException {
        throw notSupported("getMaxStatements");
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        throw notSupported("getMaxTableNameLength");
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        throw notSupported("getMaxTablesInSelect");
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        throw notSupported("getMaxUserNameLength");
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        // None of the function-list methods return a list, so SQL-building tools get no function
        // names from here.
        throw notSupported("getNumericFunctions");
    }

    @Override
    public ResultSet getProcedureColumns(final String x, final String y, final String z, final String w) throws SQLException {
        throw notSupported("getProcedureColumns");
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        throw notSupported("getProcedureTerm");
    }

    @Override
    public ResultSet getProcedures(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getProcedures");
    }

    @Override
    public ResultSet getPseudoColumns(final String x, final String y, final String z, final String w) throws SQLException {
        throw notSupported("getPseudoColumns");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // Holdability is not reported, although each metadata query returns a fresh result set.
        throw notSupported("getResultSetHoldability");
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw notSupported("getRowIdLifetime");
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        // No extra keywords are listed, so name clashes with SQL words cannot be checked through
        // this object.
        throw notSupported("getSQLKeywords");
    }

    @Override
    public int getSQLStateType() throws SQLException {
        throw notSupported("getSQLStateType");
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        // No term is given, even though each schema here stands for one loaded module.
        throw notSupported("getSchemaTerm");
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // Callers cannot learn which escape character, if any, the pattern arguments of getTables
        // and the related queries accept.
        throw notSupported("getSearchStringEscape");
    }

    @Override
    public String getStringFunctions() throws SQLException {
        throw notSupported("getStringFunctions");
    }

    @Override
    public ResultSet getSuperTables(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getSuperTables");
    }

    @Override
    public ResultSet getSuperTypes(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getSuperTypes");
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        throw notSupported("getSystemFunctions");
    }

    @Override
    public ResultSet getTablePrivileges(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getTablePrivileges");
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        throw notSupported("getTimeDateFunctions");
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // No type list is offered; column types appear only through each result set's column
        // metadata.
        throw notSupported("getTypeInfo");
    }

    @Override
    public ResultSet getUDTs(final String x, final String y, final String z, final int[] w) throws SQLException {
        throw notSupported("getUDTs");
    }

    @Override
    public String getURL() throws SQLException {
        // The connection URL is not reported here.
        throw notSupported("getURL");
    }

    @Override
    public ResultSet getVersionColumns(final String x, final String y, final String z) throws SQLException {
        throw notSupported("getVersionColumns");
    }

    @Override
    public boolean insertsAreDetected(final int x) throws SQLException {
        throw notSupported("insertsAreDetected");
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        throw notSupported("isCatalogAtStart");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Throws for the whole database, while AbstractResultSetMetaData.isReadOnly answers true
        // for each column.
        throw notSupported("isReadOnly");
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        throw notSupported("locatorsUpdateCopy");
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        // None of the null-handling and null-sorting questions are answered; each of them throws.
        throw notSupported("nullPlusNonNullIsNull");
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw notSupported("nullsAreSortedAtEnd");
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        throw notSupported("nullsAreSortedAtStart");
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        throw notSupported("nullsAreSortedHigh");
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        throw notSupported("nullsAreSortedLow");
    }

    @Override
    public boolean othersDeletesAreVisible(final int x) throws SQLException {
        // Like the other visibility checks, the result-set type argument is ignored and the answer
        // is always the exception.
        throw notSupported("othersDeletesAreVisible");
    }

    @Override
    public boolean othersInsertsAreVisible(final int x) throws SQLException {
        throw notSupported("othersInsertsAreVisible");
    }

    @Override
    public boolean othersUpdatesAreVisible(final int x) throws SQLException {
        throw notSupported("othersUpdatesAreVisible");
    }

    @Override
    public boolean ownDeletesAreVisible(final int x) throws SQLException {
        throw notSupported("ownDeletesAreVisible");
    }

    @Override
    public boolean ownInsertsAreVisible(final int x) throws SQLException {
        throw notSupported("ownInsertsAreVisible");
    }

    @Override
    public boolean ownUpdatesAreVisible(final int x) throws SQLException {
        throw notSupported("ownUpdatesAreVisible");
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        // Case storage is not reported. getTables changes only '-' to '_' and leaves the case of
        // the schema pattern as given.
        throw notSupported("storesLowerCaseIdentifiers");
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw notSupported("storesLowerCaseQuotedIdentifiers");
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw notSupported("storesMixedCaseIdentifiers");
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw notSupported("storesMixedCaseQuotedIdentifiers");
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw notSupported("storesUpperCaseIdentifiers");
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw notSupported("storesUpperCaseQuotedIdentifiers");
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        // No SQL conformance level is claimed.
        throw notSupported("supportsANSI92EntryLevelSQL");
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        throw notSupported("supportsANSI92FullSQL");
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw notSupported("supportsANSI92IntermediateSQL");
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        // Schema-changing features are not reported either way.
        throw notSupported("supportsAlterTableWithAddColumn");
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw notSupported("supportsAlterTableWithDropColumn");
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        // Batch support is not reported, so a caller must not infer it from the absence of an
        // answer.
        throw notSupported("supportsBatchUpdates");
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        // Catalog-qualified use is not reported in any statement context.
        throw notSupported("supportsCatalogsInDataManipulation");
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw notSupported("supportsCatalogsInIndexDefinitions");
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw notSupported("supportsCatalogsInPrivilegeDefinitions");
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw notSupported("supportsCatalogsInProcedureCalls");
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw notSupported("supportsCatalogsInTableDefinitions");
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        throw notSupported("supportsColumnAliasing");
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        // Both supportsConvert overloads pass the same name to notSupported, so the message cannot
        // tell which one was called.
        throw notSupported("supportsConvert");
    }

    @Override
    public boolean supportsConvert(final int x, final int y) throws SQLException {
        throw notSupported("supportsConvert");
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw notSupported("supportsCoreSQLGrammar");
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw notSupported("supportsCorrelatedSubqueries");
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw notSupported("supportsDataDefinitionAndDataManipulationTransactions");
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw notSupported("supportsDataManipulationTransactionsOnly");
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw notSupported("supportsDifferentTableCorrelationNames");
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw notSupported("supportsExpressionsInOrderBy");
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw notSupported("supportsExtendedSQLGrammar");
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        throw notSupported("supportsFullOuterJoins");
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        // Generated-key support is not reported.
        throw notSupported("supportsGetGeneratedKeys");
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        throw notSupported("supportsGroupBy");
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw notSupported("supportsGroupByBeyondSelect");
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        throw notSupported("supportsGroupByUnrelated");
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw notSupported("supportsIntegrityEnhancementFacility");
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw notSupported("supportsLikeEscapeClause");
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw notSupported("supportsLimitedOuterJoins");
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw notSupported("supportsMinimumSQLGrammar");
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw notSupported("supportsMixedCaseIdentifiers");
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw notSupported("supportsMixedCaseQuotedIdentifiers");
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        throw notSupported("supportsMultipleOpenResults");
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        throw notSupported("supportsMultipleResultSets");
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        throw notSupported("supportsMultipleTransactions");
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        // Named-parameter support is not reported.
        throw notSupported("supportsNamedParameters");
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        throw notSupported("supportsNonNullableColumns");
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw notSupported("supportsOpenCursorsAcrossCommit");
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw notSupported("supportsOpenCursorsAcrossRollback");
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw notSupported("supportsOpenStatementsAcrossCommit");
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw notSupported("supportsOpenStatementsAcrossRollback");
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        throw notSupported("supportsOrderByUnrelated");
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        throw notSupported("supportsOuterJoins");
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        throw notSupported("supportsPositionedDelete");
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        throw notSupported("supportsPositionedUpdate");
    }

    @Override
    public boolean supportsResultSetConcurrency(final int x, final int y) throws SQLException {
        throw notSupported("supportsResultSetConcurrency");
    }

    @Override
    public boolean supportsResultSetHoldability(final int x) throws SQLException {
        throw notSupported("supportsResultSetHoldability");
    }

    @Override
    public boolean supportsResultSetType(final int x) throws SQLException {
        throw notSupported("supportsResultSetType");
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        // No transaction feature is reported, savepoints included.
        throw notSupported("supportsSavepoints");
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw notSupported("supportsSchemasInDataManipulation");
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw notSupported("supportsSchemasInIndexDefinitions");
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw notSupported("supportsSchemasInPrivilegeDefinitions");
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw notSupported("supportsSchemasInProcedureCalls");
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw notSupported("supportsSchemasInTableDefinitions");
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        throw notSupported("supportsSelectForUpdate");
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        throw notSupported("supportsStatementPooling");
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw notSupported("supportsStoredFunctionsUsingCallSyntax");
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        throw notSupported("supportsStoredProcedures");
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw notSupported("supportsSubqueriesInComparisons");
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        throw notSupported("supportsSubqueriesInExists");
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        throw notSupported("supportsSubqueriesInIns");
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw notSupported("supportsSubqueriesInQuantifieds");
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        throw notSupported("supportsTableCorrelationNames");
    }

    @Override
    public boolean supportsTransactionIsolationLevel(final int x) throws SQLException {
        throw notSupported("supportsTransactionIsolationLevel");
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        // Whether transactions exist at all is not reported; callers must treat the answer as
        // unknown.
        throw notSupported("supportsTransactions");
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        throw notSupported("supportsUnion");
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        throw notSupported("supportsUnionAll");
    }

    @Override
    public boolean updatesAreDetected(final int x) throws SQLException {
        throw notSupported("updatesAreDetected");
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        // Storage questions about local files throw like the rest of the unsupported methods.
        throw notSupported("usesLocalFilePerTable");
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        throw notSupported("usesLocalFiles");
    }
}
