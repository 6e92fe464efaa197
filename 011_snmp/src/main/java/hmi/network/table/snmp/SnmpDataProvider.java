/*
 * Reads and writes the rows of one MibTable on an SNMP agent through a ClientChannel, building v1,
 * v2c or v3 messages from the properties map. refresh starts a walk: entry tables are read with
 * GetNext (v1) or GetBulk from the entry OID. Each response goes through
 * processSingleVarResponseMsg, which stores the values and builds the next request from the last
 * returned name until the walk leaves the table. Scalar groups are read with one Get for all their
 * attributes. write sends a Set of the non-index columns, usually prefixed by a spin lock read
 * from the agent, and resends with a fresh spin lock when the agent rejects it. The spinLock field
 * is shared by every write of one provider, and the OID caches are static and shared by all
 * instances.
 */
package hmi.network.table.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.table.AbstractDataProvider;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.MibTableEntryException;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV1;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.MessageV3;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.VarBind;
import hmi.network.snmp.usm.USM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One provider serves the single MibTable given to its constructor; write rejects entries of any
 * other table.
 */
public class SnmpDataProvider extends AbstractDataProvider {
    /** version as string (<i>1</i> or <i>2c</i> or <i>3</i>) */
    public static final String PROP_SNMP_VERSION = "snmpVersion";

    /** community if SNMP version is 1 or 2c (as String) */
    public static final String PROP_SNMP_COMMUNITY = "snmpCommunity";

    /** user name if SNMP version is 3 (as String) */
    public static final String PROP_SNMP_USERNAME = "snmpUserName";

    /** authentication protocol (String), empty if not set */
    public static final String PROP_AUTHENTICATION = "authentication";

    /** privacy protocol (String), empty if not set */
    public static final String PROP_PRIVACY = "privacy";

    /** SNMP User password (String), necessary for SNMP V3 only */
    public static final String PROP_AUTHENTICATION_PASSWORD = "authenticationPassword";

    /** Private SNMP User password (String), necessary for SNMP V3 only */
    public static final String PROP_PRIVACY_PASSWORD = "privacyPassword";

    private static final Logger LOGGER = Logger.getLogger("MibTable.Snmp.Client");
    private final ClientChannel channel;
    /**
     * Null until first read from the agent, then the agent's value raised by one per write, or
     * SPINLOCK_NOT_SUPPORTED_VALUE once reading it failed; writeConcurrent sets it back to null to
     * force a new read.
     */
    private Integer32 spinLock;
    /**
     * Tested by identity (==) elsewhere, so only this exact instance means "not supported"; its
     * value -1 also fails the >= 0 test in fillSpinLock.
     */
    private static final Integer32 SPINLOCK_NOT_SUPPORTED_VALUE = Integer32.valueOf(-1);
    /**
     * Raw map keyed by the PROP_* constants; the version, and the community or user name in use,
     * must be present because their getters call toString on them.
     */
    private final Map properties;
    private static final String ATTR_SPINLOCK = "hmMgmtSESpinLock";
    private static final String ATTR_RETCODE = "hmMgmtSeReturnCode";
    private static final String ATTR_PARAMETERVALUE = "hmMgmtSEParameterValue";
    /**
     * Static lazy caches, filled from the MIB of whichever table first asks and then reused by
     * every provider.
     */
    private static Oid OID_SPINLOCK;
    private static Oid OID_RETCODE;
    private static Oid OID_ERROR_MESSAGE_TYPE_OK;
    private static Oid OID_ERROR_MESSAGE_TYPE_PENDING;
    private static final int SLEEPTIME_FOR_PENDING_OPERATIONS_MSEC = 2000;
    private final MibTable table;

    private static enum State {
        NEW, RUNNING, FINSHED
    }

    /**
     * Moves NEW to RUNNING in refresh; a walk that ends sets FINSHED, and only an error PDU in
     * update returns it to NEW, so assertIdleState rejects a second refresh after a finished walk.
     */
    private State state = State.NEW;
    /**
     * A GetBulk with one var bind and no non-repeaters asks for up to 20 successors of that name
     * per round trip.
     */
    private static final int MAX_REPETITIONS = 20;

    /**
     * Constructor for a SnmpDataProvider.
     *
     * @param channel    the client channel
     * @param properties holds version, username ,community, password  etc
     * @param table      The table
     */
    public SnmpDataProvider(ClientChannel channel, Map properties, MibTable table) {
        this.table = table;
        this.channel = channel;
        this.properties = properties;
    }

    /**
     * Maps "1" to 0, "2c" to 1 and "3" to 3; the callers only switch on these codes.
     */
    private int getVersion() {
        int version = 0;

        // A missing version property makes toString throw NullPointerException, and any other text
        // throws IllegalArgumentException.
        switch (properties.get(PROP_SNMP_VERSION).toString()) {
            case "1":
                version = 0;
                break;
            case "2c":
                version = 1;
                break;
            case "3":
                version = 3;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return version;
    }

    /**
     * Writes the content of a MibTable entry into the snmp server.
     *
     * @param entry    The entry to write
     * @param callback The SnmpResponseHandler (Listener)
     */
    public void write(final MibTableEntry entry, final TableAsyncCallback callback) {
        // Compared by identity, since var binds are built from this provider's table and their
        // values are stored back into it.
        if (entry.getMibTable() != table) {
            throw new IllegalArgumentException();
        }

        // PDU type 163 is the SNMP SetRequest tag (0xA3).
        NonTrapPDU pdu = new NonTrapPDU(163);
        pdu.setVarBindList(getVarBindList(entry));

        Message sendMsg = createSNMPMessage(pdu);

        // The spin lock read runs first, so the Set goes out only after the lock value has been
        // put into its first var bind.
        fillSpinLock(sendMsg).thenAcceptAsync(sendMsgWithOptionalSpinLock -> {
            try {
                LOGGER.fine("write: " + sendMsgWithOptionalSpinLock);

                writeConcurrent(sendMsgWithOptionalSpinLock, entry).thenAcceptAsync(responseMsg -> {
                    if (responseMsg == null) {
                        callback.onFailure(new Exception("No message received"));
                    } else {
                        NonTrapPDU receivedPDU = responseMsg.getNonTrapPDU();
                        LOGGER.fine("response message: " + responseMsg);

                        // On success the agent echoes the written var binds, and processVar stores
                        // them back into the entry.
                        if (receivedPDU.getErrorStatus() == 0) {
                            receivedPDU.getVarBindList().forEach(vb -> processVar(entry, vb));
                            callback.onSuccess();
                        } else if (spinLock == SPINLOCK_NOT_SUPPORTED_VALUE) {
                            callback.onFailure(new ErrorPduException(receivedPDU));
                        } else {
                            throwWithExtendedError(receivedPDU, callback);
                        }
                    }
                }).exceptionally(ex -> {
                    // Async stages wrap failures in a CompletionException, so the cause is passed
                    // on; a cause that is not an Exception fails the cast.
                    callback.onFailure((Exception) ex.getCause());
                    return null;
                });
            } catch (ExecutionException | InterruptedException ex) {
                callback.onFailure(ex);
            }
        }).exceptionally(ex -> {
            callback.onFailure((Exception) ex.getCause());
            return null;
        });
    }

    /**
     * Sends the message and completes with the response. If the agent rejects the spin lock, it
     * reads the agent's spin lock value again, resends the same message with it, and repeats until
     * some other response comes back.
     */
    private CompletableFuture<Message> writeConcurrent(Message msg, MibTableEntry entry)
            throws ExecutionException, InterruptedException {
        // Completed either with the first response that is not a spin lock rejection or by a later
        // recursive attempt, so the caller sees a single future.
        CompletableFuture<Message> c = new CompletableFuture<>();
        MibMessage mibMessage = createMessage(msg);

        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("[");

            for (VarBind vb : msg.getNonTrapPDU().getVarBindList()) {
                sb.append("<").append(vb.getName()).append("=").append(vb.getValueAsString()).append("> ");
            }

            sb.append("]");
            LOGGER.fine("VarBind(s): " + sb.toString());
        }

        channel.executeAsync(mibMessage).thenAcceptAsync(response -> {
            Message responseMsg = ((SnmpMessage) response.getMibMessage()).msg;
            NonTrapPDU responsePDU = (NonTrapPDU) responseMsg.getPDU();

            // Any error other than a rejected spin lock, and any response when spin locks are
            // unsupported, is passed on unchanged for write to judge.
            if (spinLock == SPINLOCK_NOT_SUPPORTED_VALUE || !isSpinLockError(responsePDU)) {
                c.complete(responseMsg);
            } else {
                try {
                    // Clearing the lock makes fillSpinLock read the agent's current value; the
                    // same message is reused and addSpinLock2VarBind overwrites its first var
                    // bind.
                    spinLock = null;
                    fillSpinLock(msg).thenAcceptAsync(msg1 -> {
                        try {
                            writeConcurrent(msg1, entry).thenAcceptAsync(t -> c.complete(t)).exceptionally(ex -> {
                                c.completeExceptionally(ex);
                                return null;
                            });
                        } catch (Exception ex) {
                            c.completeExceptionally(ex);
                        }
                    }).exceptionally(ex -> {
                        c.completeExceptionally(ex);
                        return null;
                    });
                } catch (Exception ex) {
                    c.completeExceptionally(ex);
                }
            }
        }).exceptionally(ex -> {
            c.completeExceptionally(ex);
            return null;
        });

        return c;
    }

    private List<VarBind> getVarBindList(MibTableEntry entry) throws AttributeNotDefinedException, IllegalArgumentException {
        List<VarBind> varBindList = new ArrayList<>();
        Oid index = entry.getIndex();

        for (ObjectType attribute : entry.getMibTable().getAttributes()) {
            // Index columns are part of the row OID and are not written.
            if (!entry.getMibTable().isIndexAttribute(attribute.getName())) {
                Oid oid = new Oid(attribute.getObjectId(), index);
                varBindList.add(new VarBind(oid, entry.getValue(attribute.getName())));
            }
        }

        return varBindList;
    }

    /**
     * Guards refresh so that only one walk can run per provider, since entries are added to the
     * shared table as responses arrive.
     */
    private void assertIdleState() throws IllegalStateException {
        if (state != State.NEW) {
            throw new IllegalStateException("Operation in progress");
        }
    }

    public void refresh(TableAsyncCallback callback) {
        assertIdleState();
        state = State.RUNNING;
        LOGGER.fine(table.getName());

        // Entry tables need a walk over rows of unknown count; scalar groups have fixed instances
        // that a single Get can fetch.
        if (table.getParentAttribute().isEntry()) {
            performTableRequest(callback);
        } else {
            performScalarRequest(callback);
        }
    }

    private void performTableRequest(TableAsyncCallback callback) {
        try {
            Message o = null;

            // getVersion throws for other values, so o is set whenever the switch completes.
            switch (getVersion()) {
                case 0:
                    o = createV1GetNextMessage();

                    break;

                case 1:
                    o = createV2BulkMessage();

                    break;

                case 3:
                    o = createV3BulkMessage();

                    break;

                default:
                    break;
            }

            List<VarBind> requestVarBindList = new ArrayList<>();
            // Starting from the entry OID itself makes GetNext or GetBulk return the first
            // instance of the first column.
            requestVarBindList.add(new VarBind(table.getParentAttribute().getObjectId()));
            o.getPDU().setVarBindList(requestVarBindList);

            LOGGER.fine("performReload: " + o);
            update(o, callback);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private void performScalarRequest(TableAsyncCallback callback) {
        Message o = null;
        // PDU type 160 is the SNMP GetRequest tag (0xA0).
        NonTrapPDU pdu = new NonTrapPDU(160);

        switch (getVersion()) {
            case 0:
                o = createV1Message(pdu);

                break;

            case 1:
                o = createV2Message(pdu);

                break;

            case 3:
                o = createV3Message(pdu);

                break;

            default:
                break;
        }

        List<VarBind> requestVarBindList = new ArrayList<>();

        for (ObjectType ot : table.getAttributes()) {
            // Each attribute is asked for at its scalar instance, so one request covers the whole
            // group.
            requestVarBindList.add(new VarBind(Oid.createScalarInstance(ot.getObjectId())));
        }

        o.getPDU().setVarBindList(requestVarBindList);

        LOGGER.fine("performReload: " + o);
        update(o, callback);
    }

    /**
     * Sends one request and chains the next through recursion inside the async stage, ending with
     * one onSuccess or onFailure for the whole walk.
     */
    private void update(final Message sendMessage, final TableAsyncCallback callback) {
        channel.executeAsync(createMessage(sendMessage)).thenAcceptAsync(response -> {
            try {
                Message responseMsg = ((SnmpMessage) response.getMibMessage()).msg;

                if (responseMsg != null) {
                    int errorStatus = ((NonTrapPDU) responseMsg.getPDU()).getErrorStatus();
                    LOGGER.fine("response message: " + responseMsg);

                    switch (errorStatus) {
                        case 0:
                            // A non-null result means the last returned name was still inside the
                            // table, so the walk continues from it.
                            Message nextMsg = processSingleVarResponseMsg(responseMsg);

                            if (nextMsg != null) {
                                update(nextMsg, callback);
                            } else {
                                callback.onSuccess();
                            }

                            break;

                        // Error status 2 is noSuchName, which a v1 agent returns when GetNext runs
                        // past the end of its view, so it ends the walk as success.
                        case 2:
                            callback.onSuccess();

                            break;

                        default:
                            // Returns to NEW so that the failed refresh can be retried.
                            state = State.NEW;
                            callback.onFailure(new ErrorPduException(responseMsg.getNonTrapPDU()));
                    }
                } else {
                    // A null response is treated as an empty result, not as a failure.
                    callback.onSuccess();
                }
            } catch (Exception ex) {
                callback.onFailure(ex);
            }
        }).exceptionally(ex -> {
            callback.onFailure((Exception) ex.getCause());
            return null;
        });
    }

    /**
     * PDU type 161 is the SNMP GetNextRequest tag, the only way to walk with v1.
     */
    private MessageV1 createV1GetNextMessage() {
        return createV1Message(new NonTrapPDU(161));
    }

    private MessageV2c createV2BulkMessage() {
        return createV2Message(createBulkPdu());
    }

    private MessageV3 createV3BulkMessage() {
        return createV3Message(createBulkPdu());
    }

    private NonTrapPDU createBulkPdu() throws IllegalArgumentException {
        // PDU type 165 is the SNMP GetBulkRequest tag, which v1 messages cannot carry.
        NonTrapPDU bulkPdu = new NonTrapPDU(165);
        bulkPdu.setNonRepeaters(0);
        bulkPdu.setMaxRepetitions(MAX_REPETITIONS);

        return bulkPdu;
    }

    private MessageV1 createV1Message(NonTrapPDU pdu) {
        return new MessageV1(pdu, getCommunity());
    }

    private MessageV2c createV2Message(NonTrapPDU pdu) {
        return new MessageV2c(pdu, getCommunity());
    }

    /**
     * The security settings are copied from the properties into the message's USM part every time
     * a message is built.
     */
    private MessageV3 createV3Message(NonTrapPDU pdu) {
        MessageV3 msg = new MessageV3(pdu);

        // Fill MessageV3
        USM usm = msg.getUSM();
        usm.setMsgUserName(getUsername());
        usm.setAuthentication(getAuthentication());
        usm.setPrivacy(getPrivacy());
        usm.setAuthenticationPassword(getAuthPassword());
        usm.setPrivacyPassword(getPrivacyPassword());

        return msg;
    }

    private OctetString getUsername() {
        return OctetString.valueOf(properties.get(PROP_SNMP_USERNAME).toString());
    }

    private OctetString getCommunity() {
        return OctetString.valueOf(properties.get(PROP_SNMP_COMMUNITY).toString());
    }

    private String getAuthentication() {
        Object auth = properties.get(PROP_AUTHENTICATION);

        return (auth == null) ? "" : auth.toString();
    }

    private String getPrivacy() {
        Object privacy = properties.get(PROP_PRIVACY);

        return (privacy == null) ? "" : privacy.toString();
    }

    private byte[] getPrivacyPassword() {
        Object privPassword = properties.get(PROP_PRIVACY_PASSWORD);

        // A missing password yields null rather than empty bytes; the bytes use the platform's
        // default charset.
        return (privPassword == null) ? null : privPassword.toString().getBytes();
    }

    private byte[] getAuthPassword() {
        Object authPassword = properties.get(PROP_AUTHENTICATION_PASSWORD);

        return (authPassword == null) ? null : authPassword.toString().getBytes();
    }

    /**
     * Keeps the version of the received message and starts the next request at the last returned
     * name; for example a bulk answer ending with 1.2.3.5.20 resumes the walk after 1.2.3.5.20.
     */
    private Message createNextMessage(Message receivedMessage) {
        Message o;

        if (receivedMessage instanceof MessageV3) {
            o = createV3BulkMessage();
        } else if (receivedMessage instanceof MessageV2c) {
            o = createV2BulkMessage();
        } else {
            o = createV1GetNextMessage();
        }

        List<VarBind> receivedVbList = receivedMessage.getPDU().getVarBindList();

        o.getPDU().addVarBind(receivedVbList.get(receivedVbList.size() - 1).getName());

        return o;
    }

    /**
     * Get information about the received PDU and process all objects. If the table is not
     * yet complete and the next entries may be in the parsed PDU, create a new message. This
     * comes in handy while using SNMP Version 2c (Bulk-Get).
     *
     * @param receivedMessage The response message
     * @return The next message, if single variable is stored as response
     */
    private Message processSingleVarResponseMsg(Message receivedMessage) throws MibException {
        boolean inTable = true;
        Message nextMsg = null;
        List<VarBind> receivedVbList = receivedMessage.getPDU().getVarBindList();

        // Stops at the first var bind outside the table; values before it are kept, and those
        // after it are ignored.
        for (VarBind vb : receivedVbList) {
            OidBuffer instance = new OidBuffer(vb.getName());
            MibAttribute attr = table.getMib().getMibAttribute(vb.getName(), false);

            // Names the MIB cannot resolve, or that belong to another parent object, mean the walk
            // has left this table.
            if (attr == null || !attr.getParent().equals(table.getParentAttribute())) {
                inTable = false;

                break;
            }

            // In v2c and v3, endOfMibView marks the end of the agent's data even when the error
            // status is 0.
            if (vb.isEndOfMibView()) {
                inTable = false;

                break;
            } else if (vb.getName().beginsWith(table.getParentAttribute().getObjectId())) {
                // Removes the entry OID and one more sub-identifier for the column; for example
                // entry 1.2.3 (size 3) and name 1.2.3.4.10 cut 4 and leave index 10.
                instance.cutFromStart(1 + table.getParentAttribute().getObjectId().getSize());
                MibTableEntry entry;

                try {
                    // Columns arrive one after another, so a row found under an earlier column
                    // receives the later columns instead of being added twice.
                    entry = table.getFirstEntry(new MibTable.IndexCharacteristic(instance.getOid()));
                } catch (MibTableEntryException e) {
                    entry = table.createEntry(instance.getOid());
                    table.addEntry(entry);
                }

                try {
                    processVar(entry, vb);
                } catch (IllegalArgumentException e) {
                    // The object IDs are not the same
                }
            } else {
                inTable = false;

                break;
            }
        }

        // A scalar group never continues a walk, whatever its var binds contained.
        if (!table.getParentAttribute().isEntry()) {
            inTable = false;
        }

        // An empty var bind list would give no name to resume from, so it ends the walk too.
        if (inTable && (!receivedVbList.isEmpty())) {
            nextMsg = createNextMessage(receivedMessage);
        } else {
            state = State.FINSHED;
        }

        return nextMsg;
    }

    private void processVar(MibTableEntry entry, VarBind var) {
        Oid oid = var.getName();

        if (oid.endsWith(entry.getIndex())) {
            oid = oid.getOidFromStart(oid.getSize() - entry.getIndex().getSize());

            try {
                // MIB-Entry
                entry.setValue(table.getMib().getMibAttribute(oid).getName(), var.getValue());
            } catch (AttributeNotDefinedException e) {
                /* someone has modified the table, drop */
            } catch (IllegalArgumentException e) {
                /* someone has modified the mib, drop */
            }
        }
    }

    private MibMessage createMessage(Message message) {
        // No address is set here; what the channel does with a message without an address is up to
        // its implementation.
        return new SnmpMessage(message, null);
    }

    /**
     * Sends a Get for one OID and completes with the value of the first var bind in the response,
     * which may be an exception value such as NoSuchInstance.
     */
    private CompletableFuture<ASN1Class> getScalarValue(Oid oid) throws InterruptedException, ExecutionException {
        NonTrapPDU pdu = new NonTrapPDU(160);
        pdu.addVarBind(oid);

        Message msg = createSNMPMessage(pdu);

        return channel.executeAsync(createMessage(msg)).thenApplyAsync(response -> {
            Message m = ((SnmpMessage) response.getMibMessage()).msg;
            return m.getNonTrapPDU().getVarBindList().get(0).getValue();
        });
    }

    /**
     * Wraps the PDU in a message of the configured version; the v3 branch also fills in the user
     * security settings.
     */
    private Message createSNMPMessage(NonTrapPDU pdu) {
        Message o = null;

        switch (getVersion()) {
            case 0:
                o = createV1Message(pdu);

                break;

            case 1:
                o = createV2Message(pdu);

                break;

            case 3:
                o = createV3Message(pdu);

                break;

            default:
                break;
        }

        return o;
    }

    /**
     * Completes with the message after the spin lock is added, or unchanged when spin locks are
     * not used. The first call, and the first after a rejected spin lock, reads the value from the
     * agent. Later calls send the previous value
     * plus 1, for example read 7, send 7, then 8.
     */
    private CompletableFuture<Message> fillSpinLock(Message msg) {
        CompletableFuture<Message> c = new CompletableFuture<>();

        // getSpinlockOid throws NullPointerException when the MIB has no spin lock object, which
        // the catch below turns into "not supported".
        if (spinLock == null) {
            try {
                getScalarValue(getSpinlockOid()).thenAcceptAsync(t -> {
                    // An agent without the spin lock answers an exception value or an error.
                    spinLock = t instanceof Integer32 ? (Integer32) t : SPINLOCK_NOT_SUPPORTED_VALUE;
                    if (spinLock != SPINLOCK_NOT_SUPPORTED_VALUE) {
                        addSpinLock2VarBind(msg);
                    }
                    c.complete(msg);
                }).exceptionally(ex -> {
                    c.completeExceptionally(ex);
                    return null;
                });
            } catch (InterruptedException | ExecutionException | NullPointerException e) {
                // Marks spin locks as unsupported for this provider, so later writes skip them. A
                // MIB without the spin lock object fails in getSpinlockOid.
                spinLock = SPINLOCK_NOT_SUPPORTED_VALUE;
                c.complete(msg);
            }
        } else if (spinLock.getValue() >= 0) {
            // Increments a copy and replaces the field, so the next write sends a value one higher
            // than this one.
            spinLock = (Integer32) spinLock.add(1L);
            addSpinLock2VarBind(msg);
            c.complete(msg);
        } else {
            c.complete(msg);
        }

        return c;
    }

    private void addSpinLock2VarBind(Message msg) throws NullPointerException {
        Oid spinLockOid = getSpinlockOid();
        List<VarBind> v = msg.getNonTrapPDU().getVarBindList();

        // A resent message already carries the spin lock first, so only its value is replaced;
        // otherwise it is inserted as the first var bind, where isSpinLockError expects it at
        // error index 1.
        if (v.get(0).getName().equals(spinLockOid)) {
            v.get(0).setValue(spinLock);
        } else {
            v.add(0, new VarBind(spinLockOid, (ASN1Class) spinLock));
            msg.getNonTrapPDU().setVarBindList(v);
        }
    }

    private Oid getSpinlockOid() {
        if (OID_SPINLOCK == null) {
            // Cached as the scalar instance, because the value is both read with a Get and written
            // as the first var bind of a Set.
            OID_SPINLOCK = Oid.createScalarInstance(table.getMib().getObjectType(ATTR_SPINLOCK).getObjectId());
        }

        return OID_SPINLOCK;
    }

    private Oid getRetCodeOid() {
        if (OID_RETCODE == null) {
            // Cached without an instance; throwWithExtendedError appends the spin lock value to
            // read one row.
            OID_RETCODE = table.getMib().getObjectType(ATTR_RETCODE).getObjectId();
        }

        return OID_RETCODE;
    }

    private Oid getMessageTypeOkOid() {
        if (OID_ERROR_MESSAGE_TYPE_OK == null) {
            OID_ERROR_MESSAGE_TYPE_OK = table.getMib().getMibAttribute("hmMgmtSESOkReturn").getObjectId();
        }

        return OID_ERROR_MESSAGE_TYPE_OK;
    }

    private Oid getMessageTypePendingOid() {
        if (OID_ERROR_MESSAGE_TYPE_PENDING == null) {
            OID_ERROR_MESSAGE_TYPE_PENDING = table.getMib().getObjectType("hmMgmtSESPendingReturn").getObjectId();
        }

        return OID_ERROR_MESSAGE_TYPE_PENDING;
    }

    /**
     * Reads the parameter strings for this spin lock value and reports them with the return code
     * OID in one ErrorPduException.
     */
    private void throwExceptionWithParameter(ASN1Class operationCode, NonTrapPDU responsePDU, TableAsyncCallback callback) {

        try {
            getParameterForExtendedError().thenAcceptAsync(t -> callback.onFailure(new ErrorPduException(
                        table.getMib(), responsePDU, (Oid) operationCode, t))).exceptionally(ex -> {
                callback.onFailure((Exception) ex.getCause());
                return null;
            });
        } catch (ExecutionException | InterruptedException ex) {
            callback.onFailure(ex);
        }
    }

    private void throwWithExtendedError(NonTrapPDU responsePDU, TableAsyncCallback callback) {
        try {
            // The agent's return code is read from the row whose index is the current spin lock
            // value, so it must run before another write changes spinLock.
            getScalarValue(new Oid(getRetCodeOid(), spinLock.getValue())).thenAcceptAsync(operationCode -> {
                if (responsePDU.getErrorStatus() != 0) {
                    // No return code stored for this spin lock leaves only the plain PDU error to
                    // report.
                    if ((operationCode instanceof ASN1Null) || (operationCode instanceof NoSuchInstance)) {
                        callback.onFailure(new ErrorPduException(responsePDU));
                    } else if (operationCode instanceof Oid && !operationCode.equals(getMessageTypeOkOid())) {
                        throwExceptionWithParameter(operationCode, responsePDU, callback);
                    } else {
                        callback.onFailure(new ErrorPduException(responsePDU));
                    }
                } else {
                    callback.onSuccess();
                }
            }).exceptionally(ex -> {
                callback.onFailure((Exception) ex.getCause());
                return null;
            });
        } catch (InterruptedException | ExecutionException ex) {
            callback.onFailure(ex);
        }
    }

    /**
     * Reads the parameter table through a second provider on the same channel and properties, and
     * keeps the values of rows whose index begins with the current spin lock value.
     */
    private CompletableFuture<List<String>> getParameterForExtendedError() throws ExecutionException, InterruptedException {
        CompletableFuture<List<String>> c = new CompletableFuture<>();

        // The empty array is passed as this table's third constructor argument.
        MibTable parameterTable = new MibTable(table.getMib(),
                new ObjectName("hmMgmtSEParameterEntry"),
                new String[0]);

        // A separate provider is used because this one may already have left its NEW state, and
        // its refresh would then be rejected.
        parameterTable.setDataProvider(new SnmpDataProvider(channel, properties, parameterTable));
        parameterTable.refresh().thenAcceptAsync(t -> {
            List<String> parameterList = new ArrayList<>();

            for (MibTableEntry entry : parameterTable.getEntryList()) {
                // Parameter rows are indexed by the spin lock value first; for example spin lock 8
                // matches indexes 8.1 and 8.2.
                if (entry.getIndex().beginsWith(new Oid(spinLock.getValue()))) {
                    parameterList.add(entry.getOctetStringValue(ATTR_PARAMETERVALUE).toDisplayString());
                }
            }

            c.complete(parameterList);
        }).exceptionally(ex -> {
            c.completeExceptionally(ex);
            return null;
        });

        return c;
    }

    /**
     * Error index 1 points at the first var bind, which is the spin lock in every write that uses
     * one. A v1 agent reports inconsistentValue(12) as badValue(3) (RFC 2576, 4.3).
     */
    private static boolean isSpinLockError(NonTrapPDU pdu) {
        // Error index 1 alone is not enough: the status must also say that the value was rejected,
        // not that the var bind was wrong in some other way.
        return (pdu.getErrorStatus() == 12 || pdu.getErrorStatus() == 3) && (pdu.getErrorIndex() == 1);
    }
}
