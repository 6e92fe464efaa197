/*
 * Builds the same "MibData" XML layout as MIBConfigWriter, but from request results keyed by
 * namespaced names. Keys are grouped by namespace, which is used as the MIB name. MIB elements are
 * written in sorted name order, and within each one a Table or Scalar element is written per
 * object in name order. SQL values are converted to ASN.1 and then to text through the object type
 * looked up in the Mib. Values that are missing or cannot be read get an "exception" attribute
 * instead of text.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.AttributeNotDefinedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@GwtIncompatible
class MOPSConfigWriter extends SQLConfigWriter {

  /**
   * Pairs the name part of a key with its request data once the namespace has become the grouping
   * key.
   */
  private static class Data {

    private Data(String name, SQLDataProviderAdapter.RequestData value) {
      this.objectName = name;
      this.requestData = value;
    }
    String objectName;
    SQLDataProviderAdapter.RequestData requestData;
  }

  private final Map<SQLDataProviderAdapter.NamedKey, SQLDataProviderAdapter.RequestData> dataMap;
  private final Mib mib;

  MOPSConfigWriter(XmlDocHelper xmlHelper, Mib mib,
          Map<SQLDataProviderAdapter.NamedKey, SQLDataProviderAdapter.RequestData> map) {
    super(xmlHelper);
    dataMap = map;
    this.mib = mib;
  }

  @Override
  Element writeConfigData(Document doc) {

    final Element configData = createElementNS(doc, "MibData");
    // Groups keys by namespace: A:x, A:y and B:z give A with [x, y] and B with [z].
    Map<String, List<Data>> map = new HashMap<>();
    dataMap.entrySet().forEach((entry)
            -> {
              final NSIdentifier name = entry.getKey().getNameNS();
              List<Data> dataList = map.get(name.getNamespace());
              if (dataList == null) {
                map.put(name.getNamespace(), dataList = new ArrayList<>());
              }
              dataList.add(new Data(name.getName(), entry.getValue()));
            });
    // HashMap key order is unspecified, so namespaces are sorted to make the output order stable.
    map.keySet().stream().sorted().forEach((mibName)
            -> {
              writeMIB(doc, mibName, configData, map.get(mibName));
            });
    return configData;
  }

  private void writeMIB(Document doc, String refStructMib, Element configData, List<Data> dataList) {
    Element mibElement = createNamedElement(doc, "MIB", refStructMib);
    configData.appendChild(mibElement);
    // As in MIBConfigWriter, a name ending in "Entry" selects table output.
    dataList.stream().sorted((first, second)
            -> first.objectName.compareTo(second.objectName))
            .map(data -> data.objectName.endsWith("Entry")
                    ? writeTable(doc, data, refStructMib)
                    : writeScalar(doc, data))
            .forEach(nodeElement
                    -> mibElement.appendChild(nodeElement));
  }

  private Element writeTable(Document doc, Data data, String mibName) {
    Element table = createNamedElement(doc, "Table", new ObjectName(data.objectName).getName());
    data.requestData.resultSet.getEntryList().stream()
            .forEach((tableEntry)
                    -> {
              Element entry = createElementNS(doc, "Entry");

              // Walks the entry type's leaves in sorted order and keeps those requested under this
              // MIB. Each leaf is matched as an NSIdentifier of the MIB name and the leaf name.
              mib.resolveObjectType(mibName, data.objectName).getAllLeafObjectsSorted().stream()
                      .filter(attribute -> data.requestData.attributeList.contains(new NSIdentifier(mibName, attribute)))
                      .forEach((varName) -> {
                        Element attribute = createNamedElement(doc, "Attribute", varName);
                        // find the value of the entry
                        try {
                          ObjectType objectType = mib.getObjectType(mibName, varName);
                          Object value = tableEntry.getObject(varName);
                          // A null value and a failed lookup or conversion are both reported as
                          // noChild. There is no separate NoSuchInstance check here, unlike
                          // writeScalar.
                          if (value != null) {
                            attribute.appendChild(doc.createTextNode(convertToOcfFormat(objectType, value)));
                          }
                          else {
                            attribute.setAttribute("exception", "noChild");
                          }
                        }
                        catch (SQLException ex) {
                          attribute.setAttribute("exception", "noChild");
                        }
                        entry.appendChild(attribute);
                      });
              table.appendChild(entry);
            });
    return table;

  }

  private Element writeScalar(Document doc, Data data) {

    // Reading entry 0 throws IndexOutOfBoundsException if the result set has no entries.
    Element scalar = createNamedElement(doc, "Scalar", new ObjectName(data.objectName).getName());
    //There is only one Entry in Scalars ResultSet.entryList
    NavigableResultSet.Entry entry = data.requestData.resultSet.getEntryList().get(0);
    // Attributes follow the request order, not a sorted order as in writeTable.
    data.requestData.attributeList.stream().forEach(varName -> {
      Element attribute = createNamedElement(doc, "Attribute", varName.getName());
      if (entry == null) {
        attribute.setAttribute("exception", "noSuchObject");
      }
      else {
        try {
          Object value = entry.getObject(varName.getName());
          if (value == null) {
            attribute.setAttribute("exception", "noSuchObject");
          }
          else if (NoSuchInstance.INSTANCE.equals(value)) {
            attribute.setAttribute("exception", "noSuchObject");
          }
          else {
            // The object type is found by converting the namespaced identifier into an ObjectName.
            attribute.setTextContent(
                    convertToOcfFormat(
                            mib.getObjectType(SQLUtils.convert2ObjectName(varName)), value));
          }
        }
        catch (AttributeNotDefinedException | SQLException e) {
          attribute.setAttribute("exception", "noChild");
        }
      }
      scalar.appendChild(attribute);
    });
    return scalar;
  }

  /**
   * Conversion has two stages: SQLUtils first turns the SQL value into an ASN.1 object for that
   * type, and then the type's Syntax formats it with the converter format and no extra converter.
   */
  private static String convertToOcfFormat(ObjectType attr, Object sqlValue) throws SQLException {

    return attr.getSyntax().convertAsn1Object2String(SQLUtils.convert2ASN1(attr, sqlValue),
            Syntax.Format.converter,
            Converter.NONE_CONVERTER);
  }

}
