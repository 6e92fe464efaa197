package hmi.network.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

/**
 * One variable binding: an object name and its value. The exception values noSuchObject,
 * noSuchInstance and endOfMibView are kept as {@link NoSuchObject}, {@link NoSuchInstance} and
 * {@link EndOfMibView}.
 */
public class VarBind {

    private Oid name;
    private ASN1Class value;

    /**
     * A binding with the value NULL, as in a request.
     */
    public VarBind(Oid name) {
        this(name, ASN1Null.INSTANCE);
    }

    /**
     * @param value the value; null is sent as NULL
     */
    public VarBind(Oid name, ASN1Class value) {
        this.name = name;
        this.value = value;
    }

    public Oid getName() {
        return name;
    }

    public void setName(Oid name) {
        this.name = name;
    }

    public ASN1Class getValue() {
        return value;
    }

    public void setValue(ASN1Class value) {
        this.value = value;
    }

    /**
     * @return the value's text, "null" when there is no value
     */
    public String getValueAsString() {
        return String.valueOf(value);
    }

    public boolean isEndOfMibView() {
        return value == EndOfMibView.INSTANCE;
    }

    public boolean isNoSuchObject() {
        return value == NoSuchObject.INSTANCE;
    }

    public boolean isNoSuchInstance() {
        return value == NoSuchInstance.INSTANCE;
    }

    /**
     * @throws ClassCastException when the value is not an OCTET STRING
     */
    public OctetString getOctetStringValue() {
        return (OctetString) value;
    }

    /**
     * @throws ClassCastException when the value is not an INTEGER
     */
    public Integer32 getIntegerValue() {
        return (Integer32) value;
    }

    /**
     * @throws ClassCastException when the value is not a Gauge32
     */
    public Gauge getGaugeValue() {
        return (Gauge) value;
    }

    @Override
    public String toString() {
        return name + " = " + value;
    }
}
