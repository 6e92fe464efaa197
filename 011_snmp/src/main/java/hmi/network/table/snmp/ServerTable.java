package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.CreateTableStmt;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.MibTableEntryException;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a class for easy handling of a MibTable.
 */
@GwtIncompatible
public class ServerTable {
  private ObjectType[] attributes;

  private static final Logger LOGGER = Logger.getLogger("MibTable.Snmp.Server");

  /**
   * Transient attribute lowestOid.
   */
  private transient Oid lowestOid;

  /**
   * Transient attribute highestOid.
   */
  private transient Oid highestOid;

  /**
   * Attribute sourceTable.
   */
  private MibTable sourceTable;

  /**
   * Creates a new ServerTable object for an existing table.
   *
   * @param mib the mib.
   * @param sourceTable the table to serve.
   */
  public ServerTable(Mib mib, MibTable sourceTable) {
    this.sourceTable = sourceTable;
    init(mib, sourceTable.getParentAttribute().getFullyQualifiedName(), sourceTable);
  }

  /**
   * Creates a new ServerTable object.
   *
   * @param mib the mib.
   * @param parentName the name of the parent element
   */
  public ServerTable(Mib mib, String parentName) {
    init(mib, parentName, null);
  }

  /**
   * Index names come from the parent row, or from the row it augments. If the parent is not an
   * ObjectType, the list stays empty and no child is treated as an index.
   */
  private void init(Mib mib, String parentName, MibTable sourceTable) {
    List<String> indexNameList = new ArrayList<>();

    MibAttribute parent = mib.getMibAttribute(parentName);

    if (parent instanceof ObjectType) {
      ObjectType ot = (ObjectType) parent;
      indexNameList = ot.getIndexList();

      if (indexNameList == null) {
        String augment = ot.getAugments();
        if (augment != null) {
          MibAttribute attr = mib.getMibAttribute(augment);
          indexNameList = ((ObjectType) attr).getIndexList();
        }
      }

      if (indexNameList == null) {
        throw new IllegalArgumentException("Unknown parentName: " + parentName);
      }
    }

    List<MibAttribute> attributeList = new ArrayList<>();

    // collecting all attributes for this table, indexes are ignored
    for (MibAttribute a:parent.getChildList()) {
      boolean isIndexElement = indexNameList.contains(a.getName());

      // Kept columns are accessible, non-index leaf ObjectTypes.
      if (!isIndexElement && (a instanceof ObjectType) && a.getChildList().isEmpty()
          && !MibAttribute.Access.NOT_ACCESSIBLE.equals(a.getAccess())) {
        attributeList.add(a);
      }
    }

    Collections.sort(attributeList, new MibAttribute.SubIdComparator());

    // A table without columns gets its oid range from its index columns, computed before
    // setAttributes, which only looks at non-index attributes.
    if (attributeList.isEmpty()) {
      // no attributes found try to build an empty table
      if (!(parent instanceof ObjectType)) {
        throw new RuntimeException("Parent: " + parent.getName() + " is not an ObjectType");
      }

      List<ObjectType.IndexElement> indexList = ((ObjectType) parent).getIndexElementList();
      this.sourceTable = (sourceTable == null) ? new CreateTableStmt(parentName).attributes(getAttributeNames(attributeList)).buildTable(mib)
          : sourceTable;
      setBaseOid(indexList, parent);
      this.setAttributes();
    } else {
      this.sourceTable = (sourceTable == null) ? new CreateTableStmt(parentName).attributes(getAttributeNames(attributeList)).buildTable(mib)
          : sourceTable;
      this.setAttributes();
    }
  }

  /**
   * Returns a zero or empty value per encoding. The first matching check wins. Returns null for
   * encodings not listed here.
   */
  static ASN1Class getDefaultValue(Syntax syntax) throws OidException, IllegalArgumentException {
    Object o = null;

    if ((syntax).isEncodedAsObjectIdentifier()) {
      o = new Oid("0.0");
    } else if ((syntax).isEncodedAsGauge()) {
      o = Gauge.valueOf(0);
    } else if ((syntax).isEncodedAsCounter()) {
      o = Counter.valueOf(0L);
    } else if ((syntax).isEncodedAsCounter64()) {
      o = Counter64.valueOf(0);
    } else if ((syntax).isEncodedAsInteger()) {
      o = Integer32.valueOf(0);
    } else if ((syntax).isEncodedAsIpAddress()) {
      o = new OctetString(new byte[] { 0, 0, 0, 0 });
    } else if ((syntax).isEncodedAsOctetString()) {
      o = OctetString.EMPTY;
    } else if ((syntax).isEncodedAsTimeTicks()) {
      o = TimeTicks.valueOf(0L);
    }

    return (ASN1Class) o;
  }

  private void setBaseOid(List<ObjectType.IndexElement> indexList, MibAttribute parent) {
    try {
      for (ObjectType.IndexElement e:indexList) {
        MibAttribute attribute = sourceTable.getMib().resolveObjectType(parent.getNamespace(), e.getName());

        // Only read-only index columns that are direct children of the parent widen the range.
        if (!attribute.isWriteable() && attribute.getParent().equals(parent)) {
          if (lowestOid == null) {
            lowestOid = attribute.getObjectId();
          } else if (attribute.getObjectId().compareTo(lowestOid) < 0) {
            lowestOid = attribute.getObjectId();
          }

          if (highestOid == null) {
            highestOid = attribute.getObjectId();
          } else if (highestOid.compareTo(attribute.getObjectId()) < 0) {
            highestOid = attribute.getObjectId();
          }
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException("Base Oid of: " + parent.getName() + " cannot be defined", ex);
    }
  }

  /**
   * Determines the lowest and highest oid of the non-index attributes, checks that they belong to one subtree and stores the attributes sorted by sub id.
   */
  private void setAttributes() throws IllegalArgumentException {
    /* first loop to find united base oids and range of content */
    for (ObjectType attr:sourceTable.getAttributes()) {
      if (!sourceTable.isIndexAttribute(attr.getName())) {
        if (lowestOid == null) {
          lowestOid = attr.getObjectId();
        } else if (attr.getObjectId().compareTo(lowestOid) < 0) {
          lowestOid = attr.getObjectId();
        }

        if (highestOid == null) {
          highestOid = attr.getObjectId();
        } else if (highestOid.compareTo(attr.getObjectId()) < 0) {
          highestOid = attr.getObjectId();
        }
      }
    }

    // All managed columns must share one parent row. Example: columns 1.3.6.1.2.1.2.2.1.1 and
    // 1.3.6.1.2.1.2.2.1.22 both reduce to 1.3.6.1.2.1.2.2.1 once the last sub id is dropped.
    if (lowestOid != null) {
      int length = lowestOid.getSize();

      if (!lowestOid.getOidFromStart(length - 1).equals(highestOid.getOidFromStart(length - 1))) {
        throw new RuntimeException("DefaultMibTable.initialize: Can only manage Attributes of one subtree");
      }
    }

    // collect the managed attributes, sorted by sub id
    List<ObjectType> l = new ArrayList<>();

    // The array is filled only once and holds every table attribute, index columns included,
    // sorted by sub id.
    if (attributes == null) {
      l.addAll(Arrays.asList(sourceTable.getAttributes()));

      Collections.sort(l, new MibAttribute.SubIdComparator());

      attributes = l.toArray(new ObjectType[l.size()]);
    }
  }

  /**
   * Adds a new MibTableEntry. Unset values are filled with the declared default value of the attribute or, if none is declared, with a default value for its
   * syntax. If an entry for the given instance already exists then IllegalArgumentException is thrown.
   *
   * @param newEntry you wish to add.
   * @throws IllegalArgumentException if an entry for this instance already exists.
   */
  public void addEntry(MibTableEntry newEntry) throws IllegalArgumentException {
    addEntry(newEntry, true);
  }

  /**
   * Adds a new MibTableEntry. If useDefaultValue is set, unset values are filled with the declared default value of the attribute or, if none is declared,
   * with a default value for its syntax. If an entry for the given instance already exists then IllegalArgumentException is thrown.
   *
   * @param newEntry you wish to add.
   * @param useDefaultValue if true, use a default value for a non-initialized attribute.
   * @throws IllegalArgumentException if an entry for this instance already exists.
   */
  public void addEntry(MibTableEntry newEntry, boolean useDefaultValue) throws IllegalArgumentException {
    // Lookup order is the declared default, then the syntax default. A NullPointerException from
    // the declared default counts as none. If both are null, the value stays unset.
    if (sourceTable.getAttributes() != null) {
      for (ObjectType objectType:sourceTable.getAttributes()) {
        if ((newEntry.getValue(objectType.getName()) == null) && useDefaultValue) {
          ASN1Class defValue = null;
          try {
            defValue = objectType.getDefaultValue();
          } catch (NullPointerException e) {
          }

          if (defValue == null) {
            LOGGER.log(Level.FINE, "no default value defined for: {0}", objectType.getFullyQualifiedName());
            defValue = getDefaultValue(objectType.getSyntax());
          }

          if (defValue != null) {
            newEntry.setValue(objectType.getName(), defValue);
          }
        }
      }
    }

    // getFirstEntry throws when no entry matches, and that is the only path to insertion. Defaults
    // have already been written into newEntry even when it is rejected as a duplicate.
    try {
      sourceTable.getFirstEntry(new MibTable.IndexCharacteristic(newEntry.getIndex()));
      throw new IllegalArgumentException("Entry with instance is already defined: " + sourceTable.getName());
    } catch (MibTableEntryException e) {
      sourceTable.addEntry(newEntry);
    }
  }

  /**
   * Returns the lowest instance. If no entry exists null is returned.
   *
   * @return lowest instance or null.
   */
  Oid getSmallestInstance() {
    // Linear scan over all entries. Returns null on an empty table.
    Oid smallestInstance = null;

    for (MibTableEntry entry:sourceTable.getEntryList()) {
      if (smallestInstance == null) {
        smallestInstance = entry.getIndex();
      } else if (entry.getIndex().compareTo(smallestInstance) < 0) {
        smallestInstance = entry.getIndex();
      }

    }

    return smallestInstance;
  }

  /**
   * Returns the highest instance. If no entry exists null is returned.
   *
   * @return highest instance or null.
   */
  Oid getHighestInstance() {
    Oid highestInstance = null;

    for (MibTableEntry entry:sourceTable.getEntryList()) {
      if (highestInstance == null) {
        highestInstance = entry.getIndex();
      } else if (highestInstance.compareTo(entry.getIndex()) < 0) {
        highestInstance = entry.getIndex();
      }
    }

    return highestInstance;
  }

  /**
   * Returns the lowest base oid.
   *
   * @return the lowest base oid.
   */
  Oid getSmallestBaseOid() {
    return lowestOid;
  }

  /**
   * Returns the highest base oid.
   *
   * @return the highest base oid.
   */
  Oid getHighestBaseOid() {
    return highestOid;
  }

  /**
   * True if the oid lies below any managed column. False while attributes are unset.
   */
  boolean checkOid(Oid oid) {
    if (getAttributes() != null) {
      for (ObjectType o:getAttributes()) {
        if (oid.beginsWith(o.getObjectId())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Names outside this table's row are left untouched. A non-null RowStatus create or destroy
   * value is handled as a row operation. Otherwise, when entries exist but none matches, the value
   * becomes NoSuchInstance. When the table is empty, the varbind is left unchanged.
   */
  void requestExact(VarBind val, boolean write, NonTrapPDU pdu) throws SnmpException {
    ASN1Class value = val.getValue();
    
    if (val.getName().beginsWith(sourceTable.getParentAttribute().getObjectId())) {
      if (value != null && isRowModifier(val)) {
        processRowStatus(val, pdu);
      } else {
        
        if (!sourceTable.getEntryList().isEmpty()) {
          for (ObjectType attr:sourceTable.getAttributes()) {
            if (val.getName().beginsWith(attr.getObjectId())) {
              for (MibTableEntry entry:sourceTable.getEntryList()) {
                // A write-only column read returns false here, so a read of it ends in
                // NoSuchInstance.
                if (requestExact(entry, write, val, attr, pdu)) {
                  return;
                }
              }
            }
          }
  
          val.setValue(NoSuchInstance.INSTANCE);
        }
      }
    }
  }

  private boolean isRowModifier(VarBind val) {
    // The name must resolve to an ObjectType in the mib, or the cast fails.
    return ((ObjectType) sourceTable.getMib().getMibAttribute(val.getName())).getSyntax().isRowStatus() && (isCreateAndGo(val.getValue()) || isCreateAndWait(val.getValue()) || isDestroy(val.getValue()));
  }

  boolean requestExact(MibTableEntry entry, boolean write, VarBind val, MibAttribute attr, NonTrapPDU pdu) {
    if (attr == null) {
      throw new IllegalArgumentException("");
    }

    // Instance oid is the column oid followed by the index. Example: column 1.3.6.1.2.1.2.2.1.2
    // with index 3 gives 1.3.6.1.2.1.2.2.1.2.3.
    Oid o = new Oid(new Oid[] { attr.getObjectId(), entry.getIndex() });

    if (!val.getName().equals(o)) {
      return false;
    }

    if (write) {
      try {
        entry.setValue(attr.getName(), val.getValue());
      } catch (MibTableEntry.InvalidValueException e) {
        // A rejected value still counts as matched. The error travels through the PDU status and
        // index.
        pdu.setErrorStatus(e.errorTag.ordinal());
        pdu.setErrorIndex(pdu.getVarBindList().indexOf(val) + 1);
      }
    } else {
      if (attr.getAccess() == MibAttribute.Access.WRITE_ONLY) {
        return false;
      }

      val.setValue(entry.getValue(attr.getName()));
    }

    return true;
  }

  private void processRowStatus(VarBind val, NonTrapPDU pdu) {
    ASN1Class value = val.getValue();
    Oid entryIndex = getInstance(val.getName());
    
    if (isCreateAndGo(value) || isCreateAndWait(value)) {
      // A row with default values is added, active for CreateAndGo and notInService for
      // CreateAndWait. An existing row makes addEntry throw IllegalArgumentException.
      MibTableEntry entry = sourceTable.createEntry(entryIndex);
      entry.setValue(sourceTable.getRowStatusAttribute().getName(), Integer32.valueOf((isCreateAndGo(value) ? SNMPv2_TC.RowStatus.ACTIVE : SNMPv2_TC.RowStatus.NOT_IN_SERVICE).getValue()));
      addEntry(entry);
    } else if (isDestroy(value)) {
      MibTableEntry entry;
      try {
        entry = sourceTable.getFirstEntry(new MibTable.IndexCharacteristic(entryIndex));
      } catch (MibTableEntryException e) {
        // no row for this index, nothing to destroy
        return;
      }
      ObjectType rowStatusAttribute = sourceTable.getRowStatusAttribute();
      
      try {
        // The entry gets DESTROY before removal so that it can reject the change. On rejection the
        // row stays and status 12 is set.
        entry.setValue(rowStatusAttribute.getName(), Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
        sourceTable.removeEntry(entryIndex);
      } catch (MibTableEntry.InvalidValueException e) {
        pdu.setErrorStatus(12);
        pdu.setErrorIndex(pdu.getVarBindList().indexOf(val) + 1);
      }
    }
  }

  private static boolean isCreateAndGo(ASN1Class value) {
    return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.CREATE_AND_GO.getValue()));
  }

  private static boolean isDestroy(ASN1Class value) {
    return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
  }

  private static boolean isCreateAndWait(ASN1Class value) {
    return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.CREATE_AND_WAIT.getValue()));
  }

  /**
   * Strips the column oid from the name. Example: 1.3.6.1.2.1.2.2.1.7.5 under a column of 10 sub
   * ids yields subOid(10, 11), which is 5.
   */
  private Oid getInstance(Oid completeOid) {
    Oid rowStatusOid = getMibAttribute(completeOid).getObjectId();
    return completeOid.subOid(rowStatusOid.getSize(), completeOid.getSize());
  }
  
  /**
   * Compares whether this table is included into the other.
   *
   * @param encirclingTable the table.
   *
   * @return true, if the lowest base oid of this table lies within the base oid range of the other.
   */
  public boolean isBetween(ServerTable encirclingTable) {
    // Only this table's smallest base oid is checked against the other table's range.
    return getSmallestBaseOid().isBetween(encirclingTable.getSmallestBaseOid(), encirclingTable.getHighestBaseOid());
  }

  private ObjectType[] getAttributes() {
    return attributes;
  }

  private MibAttribute getMibAttribute(Oid oid) {
    return sourceTable.getMib().getMibAttribute(oid);
  }

  private static String[] getAttributeNames(List<MibAttribute> attributeNameList) {
    List<String> attributeNames = new ArrayList<>(attributeNameList.size());

    for (MibAttribute attr:attributeNameList) {
      attributeNames.add(attr.getName());
    }

    return attributeNames.toArray(new String[attributeNames.size()]);
  }

  public MibTable getSourceTable() {
    return sourceTable;
  }
  
  public static class Node {
    private final MibTableEntry entry;

    private final MibAttribute attribute;

    Node(MibTableEntry entry, MibAttribute attribute) {
      this.entry = entry;
      this.attribute = attribute;
    }

    public Oid getOid() {
      return new Oid(new Oid[] { attribute.getObjectId(), entry.getIndex() });
    }

    public ASN1Class getValue() {
      return entry.getValue(attribute.getName());
    }
  }

  /**
   * Columns are visited in sub id order. Within a column, the first entry in list order whose oid
   * exceeds the request is taken.
   */
  Node findSuccessorForOid(Oid requestedOID) {
    if (this.sourceTable.getEntryList().isEmpty()) {
      return null;
    }
    
    Oid indexOfLastEntry = getHighestInstance();

    // A request past the last column's last instance yields null, so the successor must come from
    // elsewhere.
    if (requestedOID.compareTo(new Oid(new Oid[] { getHighestBaseOid(), indexOfLastEntry })) > 0) {
      return null;
    }

    for (MibAttribute requestAttribute : attributes) {
      // Columns whose last instance is not above the request cannot hold a successor and are
      // skipped.
      if (requestedOID.compareTo(new Oid(new Oid[] { requestAttribute.getObjectId(), indexOfLastEntry })) < 0) {
        for (MibTableEntry entry : this.sourceTable.getEntryList()) {
          Oid o = new Oid(new Oid[] { requestAttribute.getObjectId(), entry.getIndex() });

          if (requestAttribute.isReadable() && (requestedOID.compareTo(o) < 0)) {
            Node node = new Node(entry, requestAttribute);
            ASN1Class v = node.getValue();

            // Cells without a value are skipped so get-next never returns an empty value.
            if (v == null) {
              continue;
            }

            return node;
          }
        }
      }
    }

    return null;
  }

  /**
   * Replaces name and value of the given variable with those of its successor in this table.
   *
   * @param val the requested variable.
   * @return true, if a successor was found.
   * @throws hmi.network.snmp.SnmpException
   */
  public boolean requestNext(VarBind val) throws SnmpException {
    // On no successor the varbind is left unchanged and false is returned.
    Node node = findSuccessorForOid(val.getName());

    if (node != null) {
      val.setName(node.getOid());
      val.setValue(node.getValue());

      return true;
    }

    return false;
  }

  /**
   * Equivalent to new ServerTable(mib, table).
   */
  public static ServerTable morphInto(Mib mib, MibTable table) {
    return new ServerTable(mib, table);
  }
}
