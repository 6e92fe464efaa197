/*
 * Carries a NonTrapPDU that came back with an error and builds a readable message from it. The
 * MIB-based constructor also resolves the fully qualified name of an extended error variable and
 * the name of the variable that the PDU's error index selects; the other two constructors leave
 * the error variable name and parameter list null. The error code and index accessors pass the
 * PDU's error status and error index straight through.
 */
package hmi.network.table.snmp;

import hmi.network.base.asn1.Oid;
import hmi.network.mib.Mib;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.util.Iterator;
import java.util.List;

public class ErrorPduException extends SnmpException {

  private String extendedErrorMibVariableName;

  private String errorVariableName;

  private List<String> parameterList;

  private NonTrapPDU errorPdu;

  public ErrorPduException(NonTrapPDU pdu) {
    super();
    this.errorPdu = pdu;
  }

  public ErrorPduException(NonTrapPDU pdu, String extendedErrorMibVariableName) {
    this(pdu);
    this.extendedErrorMibVariableName = extendedErrorMibVariableName;
  }

  public ErrorPduException(Mib mib, NonTrapPDU pdu, Oid extendedErrorMibVariableOid, List<String> parameterList) {
    super();
    this.errorPdu = pdu;
    this.extendedErrorMibVariableName = mib.getMibAttribute(extendedErrorMibVariableOid).getFullyQualifiedName();
    // Looks up the varbind at the PDU's error index and keeps only the short name of its MIB
    // attribute.
    this.errorVariableName = mib.getMibAttribute(errorPdu.getVarBindFromErrorIndex().getName()).getName();
    this.parameterList = parameterList;
  }

  public List<String> getParameterList() {
    return parameterList;
  }

  /**
   * @see hmi.network.snmp.NonTrapPDU#getErrorStatus
   */
  public int getErrorCode() {
    return errorPdu.getErrorStatus();
  }

  public int getErrorIndex() {
    return errorPdu.getErrorIndex();
  }

  public NonTrapPDU getErrorPdu() {
    return errorPdu;
  }

  public String getExtendedErrorMibVariableName() {
    return this.extendedErrorMibVariableName;
  }

  public String getErrorVariableName() {
    return errorVariableName;
  }

  @Override
  public String getMessage() {

    /* Return, if already set by subclasses */
    String ret = "Error-Pdu: ";
    // The superclass is constructed without a message, so this returns only a text set elsewhere;
    // an empty string falls through to the built text.
    if (super.getMessage() != null && super.getMessage().length() > 0) {
      return super.getMessage();
    }

    // With a PDU and an extended name, the text reads "Error-Pdu: code: <status text> index: 2,
    // Extended ErrorObjectIdentity: <name>", followed by one "oid/value" line per varbind.
    if (errorPdu != null) {
      ret += "code";
      ret += ": ";
      ret += NonTrapPDU.getErrorStatusText(getErrorCode());
      ret += " ";
      ret += "index";
      ret += ": ";
      ret += getErrorIndex();
    }
    if (extendedErrorMibVariableName != null) {
      ret += ", Extended ErrorObjectIdentity: " + extendedErrorMibVariableName;
    }
    if (errorPdu != null) {
      ret += "\n";
      ret += "variables: Oid/Value\n";
      Iterator<VarBind> e = errorPdu.getVarBindList().iterator();
      while (e.hasNext()) {
        VarBind val = e.next();
        ret += val.getName() + "/";
        // A varbind without a value still gets its line, which ends right after the slash.
        if (val.getValue() != null) {
          ret += val.getValue().toString();
        }
        ret += "\n";
      }
    }
    return ret;
  }
}
