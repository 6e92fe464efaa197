/*
 * Holds a name with an optional namespace. It renders the pair either dotted, as "ns.name", or as
 * an SQL identifier in which each part that contains a dot or hyphen is wrapped in square
 * brackets. Equality and hashing use both parts, while ordering compares the dotted text.
 */
package hmi.network.sql_lite;

import java.util.Objects;

/**
 *
 * The Class NSIdentifier manages names with qualified names and allows to get their name without the qualification.
 *
 */
public class NSIdentifier
  {

    private final String namespace;
    private final String name;

    NSIdentifier(String namespace, String name)
      {
        this.namespace = namespace;
        this.name = name;
      }

    /**
     * A null namespace marks an unqualified name; getNameNS, toSQLIdentifier and isNamespaceSet
     * all test for it.
     */
    NSIdentifier(String name)
      {
        this.name = name;
        this.namespace = null;
      }

    String getNamespace()
      {
        return namespace;
      }

    public String getName()
      {
        return name;
      }

    String getNameNS()
      {
        return namespace != null ? namespace + "." + name : name;
      }

    @Override
    public String toString()
      {
        return getNameNS();
      }

    public String toSQLIdentifier()
      {
        StringBuilder debugString = new StringBuilder();
        if(namespace != null)
          {
            debugString.append(printIdentifier(namespace)).append(".");
          }
        // Example: namespace "main" and name "my-table" give "main.[my-table]".
        debugString.append(printIdentifier(name));
        return debugString.toString();
      }

    private static String printIdentifier(String identifier)
      {
        return containsSpecialChar(identifier) ? "[" + identifier + "]" : identifier;
      }

    private static boolean containsSpecialChar(String name)
      {
        return name.contains(".") || name.contains("-");
      }

    @Override
    public boolean equals(Object obj)
      {
        if(obj instanceof NSIdentifier)
          {
            NSIdentifier compareObj = (NSIdentifier) obj;
            // For strings, deepEquals behaves like equals and treats two nulls as equal, so
            // unqualified names match when their names match.
            return Objects.deepEquals(compareObj.name, this.name) && Objects.deepEquals(compareObj.namespace, this.namespace);
          }
        return false;
      }

    @Override
    public int hashCode()
      {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.namespace);
        hash = 67 * hash + Objects.hashCode(this.name);
        return hash;
      }

    boolean isNamespaceSet()
      {
        return namespace != null;
      }

    public int compareTo(NSIdentifier other)
      {
        // Compares dotted strings, so namespace "a.b" with name "c" and namespace "a" with name
        // "b.c" compare as 0 even though equals says they differ.
        return this.toString().compareTo(other.toString());
      }
  }
