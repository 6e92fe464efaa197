/*
 * Callback interface fired when JSON spec metadata changes.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Syntax;

public interface JsonSpecMetaDataChangedListener {

  public void metaDataChanged(MetaDataEvent evt);

  /**
   * Each event carries a name, a method name and a Syntax, all fixed at construction.
   */
  public static class MetaDataEvent {

    private final String name;
    private final String methodName;
    private final Syntax syntax;

    public MetaDataEvent(String name, String methodName, Syntax syntax) {
      super();
      this.name = name;
      this.methodName = methodName;
      this.syntax = syntax;
    }

    public String getName() {
      return name;
    }

    public String getMethodName() {
      return methodName;
    }

    public Syntax getSyntax() {
      return syntax;
    }
  }
}
