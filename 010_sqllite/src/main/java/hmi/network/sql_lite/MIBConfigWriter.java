/*
 * Builds the "MibData" XML element from the tables held by an OCFConfig. Tables are grouped by
 * their parent attribute's MIB definition, producing one MIB element per definition in name order.
 * Inside each MIB element, every table in name order becomes a Table or a Scalar element. Only
 * attributes named in allAttributes are written. Values are turned into text through the
 * attribute's Syntax, and a value that cannot be written is marked with an "exception" attribute
 * instead of text.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.mib.Converter;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.ocf.OCFConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@GwtIncompatible
class MIBConfigWriter extends SQLConfigWriter {

  private final OCFConfig ocfConfig;
  private final Set<String> allAttributes;

  MIBConfigWriter(XmlDocHelper xmlHelper, OCFConfig ocfConfig, Set<String> allAttributes) {
    super(xmlHelper);
    this.ocfConfig = ocfConfig;
    this.allAttributes = allAttributes;
  }

  @Override
  Element writeConfigData(Document doc) {

    // A HashSet removes repeated definitions when several tables share one MIB. Its iteration
    // order is unspecified, so the sort below fixes the output order.
    final Element configData = createElementNS(doc, "MibData");
    Set<MibDefinition> mibSet = new HashSet<>();
    ocfConfig.getTables().forEach((table)
            -> {
      mibSet.add(table.getParentAttribute().getMIBDefintion());
    });
    mibSet.stream().sorted((first, second)
            -> first.getName().compareTo(second.getName())).forEach((MibDefinition mibReference)
              -> {
      writeMIB(doc, mibReference, configData, allAttributes);
    });
    return configData;
  }

  private void writeMIB(Document doc, MibDefinition refStructMib, Element configData, Set<String> allAttributes) {
    Element mibElement = createNamedElement(doc, "MIB", refStructMib.getName());
    configData.appendChild(mibElement);
    // Tables are matched to this MIB by definition name. As a result, every table is scanned once
    // for each MIB.
    ocfConfig.getTables().stream()
            .filter((table) -> table.getParentAttribute()
            .getMIBDefintion().getName().equals(refStructMib.getName()))
            .sorted((first, second)
                    -> first.getName().compareTo(second.getName()))
            .forEach(table -> {
      // A parent attribute whose name ends in "Entry" (for example "ifEntry") is written as a
      // table with rows. Anything else is written as a scalar.
      Element nodeElement = table.getParentAttribute().getFullyQualifiedName2().getName().endsWith("Entry")
              ? writeTable(doc, table, allAttributes)
              : writeScalar(doc, table, allAttributes);
      mibElement.appendChild(nodeElement);

    });
  }

  /**
   * Only entry 0 is read, and attributes appear in the table's declared order, filtered by
   * allAttributes.
   */
  private Element writeScalar(Document doc, MibTable clientTable, Set<String> allAttributes) {
    Element scalar = createNamedElement(doc, "Scalar", clientTable.getParentAttribute().getName());
    MibTableEntry entry = clientTable.getEntryAt(0);
    List<ObjectType> attrList = Arrays.asList(clientTable.getAttributes());

    attrList.stream()
            .filter(type -> allAttributes.contains(type.getName()))
            .forEach(varName -> {
              Element attribute = createNamedElement(doc, "Attribute", varName.getName());
              // A missing entry, a null value and the NoSuchInstance marker are all reported as
              // noSuchObject. An attribute the entry does not define is reported as noChild.
              if (entry == null) {
                attribute.setAttribute("exception", "noSuchObject");
              }
              else {
                try {
                  ASN1Class value = entry.getValue(varName.getName());
                  if (value == null) {
                    attribute.setAttribute("exception", "noSuchObject");
                  }
                  else if (NoSuchInstance.INSTANCE.equals(value)) {
                    attribute.setAttribute("exception", "noSuchObject");
                  }
                  else {
                    Syntax syntax = varName.getSyntax();
                    String stringValue = syntax.convertAsn1Object2String(value, Syntax.Format.converter, Converter.NONE_CONVERTER);
                    attribute.setTextContent(stringValue);
                  }
                }
                catch (AttributeNotDefinedException e) {
                  attribute.setAttribute("exception", "noChild");
                }
              }
              scalar.appendChild(attribute);
            });
    return scalar;
  }

  /**
   * The element is named after the table itself rather than after its parent attribute, as
   * writeScalar does.
   */
  private Element writeTable(Document doc, MibTable clientTable, Set<String> allAttributes) {
    Element table = createNamedElement(doc, "Table", clientTable.getName());
    ObjectType entryAttribute = (ObjectType) clientTable.getParentAttribute();

    clientTable.getEntryList().stream()
            .forEach((tableEntry)
                    -> {
              Element entry = createElementNS(doc, "Entry");

              // Leaf names come in the sorted order given by the entry type, filtered by
              // allAttributes.
              entryAttribute.getAllLeafObjectsSorted().stream()
                      .filter(varName -> allAttributes.contains(varName))
                      .forEach((varName) -> {
                        Element attribute = createNamedElement(doc, "Attribute", varName);
                        ASN1Class value = tableEntry.getValue(varName);
                        // In tables a null value is reported as noSuchInstance and the
                        // NoSuchInstance marker as noSuchObject, which differs from writeScalar.
                        if (value == null) {
                          attribute.setAttribute("exception", "noSuchInstance");
                        }
                        else if (NoSuchInstance.INSTANCE.equals(value)) {
                          attribute.setAttribute("exception", "noSuchObject");
                        }
                        else {
                          // Each leaf's Syntax is resolved by name through the entry's MIB
                          // definition.
                          Syntax syntax = entryAttribute.getMIBDefintion()
                                  .resolveObjectType(varName).getSyntax();
                          attribute.appendChild(doc.createTextNode(syntax.convertAsn1Object2String(value,
                                  Syntax.Format.converter,
                                  Converter.NONE_CONVERTER)));
                        }
                        entry.appendChild(attribute);
                      });
              table.appendChild(entry);
            });
    return table;
  }

}
