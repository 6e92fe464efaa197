package hmi.network.snmp;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SNMP protocol data units: a PDU tag and a list of variable bindings.
 */
public abstract class PDU {

    static final int GET = 0xA0;
    static final int GETNEXT = 0xA1;
    static final int RESPONSE = 0xA2;
    static final int SET = 0xA3;
    static final int V1TRAP = 0xA4;
    static final int GETBULK = 0xA5;
    static final int INFORM = 0xA6;
    static final int TRAP = 0xA7;
    static final int REPORT = 0xA8;

    private final int type;
    private List<VarBind> varBindList = new ArrayList<>();

    PDU(int type) {
        this.type = type;
    }

    /**
     * @return the BER tag of this PDU, e.g. 0xA0 for GetRequest
     */
    public int getType() {
        return type;
    }

    /**
     * @return the live, mutable list
     */
    public List<VarBind> getVarBindList() {
        return varBindList;
    }

    /**
     * Takes a copy of the list; later changes go through {@link #getVarBindList()}.
     */
    public void setVarBindList(List<VarBind> varBindList) {
        this.varBindList = new ArrayList<>(varBindList);
    }

    public void addVarBind(VarBind varBind) {
        varBindList.add(varBind);
    }

    /**
     * Adds a binding of name with the value NULL.
     */
    public void addVarBind(Oid name) {
        varBindList.add(new VarBind(name));
    }

    static String typeName(int type) {
        switch (type) {
            case GET: return "GET";
            case GETNEXT: return "GETNEXT";
            case RESPONSE: return "RESPONSE";
            case SET: return "SET";
            case V1TRAP: return "V1TRAP";
            case GETBULK: return "GETBULK";
            case INFORM: return "INFORM";
            case TRAP: return "TRAP";
            case REPORT: return "REPORT";
            default: return String.format("0x%02X", type);
        }
    }

    /**
     * One header line, then one "name = value" line per binding.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(header());
        for (VarBind vb : varBindList) {
            sb.append("\n  ").append(vb);
        }
        return sb.toString();
    }

    String header() {
        return typeName(type);
    }
}
