/*
 * Bridges SQL statements to an SNMP agent through snmp4j, so MIB tables and scalars can be read
 * and written as rows. The constructor opens a UDP Snmp session and sets up the target and
 * TableUtils for the SNMP version in the properties. SELECTs become GETBULK table walks whose rows
 * are decoded into result sets. Index values are cut back out of each row's instance OID. UPDATE
 * and DELETE first read the affected rows into a MibTable, evaluate the WHERE clause on each row,
 * then send SET or destroyRow requests per matching row. INSERT sends a createRow. When
 * write-on-commit logging is enabled, query results are gathered in logTableList and written to a
 * config file by commit().
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.base.asn1.OidException;
import hmi.network.mib.Converter;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibAttribute.Access;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.ObjectType.IndexElement;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;
import hmi.network.mib.Syntax.Format;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.ocf.OCFConfig;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.sql_lite.NavigableResultSetImpl.EntryImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

@GwtIncompatible
class SQLSyncSnmp4jDataProvider extends SQLDataProviderAdapter {

  /**
   * Tables read by queries since the last commit, each with the column names that were requested.
   * Filled only while write-on-commit logging is enabled and cleared by commit().
   */
  private final List<LogTableData> logTableList = new ArrayList<>();
  private static final String OID_USM_NO_AUTH_PROTOCOL = "1.3.6.1.6.3.10.1.1.1";
  private static final String OID_USM_HMACMD5_AUTHPROTOCOL = "1.3.6.1.6.3.10.1.1.2";
  private static final String OID_USM_HMACSHA_AUTHPROTOCOL = "1.3.6.1.6.3.10.1.1.3";
  private static final String OID_USM_NO_PRIVPROTOCOL = "1.3.6.1.6.3.10.1.2.1";
  private static final String OID_DES_PRIVPROTOCOL = "1.3.6.1.6.3.10.1.2.2";
  private static final String OID_USM_AES_CFB128_PROTOCOL = "1.3.6.1.6.3.10.1.2.4";

  /**
   * SNMPv3 context name. It stays empty for v1 and v2c and is also used in the default log file
   * name.
   */
  private String contextName = "";
  private Snmp snmp4j;
  private TableUtils tableUtils;
  /**
   * Set by exactly one of initV1, initV2c or initV3. Every request in this class is sent to it.
   */
  private Target<UdpAddress> target;
  /**
   * Zero until setQueryTimeout is called. It is passed only to the table walk in requestData.
   */
  private int queryTimeoutSeconds;

  static {
    // Runs once per class load. The protocol set and the USM instance are process-wide singletons,
    // so every provider shares them, and each v3 user added in initV3 goes into the same USM.
    SecurityProtocols.getInstance().addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
    SecurityModels.getInstance().addSecurityModel(new USM());
  }

  /**
   * Pairs a MibTable gathered during a query with the plain names of its requested columns.
   * commit() merges these into one config file.
   */
  private static class LogTableData {

    MibTable table;
    Set<String> attributeList = new HashSet<>();

    private LogTableData(MibTable t, Set<NSIdentifier> attributeList) {
      super();
      this.table = t;
      for (NSIdentifier ns : attributeList) {
        this.attributeList.add(ns.getName());
      }
    }
  }

  /**
   * Index element that keeps the resolved ObjectType, so callers can reach the column's Syntax
   * when encoding or decoding index sub-identifiers.
   */
  private static class IndexAttribute extends ObjectType.IndexElement {

    private final ObjectType attr;

    public IndexAttribute(ObjectType attr, boolean implied) {
      super(attr.getName(), implied);
      this.attr = attr;
    }

    public ObjectType getAttribute() {
      return attr;
    }

  }

  /**
   * snmpVersion must be "1", "2c" or "3"; any other value raises SQLException. listen() is called
   * only after the target and TableUtils exist. On any failure the Snmp session is closed so its
   * UDP socket is released, and the exception is rethrown (IOException wrapped in SQLException).
   */
  SQLSyncSnmp4jDataProvider(String host, int port, Map<String, Object> propInfo, XmlDocHelper xmlDocHelper) throws SQLException {
    super(xmlDocHelper, propInfo);
    try {
      snmp4j = new Snmp(new DefaultUdpTransportMapping());
      String version = propInfo.get("snmpVersion").toString();
      switch (version) {
        case "1":
          initV1(propInfo, host, port);
          break;
        case "2c":
          initV2c(propInfo, host, port);
          break;
        case "3":
          initV3(propInfo, host, port);
          break;
        default:
          throw new SQLException("Unsupported SNMP Version: " + version);
      }
      snmp4j.listen();
    } catch (SQLException | RuntimeException ex) {
      closeAfterFailedInit();
      throw ex;
    } catch (IOException ex) {
      closeAfterFailedInit();
      throw new SQLException(ex);
    }
  }

  /**
   * Close errors are ignored so that the original initialisation exception is the one the caller
   * sees.
   */
  private void closeAfterFailedInit() {
    if (snmp4j != null) {
      try {
        snmp4j.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  @GwtIncompatible
  public void commit() throws SQLException {
    if (isLogWriteOnCommitEnabled()) {
      try {
        File tempfile;
        Object logFileName = propInfo.get("dataOnCommitFilename");
        if (logFileName != null) {
          tempfile = new File(logFileName.toString());
        } else {
          tempfile = File.createTempFile(((InetSocketAddress) target.getAddress().getSocketAddress()).getHostName()
              + (contextName.isEmpty() ? "" : "contentName=" + contextName)
              + "-", ".cfg");
        }
        if (tempfile != null) {
          List<MibTable> reducedTableList = new ArrayList<>();
          Set<String> allAttributes = new HashSet<>();
          for (LogTableData logData : logTableList) {
            reducedTableList.add(logData.table);
            allAttributes.addAll(logData.attributeList);
          }
          OCFConfig ocfConfig = new OCFConfig(reducedTableList);
          MIBConfigWriter writer = new MIBConfigWriter(xmlHelper, ocfConfig, allAttributes);
          try (FileOutputStream fos = new FileOutputStream(tempfile)) {
            writer.write(fos);
          }
        }
      } catch (Exception e) {
        throw new SQLException("Error on write log file", e);
      } finally {
        logTableList.clear();
      }
    }

  }

  /**
   * The USM user is registered under the user name, which is also the security name of the target.
   * Missing passwords and protocol names default to "". The TableUtils factory builds GETBULK PDUs
   * carrying the context name, so table walks read from that context.
   */
  private void initV3(Map<String, Object> propInfo, String host, int port) throws SQLException {
    String userName = propInfo.get("snmpUserName").toString();
    String securityName;
    String targetSecurityName = securityName = userName;
    String authenticationPassword = propInfo.getOrDefault("authenticationPassword", "").toString();
    String privacyPassword = propInfo.getOrDefault("privacyPassword", "").toString();
    String authentication = propInfo.getOrDefault("authentication", "").toString();
    String privacy = propInfo.getOrDefault("privacy", "").toString();
    contextName = propInfo.getOrDefault("snmpContextName", "").toString();

    MPv3 mPv3 = new MPv3();
    snmp4j.getMessageDispatcher().addMessageProcessingModel(mPv3);

    target = new UserTarget();
    target.setSecurityLevel(getSecurityLevel(authentication, privacy));
    target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
    ((UserTarget) target).setSecurityName(new OctetString(targetSecurityName));
    target.setAddress(new UdpAddress(host + "/" + port));
    target.setVersion(SnmpConstants.version3);
    setDefaultRetriesAndTimeout();
    USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
    usm.addUser(new OctetString(userName),
                new UsmUser(new OctetString(securityName), // OctetString securityName
                            convert2AuthProtocol(authentication), // OID authProtocol
                            convert2ValidPassword(authenticationPassword), // OctetString authPassphrase
                            convert2PrivacyProtocol(privacy), // OID privProtocol
                            convert2ValidPassword(privacyPassword) // OctetString privPassphrase
                )
    );
    DefaultPDUFactory defaultPDUFactory = new DefaultPDUFactory(PDU.GETBULK, new OctetString(), new OctetString());
    defaultPDUFactory.setContextName(new OctetString(contextName));
    tableUtils = new TableUtils(snmp4j, defaultPDUFactory);

  }

  /**
   * Authentication decides first: "none" or "" gives NOAUTH_NOPRIV whatever privacy says. For
   * example, authentication "SHA" with privacy "" gives AUTH_NOPRIV, and "SHA" with "DES" gives
   * AUTH_PRIV.
   */
  private int getSecurityLevel(String authentication, String privacy) {
    int secLevel;
    if (authentication.equals("none") || authentication.equals("")) {
      secLevel = SecurityLevel.NOAUTH_NOPRIV;
    } else if (privacy.equals("none") || privacy.equals("")) {
      secLevel = SecurityLevel.AUTH_NOPRIV;
    } else {
      secLevel = SecurityLevel.AUTH_PRIV;
    }
    return secLevel;
  }

  /**
   * An empty password becomes null, so UsmUser gets no passphrase. Shorter passwords are repeated
   * whole until they reach at least 8 characters: "abc" becomes "abcabcabc" (9 characters), and
   * "abcdefgh" is kept as is.
   */
  private static OctetString convert2ValidPassword(String password) {
    if (password.isEmpty()) {
      return null;
    }
    StringBuilder validPassword = new StringBuilder(password);
    while (validPassword.length() < 8) {
      validPassword.append(password);
    }
    return new OctetString(validPassword.toString());
  }

  /**
   * Accepted names are "DES", "AES128", "none" and "". Any other name fails the whole v3 setup
   * with SQLException.
   */
  private static OID convert2PrivacyProtocol(String privacy) throws SQLException {
    switch (privacy) {
      case "DES":
        return new OID(OID_DES_PRIVPROTOCOL);
      case "AES128":
        return new OID(OID_USM_AES_CFB128_PROTOCOL);
      case "none":
      case "":
        return new OID(OID_USM_NO_PRIVPROTOCOL);
      default:
        throw new SQLException("Unsupported privacy protocol: " + privacy);
    }
  }

  /**
   * Accepted names are "MD5", "SHA", "none" and "". Any other name fails the v3 setup with
   * SQLException.
   */
  private static OID convert2AuthProtocol(String authentication) throws SQLException {
    switch (authentication) {
      case "MD5":
        return new OID(OID_USM_HMACMD5_AUTHPROTOCOL);
      case "SHA":
        return new OID(OID_USM_HMACSHA_AUTHPROTOCOL);
      case "none":
      case "":
        return new OID(OID_USM_NO_AUTH_PROTOCOL);
      default:
        throw new SQLException("Unsupported authentication protocol: " + authentication);
    }
  }

  /**
   * snmpCommunity is required: a missing key throws NullPointerException from toString().
   */
  private void initV2c(Map<String, Object> propInfo, String host, int port) throws SQLException {
    MPv2c mPv2c = new MPv2c();
    snmp4j.getMessageDispatcher().addMessageProcessingModel(mPv2c);
    target = new CommunityTarget();
    target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
    target.setSecurityModel(SecurityModel.SECURITY_MODEL_SNMPv2c);
    ((CommunityTarget) target).setCommunity(new OctetString(propInfo.get("snmpCommunity").toString()));
    target.setAddress(new UdpAddress(host + "/" + port));
    target.setVersion(SnmpConstants.version2c);
    setDefaultRetriesAndTimeout();
    tableUtils = new TableUtils(snmp4j, new DefaultPDUFactory());
  }

  /**
   * Two retries with a 10000 ms timeout per attempt, shared by all three SNMP versions.
   */
  private void setDefaultRetriesAndTimeout() {
    target.setRetries(2);
    target.setTimeout(10000);
  }

  /**
   * Same as initV2c, but with the v1 message processing model and security model.
   */
  private void initV1(Map<String, Object> propInfo, String host, int port) throws SQLException {
    MPv1 mPv1 = new MPv1();
    snmp4j.getMessageDispatcher().addMessageProcessingModel(mPv1);
    target = new CommunityTarget();
    target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
    target.setSecurityModel(SecurityModel.SECURITY_MODEL_SNMPv1);
    ((CommunityTarget) target).setCommunity(new OctetString(propInfo.get("snmpCommunity").toString()));
    target.setAddress(new UdpAddress(host + "/" + port));
    target.setVersion(SnmpConstants.version1);
    setDefaultRetriesAndTimeout();
    tableUtils = new TableUtils(snmp4j, new DefaultPDUFactory());
  }

  @Override
  public void close() throws Exception {
    super.close();
    // Closes the UDP transport after the superclass has released its own resources.
    snmp4j.close();

  }

  @Override
  public boolean supportsSyncAccess() {
    return true;
  }

  @Override
  public void setQueryTimeout(int seconds) {
    queryTimeoutSeconds = seconds;
  }

  @Override
  public List<Integer> executeSync(List<DMLStmt> dmlStatementList) throws SQLException {
    List<Integer> result = new ArrayList<>();
    for (DMLStmt dmlStmt : dmlStatementList) {
      if (dmlStmt instanceof InsertIntoStmt) {
        result.add(executeInsertInto((InsertIntoStmt) dmlStmt));
      } else if (dmlStmt instanceof DeleteFromStmt) {
        result.add(executeDelete((DeleteFromStmt) dmlStmt));
      } else if (dmlStmt instanceof UpdateStmt) {
        result.add(executeUpdate((UpdateStmt) dmlStmt));
      } else {
        throw new SQLFeatureNotSupportedException("Unsupported DML Statement");
      }
    }
    return result;
  }

  /**
   * Index columns are left out of the varbinds because their values are carried by the row index
   * OID, not by column values. createRow sends the remaining columns together with the RowStatus
   * column. A missing response or any non-zero error status raises SQLException. Otherwise 1 is
   * returned.
   */
  private int executeInsertInto(InsertIntoStmt insertStmt) throws SQLException {
    // Only the first value row of the statement is inserted.
    HashMap<String, AbstractStmt.Value> valueMap = insertStmt.getValueList().get(0);
    List<VariableBinding> snmp4jValueList = new ArrayList<>();
    ObjectType parentAttribute = getObjectType(insertStmt.getTableName());
    for (AbstractStmt.Value value : valueMap.values()) {
      ObjectType childAttribute = getObjectType(new NSIdentifier(value.getName()));
      if (!parentAttribute.isPartOfIndex(childAttribute.getName())) {
        snmp4jValueList.add(new VariableBinding(convert2Snmp4jOID(childAttribute.getObjectId()), convert2Variable(value.getValue(), childAttribute.getSyntax())));
      }
    }
    OID rowIndex = convert2Snmp4jOID(getIndex(parentAttribute, valueMap));
    ResponseEvent responseEvent = tableUtils.createRow(target,
                         convert2Snmp4jOID(parentAttribute.getRowStatusAttribute().getObjectId()),
                         rowIndex,
                         snmp4jValueList.toArray(VariableBinding[]::new));
    if (responseEvent == null || responseEvent.getResponse() == null) {
      throw new SQLException("Message timed out or received an unexpected message");
    } else if (responseEvent.getResponse().getErrorStatus() != 0) {
      throw new SQLException(responseEvent.getResponse().getErrorStatusText());
    }

    return 1;
  }

  /**
   * Builds the row instance OID from the INSERT values of each index column, in MIB INDEX order. A
   * table without index elements gets Oid.ZERO_OID. Each index column must have a value in
   * valueMap, otherwise get(name) returns null and the call fails.
   */
  private Oid getIndex(ObjectType parent, HashMap<String, AbstractStmt.Value> valueMap) throws SQLException {
    IndexAttribute[] indexAttributes = new IndexAttribute[0];
    List<IndexElement> indexList = getIndexList(parent);
    if (indexList != null) {
      indexAttributes = buildIndexArray(indexList, getIndexNamespace(parent));
    }
    OidBuffer index = new OidBuffer();
    if (indexAttributes.length == 0) {
      index.add(Oid.ZERO_OID);
    } else {
      for (IndexAttribute indexElement : indexAttributes) {
        String name = indexElement.getName();
        Syntax syntax = indexElement.getAttribute().getSyntax();
        boolean implied = indexElement.isImplied();
        // Fixed-size octet strings and IP addresses are encoded with no length prefix. Example:
        // "ab" with a variable size encodes as 2.97.98, while with implied=true it encodes as
        // 97.98.
        if (syntax.isEncodedAsOctetString() && syntax.getSize(true).hasFixedSize() || syntax.isEncodedAsIpAddress()) {
          implied = true;
        }
        index.add(convert2Oid(convert2Variable(valueMap.get(name).getValue(), syntax).toSubIndex(implied)));
      }
    }
    return index.getOid();
  }

  /**
   * Same encoding as the overload above, but the index values come from an already fetched
   * MibTableEntry. It is used by executeDelete to address a row for destroyRow.
   */
  private Oid getIndex(ObjectType parent, MibTableEntry valueMap) throws SQLException {
    IndexAttribute[] indexAttributes = new IndexAttribute[0];
    List<IndexElement> indexList = getIndexList(parent);
    if (indexList != null) {
      indexAttributes = buildIndexArray(indexList, getIndexNamespace(parent));
    }
    OidBuffer index = new OidBuffer();
    if (indexAttributes.length == 0) {
      index.add(Oid.ZERO_OID);
    } else {
      for (IndexAttribute indexElement : indexAttributes) {
        String name = indexElement.getName();
        Syntax syntax = indexElement.getAttribute().getSyntax();
        boolean implied = indexElement.isImplied();
        if (syntax.isEncodedAsOctetString() && syntax.getSize(true).hasFixedSize() || syntax.isEncodedAsIpAddress()) {
          implied = true;
        }
        index.add(convert2Oid(convert2Variable(valueMap.getValue(name)).toSubIndex(implied)));
      }
    }
    return index.getOid();
  }

  @Override
  public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
    List<NavigableResultSet> result = new ArrayList<>();
    Map<Key, RequestData> requestMap = new TreeMap<>();
    for (SelectStmt selectStmt : selectList) {
      createSingleQueryRequest(selectStmt, requestMap);

    }
    if (isMopsRequest(requestMap)) {
      for (Entry<Key, RequestData> entry : requestMap.entrySet()) {
        List<Attribute> colAttributeList = new ArrayList<>();
        List<Oid> oidList = new ArrayList<>();
        IndexAttribute[] indexAttributes = new IndexAttribute[0];
        // The key is assumed to be a NamedKey. Index elements are only resolved when the table
        // attribute is an ObjectType.
        MibAttribute parentAttribute = getMibAttribute(((NamedKey) entry.getKey()).getNameNS());
        if (parentAttribute instanceof ObjectType) {
          ObjectType otTableAttribute = (ObjectType) parentAttribute;
          List<IndexElement> indexList = getIndexList(otTableAttribute);
          if (indexList != null) {
            indexAttributes = buildIndexArray(indexList, getIndexNamespace(otTableAttribute));
          }
        }
        for (NSIdentifier ns : entry.getValue().attributeList) {
          MibAttribute mibAttribute = metaData.getMib().getMibAttribute(ns.getName());
          if (mibAttribute == null) {
            throw new SQLFeatureNotSupportedException("MibAttribute cannot be resolved: " + ns);
          }
          // Index columns are not requested as columns, because applyIndex2Entry rebuilds their
          // values from each row's instance. They still count as result columns.
          if (!isIndex(indexAttributes, mibAttribute.getName())) {
            oidList.add(mibAttribute.getObjectId());
          }
          colAttributeList.add(Attribute.createWithName(mibAttribute.getName()));
        }
        // OIDs are sorted so the column order passed to the table walk follows MIB order.
        Collections.sort(oidList);
        List<OID> snmp4jOidList = convert2OIDList(oidList);
        // When only index columns were asked for, the walk still needs one column to find the
        // rows. The first accessible leaf of the table serves for that.
        if (snmp4jOidList.isEmpty()) {
          snmp4jOidList.add(convert2Snmp4jOID(findFirstAccessibleChild(parentAttribute).getObjectId()));
        }
        requestData(snmp4jOidList, entry, colAttributeList, requestMap, indexAttributes);
      }
      for (SelectStmt selectStmt : selectList) {

        result.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
      }
    } else if (requestMap.isEmpty()) {
      result.add(processLocalRequest(requestMap, selectList));
    }
    return result;
  }

  private void requestData(List<OID> snmp4jOidList,
                           Map.Entry<Key, RequestData> entry,
                           List<Attribute> colAttributeList,
                           Map<Key, RequestData> requestMap,
                           IndexAttribute[] indexAttributes) throws IllegalArgumentException, SQLException, OidException {
    // getTable returns one TableEvent per row. Any event in error aborts the whole query with
    // SQLTimeoutException. queryTimeoutSeconds is passed along with null lower and upper bounds,
    // so the whole table is read.
    List<TableEvent> tableEventList = tableUtils.getTable(target, snmp4jOidList.toArray(OID[]::new), null, null, queryTimeoutSeconds);
    entry.getValue().resultSet = new NavigableResultSetImpl(colAttributeList);
    MibTable loggingTable = createLoggingTable(requestMap, entry.getKey());
    for (TableEvent e : tableEventList) {
      EntryImpl resultEntry = entry.getValue().resultSet.buildEntry();

      Oid instance = null;
      if (e.isError()) {
        throw new SQLTimeoutException(e.getErrorMessage());
      }
      for (VariableBinding vb : e.getColumns()) {
        // Columns missing from a sparse row come back as null bindings and are skipped.
        if (vb != null) {
          Oid oid = new Oid(vb.getOid().toString());
          ObjectType ot = (ObjectType) metaData.getMib().getMibAttribute(oid, false);
          if (resultEntry.containsKey(ot.getName())) {
            resultEntry.setValue(ot.getName(), SQLUtils.convert2StandardSQLType(convert2Asn1Type(vb.getVariable()), ot.getSyntax()));
          }
          if (instance == null) {
            // The instance is what follows the column OID. For example, a column OID with 10 arcs
            // and a binding OID of 11 arcs ending in 5 gives instance "5". Only the first non-null
            // column is used, because all columns of one row share the same instance.
            instance = oid.subOid(ot.getObjectId().getSize());
          }
        }
      }
      if (indexAttributes.length > 0) {
        applyIndex2Entry(indexAttributes, instance, resultEntry);
      }
      entry.getValue().resultSet.add(resultEntry);
      addEntry2LoggingTable(loggingTable, instance, e, resultEntry);
    }
    // The request data's attributeList is recorded so commit() knows which columns to write.
    if (isLogWriteOnCommitEnabled()) {
      this.logTableList.add(new LogTableData(loggingTable, requestMap.get(entry.getKey()).attributeList));
    }
  }

  /**
   * Mirrors one fetched row into the logging table, keeping only columns that the result entry
   * holds. Conversion and add failures are swallowed, so logging can never fail the query.
   */
  private void addEntry2LoggingTable(MibTable table, Oid instance, TableEvent tableEvent, EntryImpl entry) {
    MibTableEntry newEntry = table.createEntry(instance);
    for (VariableBinding vb : tableEvent.getColumns()) {
      if (vb != null) {
        Oid oid = new Oid(vb.getOid().toString());
        ObjectType ot = (ObjectType) metaData.getMib().getMibAttribute(oid, false);
        if (entry.containsKey(ot.getName())) {
          try {
            newEntry.setValue(ot.getName(), convert2Asn1Type(vb.getVariable()));
          } catch (Exception e) {
          }
        }
      }
    }
    try {
      table.addEntry(newEntry);
    } catch (Exception e) {

    }
  }

  /**
   * For an entry attribute the table is built with no explicit column names. Otherwise the
   * requested attribute names become its columns.
   */
  private MibTable createLoggingTable(Map<Key, RequestData> requestMap, Key key) throws IllegalArgumentException {
    NSIdentifier nameNS = ((NamedKey) key).getNameNS();
    ObjectName name = convert2ObjectName(nameNS);
    List<String> colNames = new ArrayList<>();
    for (NSIdentifier ns : requestMap.get(key).attributeList) {
      colNames.add(ns.getName());
    }
    MibTable table;
    if (getMibAttribute(nameNS).isEntry()) {
      table = new MibTable(metaData.getMib(), name, new String[0]);
    } else {
      table = createTable(nameNS, colNames);
    }
    return table;
  }

  private MibAttribute getMibAttribute(NSIdentifier fullyQualifiedTableName) {
    return metaData.getMib().getMibAttribute(convert2ObjectName(fullyQualifiedTableName));
  }

  /**
   * Maps snmp4j values to the project's ASN.1 types. Counter64 goes through its decimal text
   * instead of toLong. Any type not listed, including null, raises
   * SQLFeatureNotSupportedException. An IP address whose bytes InetAddress rejects becomes
   * SQLException.
   */
  private ASN1Class convert2Asn1Type(Variable variable) throws SQLException {
    if (variable instanceof TimeTicks) {
      return hmi.network.base.asn1.TimeTicks.valueOf(variable.toLong());
    }
    if (variable instanceof Gauge32) {
      return Gauge.valueOf(variable.toLong());
    }
    if (variable instanceof Counter32) {
      return Counter.valueOf(variable.toLong());
    }
    if (variable instanceof Counter64) {
      return hmi.network.base.asn1.Counter64.valueOf(variable.toString());
    }
    if (variable instanceof Integer32) {
      return hmi.network.base.asn1.Integer32.valueOf(variable.toLong());
    }
    if (variable instanceof OID) {
      return new Oid(variable.toString());
    }
    if (variable instanceof OctetString) {
      return new hmi.network.base.asn1.OctetString(((OctetString) variable).toByteArray());
    }
    if (variable instanceof IpAddress) {
      try {
        return hmi.network.base.asn1.IpAddress.getByAddress(((IpAddress) variable).toByteArray());
      } catch (UnknownHostException ex) {
        throw new SQLException(ex);
      }
    }
    if (variable instanceof Null) {
      return ASN1Null.INSTANCE;
    }
    throw new SQLFeatureNotSupportedException(variable == null ? "" : variable.toString());
  }

  /**
   * The reverse mapping, used for SET and index encoding. ASN1Null and any unlisted type,
   * including null, raise SQLFeatureNotSupportedException.
   */
  private Variable convert2Variable(ASN1Class asn1Class) throws SQLException {
    if (asn1Class instanceof hmi.network.base.asn1.TimeTicks) {
      return new TimeTicks(((hmi.network.base.asn1.TimeTicks) asn1Class).longValue());
    }
    if (asn1Class instanceof Gauge) {
      return new Gauge32(((Gauge) asn1Class).longValue());
    }
    if (asn1Class instanceof Counter) {
      return new Counter32(((Counter) asn1Class).longValue());
    }
    if (asn1Class instanceof hmi.network.base.asn1.Counter64) {
      return new Counter64(((hmi.network.base.asn1.Counter64) asn1Class).longValue());
    }
    if (asn1Class instanceof hmi.network.base.asn1.Integer32) {
      return new Integer32(((hmi.network.base.asn1.Integer32) asn1Class).getValue());
    }
    if (asn1Class instanceof Oid) {
      return convert2Snmp4jOID((Oid) asn1Class);
    }
    if (asn1Class instanceof hmi.network.base.asn1.OctetString) {
      return new OctetString(((hmi.network.base.asn1.OctetString) asn1Class).getBytes());
    }
    if (asn1Class instanceof hmi.network.base.asn1.IpAddress) {
      return new IpAddress(((hmi.network.base.asn1.IpAddress) asn1Class).asInetAddress());
    }
    throw new SQLFeatureNotSupportedException(asn1Class == null ? "" : asn1Class.toString());
  }

  /**
   * Converts a SQL value to an snmp4j value for the column syntax. byte[] becomes OctetString. For
   * a String the syntax decides: an OID syntax parses dotted text, a display-hint syntax parses
   * through its hint and enum format, and anything else is sent as UTF-8 bytes. Integer becomes
   * Integer32. Any other Java type (Long, null, …) raises SQLFeatureNotSupportedException.
   */
  private Variable convert2Variable(Object sqlValue, Syntax syntax) throws SQLException {
    Variable variable;
    if (sqlValue instanceof byte[]) {
      variable = new OctetString((byte[]) sqlValue);
    } else if (sqlValue instanceof String) {
      if (syntax.isEncodedAsObjectIdentifier()) {
        variable = new OID((String) sqlValue);
      } else if (syntax.supportsDisplayHintInputFormat()) {
        try {
          variable = convert2Variable(syntax.convertString2ASN1Object(sqlValue.toString(), Format.displayHintAndEnumFormat, Converter.NoneConverter));
        } catch (NotConvertableException ex) {
          throw new SQLException(ex);
        }
      } else {
        variable = new OctetString(((String) sqlValue).getBytes(StandardCharsets.UTF_8));
      }
    } else if (sqlValue instanceof Integer) {
      variable = new Integer32((Integer) sqlValue);
    } else {
      throw new SQLFeatureNotSupportedException(sqlValue == null ? "" : sqlValue.toString());
    }
    return variable;
  }

  /**
   * An AUGMENTS table has no index of its own, so the index list is taken from the table it
   * augments, resolved in the same namespace.
   */
  private List<IndexElement> getIndexList(ObjectType tableAttribute) {
    ObjectType basisTable = tableAttribute;
    String augmented = tableAttribute.getAugments();
    if (augmented != null && !augmented.isEmpty()) {
      basisTable = getObjectType(tableAttribute.getNamespace(), augmented);
    }
    return basisTable.getIndexElementList();
  }

  /**
   * Builds the array in the list's order, which must stay the MIB INDEX order because
   * applyIndex2Entry cuts values from the instance OID in that order. An index name that does not
   * resolve in the namespace raises SQLFeatureNotSupportedException.
   */
  private IndexAttribute[] buildIndexArray(List<IndexElement> indexElementList,
                                           String indexNamespace) throws SQLException {
    IndexAttribute[] indexAttributes = new IndexAttribute[indexElementList.size()];
    for (int i = 0; i < indexElementList.size(); i++) {
      IndexElement indexElement = indexElementList.get(i);
      ObjectType attr = getObjectType(indexNamespace, indexElement.getName());
      if (attr == null) {
        throw new SQLFeatureNotSupportedException("No ObjectType found for Attribute <" + indexElement.getName() + ">in namespace: <" + indexNamespace + "> ");
      }
      indexAttributes[i] = new IndexAttribute(attr, indexElement.isImplied());
    }
    return indexAttributes;
  }

  /**
   * Index columns are looked up in the augmented table's namespace when the table augments another
   * one.
   */
  private String getIndexNamespace(ObjectType tableAttribute) {
    String namespace = tableAttribute.getNamespace();
    String augmented = tableAttribute.getAugments();
    if (augmented != null && !augmented.isEmpty()) {
      namespace = getObjectType(tableAttribute.getNamespace(), augmented).getNamespace();
    }
    return namespace;
  }

  private void applyIndex2Entry(IndexAttribute[] indexAttributes, Oid instance, EntryImpl entry) throws SQLException {
    OidBuffer oid = new OidBuffer(instance);
    for (IndexAttribute indexAttribute : indexAttributes) {
      ASN1Class value = cutASN1ClassFromIndex(indexAttribute, oid);
      if (entry.containsKey(indexAttribute.getName())) {
        entry.setValue(indexAttribute.getName(), SQLUtils.convert2StandardSQLType(value, indexAttribute.getAttribute().getSyntax()));
      }
    }
  }

  /**
   * A fixed-size octet string takes exactly its maximum size in arcs with no length prefix. Other
   * octet strings and OIDs read a length prefix unless implied. Syntaxes not listed raise
   * SQLFeatureNotSupportedException.
   */
  private ASN1Class cutASN1ClassFromIndex(IndexAttribute indexAttribute, OidBuffer oid) throws RuntimeException, SQLFeatureNotSupportedException {
    ASN1Class value;
    Syntax syntax = indexAttribute.getAttribute().getSyntax();
    if (syntax.isEncodedAsInteger()) {
      value = oid.cutInteger();
    } else if (syntax.isEncodedAsGauge()) {
      value = oid.cutGauge();
    } else if (syntax.isEncodedAsOctetString()) {
      Ranges range = syntax.getSize(true);
      if (range != null && range.hasFixedSize()) {
        value = oid.cutOctetString(range.getMax().intValue());
      } else {
        value = oid.cutOctetString(indexAttribute.isImplied());
      }
    } else if (syntax.isEncodedAsObjectIdentifier()) {
      value = oid.cutObjectIdentifier(indexAttribute.isImplied());
    } else if (syntax.isEncodedAsIpAddress()) {
      value = oid.cutIpAddress();
    } else if (syntax.isEncodedAsTimeTicks()) {
      value = oid.cutTimeTicks();
    } else {
      throw new SQLFeatureNotSupportedException();
    }
    return value;
  }

  /**
   * Same decoding as above, but into a MibTableEntry, and only for index columns that the table
   * actually has.
   */
  private void applyIndex2Entry(IndexAttribute[] indexAttributes, Oid instance, MibTableEntry entry) throws SQLException {
    OidBuffer oid = new OidBuffer(instance);
    for (IndexAttribute indexAttribute : indexAttributes) {
      ASN1Class value = cutASN1ClassFromIndex(indexAttribute, oid);
      if (hasAttribute(entry.getMibTable(), indexAttribute.getName())) {
        entry.setValue(indexAttribute.getName(), value);
      }
    }
  }

  private boolean isIndex(IndexAttribute[] indexAttributes, String name) {
    for (IndexAttribute indexAttribute : indexAttributes) {
      if (indexAttribute.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks the first leaf ObjectType in getSortedList order that can be read, which excludes
   * NOT_ACCESSIBLE and ACCESSIBLE_FOR_NOTIFY. If none is found the table cannot be walked, so
   * SQLException is raised.
   */
  private MibAttribute findFirstAccessibleChild(MibAttribute parent) throws SQLException {
    for (MibAttribute child : parent.getSortedList()) {
      if (child.getChildList().isEmpty()
          && child instanceof ObjectType
          && child.getAccess() != Access.NOT_ACCESSIBLE
          && child.getAccess() != Access.ACCESSIBLE_FOR_NOTIFY) {
        return child;
      }
    }
    throw new SQLException("Table does not contain an accessible child: " + parent.getName());
  }

  /**
   * Reads the index columns, the RowStatus column and every column used in WHERE (each added once)
   * into a MibTable. It then sends destroyRow through RowStatus for each row that matches WHERE.
   * The count is raised before the request is sent, so it is the number of matching rows. A
   * missing response stops at that row, and rows destroyed earlier stay destroyed.
   */
  private Integer executeDelete(DeleteFromStmt deleteStmt) throws SQLException {
    ObjectType parentAttribute = getObjectType(deleteStmt.getTableName());
    ObjectType rowStatusAttribute = parentAttribute.getRowStatusAttribute();
    List<String> attributeList = new ArrayList<>(parentAttribute.getIndexList());
    List<Attribute> colAttributeList = new ArrayList<>();
    List<Oid> oidList = new ArrayList<>();
    for (String s : parentAttribute.getIndexList()) {
      oidList.add(getMibAttribute(new NSIdentifier(s)).getObjectId());
    }
    attributeList.add(rowStatusAttribute.getName());
    oidList.add(rowStatusAttribute.getObjectId());
    for (ColumnName requiredRPNVar : SQLUtils.getVariables(deleteStmt.getWhere())) {
      if (!attributeList.contains(requiredRPNVar.getColumnName())) {
        attributeList.add(requiredRPNVar.getColumnName());
        oidList.add(getMibAttribute(new NSIdentifier(requiredRPNVar.getColumnName())).getObjectId());
      }
    }
    for (String s : attributeList) {
      colAttributeList.add(Attribute.createWithName(s));
    }
    IndexAttribute[] indexAttributes = getIndexAttributes(parentAttribute);
    List<OID> snmp4jOidList = convert2OIDList(oidList);
    NavigableResultSetImpl resultSet = new NavigableResultSetImpl(colAttributeList);
    MibTable table = createTable(deleteStmt.getTableName(), attributeList);
    refreshTable(snmp4jOidList, resultSet, table, indexAttributes);
    Integer updateCount = 0;
    for (MibTableEntry entry : table.getEntryList()) {
      if (new Expression(entry).evaluateSearchCondition(deleteStmt.getWhere())) {
        updateCount++;
        ResponseEvent responseEvent = tableUtils.destroyRow(target, convert2Snmp4jOID(rowStatusAttribute.getObjectId()), convert2Snmp4jOID(getIndex(parentAttribute, entry)));
        if (responseEvent == null || responseEvent.getResponse() == null) {
          throw new SQLException("Message timed out or received an unexpected message");
        }
        // Among the error statuses, only inconsistentValue is turned into an exception here.
        if (responseEvent.getResponse().getErrorStatus() == PDU.inconsistentValue) {
          throw new SQLException(NonTrapPDU.ERRORTEXT[PDU.inconsistentValue]);
        }
      }
    }
    return updateCount;
  }

  private List<OID> convert2OIDList(List<Oid> oidList) {
    List<OID> snmp4jOidList = new ArrayList<>();
    oidList.stream().forEach((oid) -> {
      snmp4jOidList.add(convert2Snmp4jOID(oid));
    });
    return snmp4jOidList;
  }

  /**
   * A null parent or a missing index list gives an empty array. Callers use the array length to
   * decide whether index decoding is needed.
   */
  private IndexAttribute[] getIndexAttributes(ObjectType parent) throws SQLException {
    IndexAttribute[] indexAttributes = new IndexAttribute[0];
    if (parent != null) {
      List<IndexElement> indexList = getIndexList(parent);
      if (indexList != null) {
        indexAttributes = buildIndexArray(indexList, getIndexNamespace(parent));
      }
    }
    return indexAttributes;
  }

  /**
   * Walks the table like requestData, but also fills the MibTable that WHERE is evaluated against.
   * The table entry is created from the first non-null column of each row. If a row has no
   * non-null column, orElseThrow raises NoSuchElementException. No query timeout is passed to this
   * walk.
   */
  private void refreshTable(List<OID> oidList,
                            NavigableResultSetImpl resultSet,
                            MibTable table,
                            IndexAttribute[] indexAttributes) throws IllegalArgumentException, SQLException, OidException {
    List<TableEvent> tableEventList = tableUtils.getTable(target, oidList.toArray(OID[]::new), null, null);

    for (TableEvent e : tableEventList) {
      EntryImpl entry = resultSet.buildEntry();
      Optional<MibTableEntry> mibTableEntry = Optional.empty();

      Oid instance = null;
      if (e.isError()) {
        throw new SQLTimeoutException(e.getErrorMessage());
      }
      for (VariableBinding vb : e.getColumns()) {
        if (vb != null) {
          Oid oid = new Oid(vb.getOid().toString());
          ObjectType ot = (ObjectType) metaData.getMib().getMibAttribute(oid, false);
          if (instance == null) {
            instance = oid.subOid(ot.getObjectId().getSize());
            mibTableEntry = Optional.of(table.createEntry(instance));
          }
          ASN1Class asn1Type = convert2Asn1Type(vb.getVariable());
          if (entry.containsKey(ot.getName())) {
            entry.setValue(ot.getName(), SQLUtils.convert2StandardSQLType(asn1Type, ot.getSyntax()));
          }
          if (hasAttribute(table, ot.getName())) {
            mibTableEntry.orElseThrow().setValue(ot.getName(), asn1Type);
          }
        }
      }
      if (indexAttributes.length > 0) {
        applyIndex2Entry(indexAttributes, instance, entry);
        applyIndex2Entry(indexAttributes, instance, mibTableEntry.orElseThrow());
      }
      resultSet.add(entry);
      table.addEntry(mibTableEntry.orElseThrow());
    }
  }

  /**
   * Reads scalars with one GET. ".0" is appended to each OID to address the scalar instance. A
   * missing response raises SQLException.
   */
  private void refreshScalar(List<OID> oidList, NavigableResultSetImpl resultSet, MibTable table) throws SQLException {
    try {
      PDU pdu = new DefaultPDUFactory(PDU.GET).createPDU(target);
      for (OID oid : oidList) {
        pdu.add(new VariableBinding(oid.append(0)));
      }

      ResponseEvent<UdpAddress> event = snmp4j.send(pdu, target);
      // a timeout is reported as an event without response
      if (event == null || event.getResponse() == null) {
        throw new SQLException("Message timed out or received an unexpected message");
      } else {
        PDU responsePDU = event.getResponse();
        EntryImpl entry = resultSet.buildEntry();
        Optional<MibTableEntry> mibTableEntry = Optional.empty();

        Oid instance = null;
        for (VariableBinding vb : responsePDU.getVariableBindings()) {
          if (vb != null) {
            Oid oid = new Oid(vb.getOid().toString());
            ObjectType ot = (ObjectType) metaData.getMib().getMibAttribute(oid, false);
            if (instance == null) {
              instance = oid.subOid(ot.getObjectId().getSize());
              mibTableEntry = Optional.of(table.createEntry(instance));
            }
            ASN1Class asn1Type = convert2Asn1Type(vb.getVariable());
            // Values that convert to ASN1Null are not stored, so the column stays unset in both
            // the result entry and the table entry.
            if (!asn1Type.equals(ASN1Null.INSTANCE) && entry.containsKey(ot.getName())) {
              entry.setValue(ot.getName(), SQLUtils.convert2StandardSQLType(asn1Type, ot.getSyntax()));
            }
            if (hasAttribute(table, ot.getName()) && !asn1Type.equals(ASN1Null.INSTANCE)) {
              mibTableEntry.orElseThrow().setValue(ot.getName(), asn1Type);
            }
          }
        }
        // An entry is added only when at least one binding was present. For an empty response no
        // row is produced, and the following UPDATE changes nothing.
        if (mibTableEntry.isPresent()) {
          resultSet.add(entry);
          table.addEntry(mibTableEntry.get());
        }
      }
    } catch (IOException ex) {
      throw new SQLException("Message could not be send", ex);
    }
  }

  /**
   * The MibTable uses the given column names in order, and only those columns can hold values when
   * WHERE is evaluated.
   */
  private MibTable createTable(NSIdentifier tableName, List<String> attributeList) {
    return new MibTable(metaData.getMib(),
                        convert2ObjectName(tableName),
                        attributeList.toArray(String[]::new));
  }

  /**
   * Collects the index columns (including those from an augmented table), the SET columns and the
   * WHERE columns. It reads current values with a table walk for an entry or a GET for a scalar
   * group. Then it sends one SET per matching row. Optional.of throws NullPointerException if the
   * table name does not resolve.
   */
  private Integer executeUpdate(UpdateStmt updateStmt) throws SQLException {
    Set<String> attributeSet = new HashSet<>();
    Optional<MibAttribute> parentAttribute = Optional.of(getMibAttribute(updateStmt.getTableName()));
    IndexAttribute[] indexAttributes = new IndexAttribute[0];
    List<Attribute> colAttributeList = new ArrayList<>();
    List<Oid> oidList = new ArrayList<>();
    if (parentAttribute.get() instanceof ObjectType) {
      ObjectType parent = (ObjectType) parentAttribute.get();
      attributeSet.addAll(parent.getIndexList());
      if (parent.getAugments() != null) {
        attributeSet.addAll(parent.getAugmentedIndexList());
      }
      indexAttributes = getIndexAttributes(parent);
      for (IndexAttribute s : indexAttributes) {
        oidList.add(s.getAttribute().getObjectId());
      }
    }
    for (AbstractStmt.Value value : updateStmt.getValues()) {
      attributeSet.add(value.getName());
      Oid objectId = getMibAttribute(new NSIdentifier(value.getName())).getObjectId();
      oidList.add(objectId);
    }
    for (ColumnName s : SQLUtils.getVariables(updateStmt.getWhere())) {
      attributeSet.add(s.getColumnName());
      oidList.add(getMibAttribute(new NSIdentifier(s.getColumnName())).getObjectId());
    }
    for (ColumnName requiredRPNVar : SQLUtils.getVariables(updateStmt.getWhere())) {
      if (!attributeSet.contains(requiredRPNVar.getColumnName())) {
        attributeSet.add(requiredRPNVar.getColumnName());
        oidList.add(getMibAttribute(new NSIdentifier(requiredRPNVar.getColumnName())).getObjectId());
      }
    }
    for (String s : attributeSet) {
      colAttributeList.add(Attribute.createWithName(s));
    }
    List<OID> snmp4jOidList = convert2OIDList(oidList);
    MibTable table = createTable(updateStmt.getTableName(), new ArrayList<>(attributeSet));
    NavigableResultSetImpl resultSet = new NavigableResultSetImpl(colAttributeList);
    // isEntry decides between a table walk and a scalar GET. Scalar rows get their instance from
    // the ".0" suffix.
    if (parentAttribute.orElseThrow().isEntry()) {
      refreshTable(snmp4jOidList, resultSet, table, indexAttributes);
    } else {
      refreshScalar(snmp4jOidList, resultSet, table);
    }
    Integer updateCount = 0;
    for (MibTableEntry entry : table.getEntryList()) {
      // Each matching row gets its own SET, and the count is raised before sending. A failed SET
      // throws at once, so rows updated earlier in the loop stay updated.
      if (new Expression(entry).evaluateSearchCondition(updateStmt.getWhere())) {
        try {
          updateCount++;
          PDU pdu = new DefaultPDUFactory(PDU.SET).createPDU(target);
          for (AbstractStmt.Value value : updateStmt.getValues()) {
            // The target OID is the column OID followed by this row's index. Each value is
            // converted with its own column syntax.
            pdu.add(new VariableBinding(
                convert2Snmp4jOID(new OidBuffer(getMibAttribute(new NSIdentifier(value.getName())).getObjectId()).add(entry.getIndex()).getOid()),
                convert2Variable(value.getValue(), getObjectType(new NSIdentifier(value.getName())).getSyntax())
            ));
          }
          ResponseEvent<UdpAddress> event = snmp4j.send(pdu, target);
          // a timeout is reported as an event without response
          if (event == null || event.getResponse() == null) {
            throw new SQLException("Message timed out or received an unexpected message");
          } else if (event.getResponse().getErrorStatus() != 0) {
            throw new SQLException(event.getResponse().getErrorStatusText());
          }
        } catch (IOException ex) {
          throw new SQLException("Message could not be send", ex);
        }
      }
    }
    return updateCount;
  }

  /**
   * Resolves a namespace-qualified name to its ObjectType through the MIB of the metadata. It may
   * return null when the name does not resolve.
   */
  private ObjectType getObjectType(NSIdentifier tableName) {
    return metaData.getMib().getObjectType(convert2ObjectName(tableName));
  }

  private ObjectType getObjectType(String namespace, String attributeName) {
    return metaData.getMib().getObjectType(namespace, attributeName);
  }

  /**
   * Both OID conversions go through the dotted string form, so no arcs are shared between the two
   * types.
   */
  private OID convert2Snmp4jOID(Oid oid) {
    return new OID(oid.toString());
  }

  private Oid convert2Oid(OID oid) {
    return new Oid(oid.toString());
  }

  /**
   * Linear scan of the table's columns by name, used to decide which values the MibTable can
   * accept.
   */
  private boolean hasAttribute(MibTable table, String name) {
    for (ObjectType ot : table.getAttributes()) {
      if (ot.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

}
