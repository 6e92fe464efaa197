package hmi.network.snmp;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every PDU except the SNMPv1 Trap: request-id, error-status, error-index and the bindings
 * (RFC 3416). A GetBulkRequest keeps non-repeaters and max-repetitions in the error-status and
 * error-index slots, as on the wire. The request-id is chosen by {@link MultiChannelHandler} at
 * each send.
 */
public class NonTrapPDU extends PDU {

    /** Names of the error-status values 0..18 (RFC 3416). */
    public static final String[] ERRORTEXT = {
        "noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "noAccess", "wrongType",
        "wrongLength", "wrongEncoding", "wrongValue", "noCreation", "inconsistentValue",
        "resourceUnavailable", "commitFailed", "undoFailed", "authorizationError", "notWritable",
        "inconsistentName"
    };

    static final int GEN_ERR = 5;
    static final int AUTHORIZATION_ERROR = 16;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(new SecureRandom().nextInt() & 0x3FFFFFFF);

    private int requestId = nextRequestId();
    private int errorStatus;
    private int errorIndex;

    /**
     * @param type the PDU tag: 160 GET, 161 GETNEXT, 162 RESPONSE, 163 SET, 165 GETBULK, 166 INFORM,
     *             167 SNMPv2-Trap, 168 Report
     * @throws IllegalArgumentException for any other tag
     */
    public NonTrapPDU(int type) {
        super(type);
        if (type < GET || type > REPORT || type == V1TRAP) {
            throw new IllegalArgumentException("Not a PDU tag: " + type);
        }
    }

    /** A positive id from a process-wide counter with a random start. */
    static int nextRequestId() {
        int id;
        do {
            id = NEXT_ID.incrementAndGet() & 0x7FFFFFFF;
        } while (id == 0);
        return id;
    }

    int getRequestId() {
        return requestId;
    }

    void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * @return the 1-based index of the failing binding, 0 for none
     */
    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    /** GetBulkRequest only: stored in the error-status slot. */
    public void setNonRepeaters(int nonRepeaters) {
        this.errorStatus = nonRepeaters;
    }

    /** GetBulkRequest only: stored in the error-index slot. */
    public void setMaxRepetitions(int maxRepetitions) {
        this.errorIndex = maxRepetitions;
    }

    /**
     * @return the binding the error-index points at, null when it points at none
     */
    public VarBind getVarBindFromErrorIndex() {
        return errorIndex >= 1 && errorIndex <= getVarBindList().size() ? getVarBindList().get(errorIndex - 1) : null;
    }

    public String getErrorStatusText() {
        return getErrorStatusText(errorStatus);
    }

    /**
     * @return the RFC 3416 name, e.g. "inconsistentValue" for 12, or "unknown(n)"
     */
    public static String getErrorStatusText(int errorStatus) {
        return errorStatus >= 0 && errorStatus < ERRORTEXT.length ? ERRORTEXT[errorStatus] : "unknown(" + errorStatus + ")";
    }

    @Override
    String header() {
        if (getType() == GETBULK) {
            return "GETBULK request-id=" + requestId + " non-repeaters=" + errorStatus + " max-repetitions=" + errorIndex;
        }
        return typeName(getType()) + " request-id=" + requestId + " error-status=" + getErrorStatusText()
                + "(" + errorStatus + ") error-index=" + errorIndex;
    }
}
