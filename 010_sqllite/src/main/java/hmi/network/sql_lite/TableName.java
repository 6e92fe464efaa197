/*
 * Holds the namespace, name and optional alias of a table named in a statement, and answers
 * whether an identifier refers to it. The alias takes precedence in matching. Once setAlias is
 * called, hasNsName compares only against the alias, while hasName accepts either the name or the
 * alias. Equality and hashing rest on the text from toString, so a name must be set before they
 * are used.
 */
package hmi.network.sql_lite;

import java.util.Objects;
import java.util.Optional;

/**
 * The tables that are passed in FROM clause have to be re-used in the
 * relational algebra statement instances. The naming of the table information
 * has to be uninitialized and set-able. This class models the table name and
 * alias if specified.
 *
 */
public class TableName {

    private String namespace;
    private String name;
    /**
     * Stays empty until setAlias is called. setAlias wraps its argument with Optional.of, so a
     * null alias is rejected with a NullPointerException.
     */
    private Optional<String> alias = Optional.empty();

    TableName() {
    }

    TableName(final String namespace, final String name) {
        setNamespace(namespace);
        setName(name);
    }

    TableName(final NSIdentifier nidentifier) {
        setNamespace(nidentifier.getNamespace());
        setName(nidentifier.getName());
    }

    private void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    private void setName(final String name) {
        this.name = name;
    }

    public boolean isAliasSet() {
        return this.alias.isPresent();
    }

    /**
     * Returns false for a null identifier. With an alias set, the result depends on the alias
     * alone. Otherwise a namespaced identifier is compared on namespace and name, and a plain one
     * on the name only, so a plain identifier matches the table in any namespace.
     */
    boolean hasNsName(final NSIdentifier identifier) {
        boolean hasName = false;
        if (identifier != null) {
            if (isAliasSet()) {
                return getAlias().equals(identifier.getNameNS());
            }
            if (identifier.isNamespaceSet()) {
                hasName = identifier.getNameNS().equals(this.getObjectName().getNameNS());
            } else {
                hasName = identifier.getName().equals(this.getObjectName().getName());
            }
        }
        return hasName;
    }

    boolean hasName(final String identifier) {
        boolean hasName = false;
        if (identifier != null) {
            hasName = identifier.equals(name);
            if (!hasName && alias.isPresent()) {
                hasName = identifier.equals(alias.get());
            }
        }
        return hasName;
    }

    @Override
    public boolean equals(final Object compare) {
        if (compare instanceof TableName) {
            TableName compareName = (TableName) compare;
            return compareName.toString().equals(this.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Equals uses toString, so use name for hashCode for consistency
        hash = 53 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public String toString() {
        // The StringBuilder constructor needs a non-null name. An aliased table renders as, for
        // example, ifTable as t.
        StringBuilder sb = new StringBuilder(name);
        alias.ifPresent((t) -> {
            sb.append(" as ").append(t);
        });
        return sb.toString();
    }

    /**
     * Optional.get throws NoSuchElementException unless isAliasSet is true, so callers must check
     * that first.
     */
    public String getAlias() {
        return this.alias.get();
    }

    public String getFullyQualifiedName() {
        return this.getObjectName().getNameNS();
    }

    public NSIdentifier getNameNS() {
        return new NSIdentifier(namespace, name);
    }

    /**
     * A table without a name yields an identifier built from an empty string rather than null, so
     * getMethodName and compareTo still have an object to read.
     */
    NSIdentifier getObjectName() {
        if (name == null) {
            return new NSIdentifier("");
        } else {
            return new NSIdentifier(namespace, name);
        }
    }

    String getMethodName() {
        return this.getObjectName().getName();
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return this.namespace;
    }   
  
    /**
     * Return the identifying name of the table.
     * @return the alias if set, otherwise the table name
     */
    public String getIdentifier() {
        return this.alias.isPresent() ? this.alias.get() : this.name;
    }

    public void setAlias(String alias) {
        this.alias = Optional.of(alias);
    }

    /**
     * Orders by table name only, ignoring namespace and alias.
     */
    int compareTo(TableName callStmt) {
        return this.getMethodName().compareTo(callStmt.getMethodName());
    }

}
