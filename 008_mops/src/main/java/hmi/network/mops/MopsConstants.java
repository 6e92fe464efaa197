/*
 * Holds fixed names for MOPS message handling: XML schema resource paths, namespace URIs and
 * prefixes, the logger name, and the element and attribute names used in MOPS and NETCONF
 * documents. The private constructor keeps the class from being instantiated, so every value is
 * read statically.
 */
package hmi.network.mops;

/**
 * MOPS background constants
 *
 *
 */
public final class MopsConstants
{

    private MopsConstants()
    {
    }

    /**
     * These two prefixes have package visibility only, unlike the public constants below.
     */
    static String NETCONF_PREFIX = "netconf";
    static String MOPS_PREFIX = "mops";
    /***
     * The logger name.
     */
    public static final String LOGGER_NAME = "MibTable.MOPS";

    /**
     * Five classpath resource paths, one of them the same path as MOPS_AUTH_SCHEMA.
     */
    public static final String[] MOPS_SCHEMA = new String[] { "/xsd/embedded.xsd", "/xsd/mopsAuth.xsd", "/xsd/xml.xsd", "/xsd/netconf.xsd", "/xsd/mops.xsd" };

    public static final String MOPS_AUTH_SCHEMA = "/xsd/mopsAuth.xsd";

    public static final String MOPS_NS = "urn:x-mops:1.0";

    /**
     * The standard IETF NETCONF base 1.0 namespace URI.
     */
    public static final String NETCONF_NS = "urn:ietf:params:xml:ns:netconf:base:1.0";

    /**
     * Names prefixed EL_ below are element names and ATTR_ attribute names. XML names are
     * case-sensitive, so the mixed casing here, such as "Get" beside "get-config", has to be kept
     * exactly.
     */
    public static final String EL_EXTENDED_ERROR_HANDLING = "extendedErrorHandling";

    public static final String EL_MIB_DATA = "MIBData";

    public static final String EL_MIB = "MIB";

    public static final String EL_NODE = "Node";

    public static final String EL_EDITCONFIG = "edit-config";

    public static final String EL_MIB_OPERATION = "mibOperation";

    public static final String EL_GETCONFIG = "get-config";

    public static final String EL_RUNNINGCONFIG = "running-config";

    public static final String EL_SOURCE = "source";

    public static final String EL_SET = "Set";

    public static final String EL_ENTRY = "Entry";

    public static final String EL_ATTRIBUTE = "Attribute";

    public static final String EL_GET = "Get";

    public static final String EL_OK = "ok";

    public static final String EL_MIB_RESPONSE = "mibResponse";

    public static final String EL_RPC = "rpc";

    public static final String EL_RPCREPLY = "rpc-reply";

    public static final String EL_INDEX = "Index";

    public static final String EL_PARAMETER = "parameter";

    public static final String ATTR_MESSAGEID = "message-id";

    public static final String ATTR_PATH = "path";

    public static final String ATTR_RPN = "rpn";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_ERROR = "error";

    public static final String ATTR_ERROR_NO_SUCH_NAME = "noSuchName";

    public static final String ATTR_ERROR_NO_SUCH_INSTANCE = "noSuchInstance";

}
