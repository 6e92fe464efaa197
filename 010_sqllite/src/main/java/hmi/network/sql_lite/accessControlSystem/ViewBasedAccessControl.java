/*
 * Decides SNMP access requests from four VACM tables. The caller fetches these with the queries
 * from getTables and hands the results back, in the same order, to setData. isAccessAllowed checks
 * that the context exists and maps the security model and name to a group.
 * isAccessAllowedFromVacmGroupName then finds the group's access row, takes the view named for the
 * requested view type, and searches that view's subtree rows for the longest active match.
 * Returning normally grants access, and every refusal is an AccessControlException whose error
 * code names the failing step.
 */
package hmi.network.sql_lite.accessControlSystem;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.utils.BitSetUtils;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityLevel;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityModel;
import hmi.network.mib.constants.SNMP_VIEW_BASED_ACM_MIB.VACM_VIEW_TREE_FAMILY_TYPE;
import hmi.network.mib.constants.SNMPv2_TC.RowStatus;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.NavigableResultSet.Entry;

import java.sql.SQLException;
import java.util.BitSet;
import java.util.List;

/**
 * Models the view based access control on top of the VACM tables.
 *
 */
public class ViewBasedAccessControl implements SNMPAccessControl {

    /**
     * These are set by setData, which must run before any access check.
     */
    private NavigableResultSet vacmContextTable;
    private NavigableResultSet vacmSecurityToGroupTable;
    private NavigableResultSet vacmAccessTable;
    private NavigableResultSet vacmMIBViewTreeFamilyTable;

    public String getTables() {
        // Returns four statements separated by semicolons, and setData relies on their results
        // arriving in this order.
        return "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmContextEntry;"
                + "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmSecurityToGroupEntry;"
                + "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmAccessEntry;"
                + "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmViewTreeFamilyEntry";
    }

    public void setData(List<NavigableResultSet> result) {
        // Takes the first four results off the caller's list, removing them from it, so the list
        // must hold at least four entries.
        vacmContextTable = result.remove(0);
        vacmSecurityToGroupTable = result.remove(0);
        vacmAccessTable = result.remove(0);
        vacmMIBViewTreeFamilyTable = result.remove(0);
    }

    public void isAccessAllowedFromVacmGroupName(SnmpSecurityModel securityModel, String vacmGroupNameString,
            SnmpSecurityLevel securityLevel, ViewType viewType, OctetString contextName, Oid variableName) throws AccessControlException {
        try {
            // Text values go through quote, while the model, level and ACTIVE status are written
            // as their numeric values.
            String vacmAccessCondition = "vacmGroupName = " + quote(vacmGroupNameString)
                    + " and vacmAccessContextPrefix = " + quote(contextName)
                    + " and vacmAccessSecurityModel = " + securityModel.getValue()
                    + " and vacmAccessSecurityLevel = " + securityLevel.getValue()
                    + " and vacmAccessStatus = " + RowStatus.ACTIVE.getValue();
            List<NavigableResultSet.Entry> list = vacmAccessTable.getEntryList(vacmAccessCondition);

            if (list.isEmpty()) {
                throw new AccessControlException(AccessControlException.Error.NO_ACCESS_ENTRY);
            }

            String viewName = null;
            // Only the first matching access row is used.
            Entry vacmAccessEntry = list.get(0);
            try {
                if (viewType.equals(ViewType.READ_VIEW)) {
                    viewName = vacmAccessEntry.getString("vacmAccessReadViewName");
                } else if (viewType.equals(ViewType.WRITE_VIEW)) {
                    viewName = vacmAccessEntry.getString("vacmAccessWriteViewName");
                } else if (viewType.equals(ViewType.NOTIFY_VIEW)) {
                    viewName = vacmAccessEntry.getString("vacmAccessNotifyViewName");
                }
            } catch (SQLException e) {
                throw new AccessControlException(AccessControlException.Error.NO_SUCH_VIEW);
            }

            if (viewName == null) {
                throw new AccessControlException(AccessControlException.Error.NO_SUCH_VIEW);
            }

            // An empty view name is treated the same as a missing one.
            if (viewName.length() == 0) {
                throw new AccessControlException(AccessControlException.Error.NO_SUCH_VIEW);
            }

            list = vacmMIBViewTreeFamilyTable.getEntryList("vacmViewTreeFamilyViewName = " + quote(viewName));
            Boolean access = null;
            Integer length = null;

            // the matching subtree with the longest OID decides on the access
            for (Entry vacmViewTreeFamilyEntry : list) {
                Oid subTree = new Oid(vacmViewTreeFamilyEntry.getString("vacmViewTreeFamilySubtree"));
                VACM_VIEW_TREE_FAMILY_TYPE type = VACM_VIEW_TREE_FAMILY_TYPE.fromValue(vacmViewTreeFamilyEntry
                        .getObject("vacmViewTreeFamilyType", Integer.class));
                RowStatus status = RowStatus.fromValue(vacmViewTreeFamilyEntry.getObject("vacmViewTreeFamilyStatus",
                        Integer.class));
                byte[] maskBytes = vacmViewTreeFamilyEntry.getBytes("vacmViewTreeFamilyMask");
                BitSet mask = BitSetUtils.toBitSet(maskBytes);
                if (status.equals(RowStatus.ACTIVE)) {
                    // The mask length counts eight bits per mask byte, so an empty mask makes
                    // every sub-identifier of the subtree significant.
                    if (matches(variableName, subTree, mask, maskBytes.length * 8)) {
                        if (access == null) {
                            access = type.equals(VACM_VIEW_TREE_FAMILY_TYPE.INCLUDED);
                            length = subTree.getSize();
                        } else if (subTree.getSize() > length) {
                            access = type.equals(VACM_VIEW_TREE_FAMILY_TYPE.INCLUDED);
                            length = subTree.getSize();
                        }
                    }
                }
            }
            // No active matching row means the variable lies outside the view entirely.
            if (access == null) {
                throw new AccessControlException(AccessControlException.Error.NO_SUCH_VIEW);
            } else if (!access) {
                throw new AccessControlException(AccessControlException.Error.NOT_IN_VIEW);
            }

        } catch (AccessControlException | AttributeNotDefinedException | SQLException e) {
            // Access errors pass through unchanged so their specific code survives. Attribute and
            // SQL errors become OTHER_ERROR with the cause attached.
            if (e instanceof AccessControlException) {
                throw (AccessControlException) e;
            } else {
                throw new AccessControlException(AccessControlException.Error.OTHER_ERROR, e);
            }
        }
    }

    private static String quote(Object value) {
        // Wraps the value in single quotes and doubles any embedded single quote, so it's becomes
        // 'it''s' and null becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Synchronized on the instance, so two checks through this method never overlap.
     */
    public synchronized void isAccessAllowed(SnmpSecurityModel securityModel, OctetString securityName,
            SnmpSecurityLevel securityLevel, ViewType viewType, OctetString contextName, Oid variableName) throws AccessControlException {
        try {
            String vacmGroupName = null;
            // The context must exist before anything else is looked up.
            if (vacmContextTable.getFirstEntry("vacmContextName = " + quote(contextName)) == null) {
                throw new AccessControlException(AccessControlException.Error.NO_SUCH_CONTEXT);
            }
            String securityToGroupCondition = "vacmSecurityModel = " + securityModel.getValue()
                    + " and vacmSecurityName =  " + quote(securityName.toDisplayString());
            List<NavigableResultSet.Entry> list = vacmSecurityToGroupTable.getEntryList(securityToGroupCondition);
            if (list.isEmpty()) {
                throw new AccessControlException(AccessControlException.Error.NO_GROUP_NAME);
            }
            // Only the first group mapping is checked, and it must be ACTIVE.
            if (!RowStatus.fromValue(list.get(0).getObject("vacmSecurityToGroupStatus", Integer.class)).equals(
                    RowStatus.ACTIVE)) {
                throw new AccessControlException(AccessControlException.Error.NO_GROUP_NAME);
            }
            vacmGroupName = list.get(0).getString("vacmGroupName");
            isAccessAllowedFromVacmGroupName(securityModel, vacmGroupName, securityLevel, viewType, contextName,
                    variableName);
        } catch (AccessControlException | AttributeNotDefinedException | SQLException e) {
            if (e instanceof AccessControlException) {
                throw (AccessControlException) e;
            } else {
                throw new AccessControlException(AccessControlException.Error.OTHER_ERROR, e);
            }
        }
    }

    /**
     * A set mask bit, or a position past the mask's bits, means the sub-identifier must match; a
     * cleared bit is a wildcard (RFC 3415).
     */
    private boolean matches(Oid variableName, Oid subTree, BitSet mask, int maskBits) {
        // Both OIDs must be non-empty, and the variable must be at least as long as the subtree.
        // Any extra trailing sub-identifiers of the variable are ignored.
        final int len = subTree.getSize();
        if (variableName.getSize() < 1 || len < 1) {
            return false;
        }
        if (variableName.getSize() < len) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            // Take subtree 1.3.6.1.2 with an eight-bit mask in which only bit 3 is cleared. The
            // variable 1.3.6.9.2.5 matches because position 3 is a wildcard. The variable
            // 1.3.7.1.2 does not, because it differs at position 2, where the mask bit is set.
            if ((variableName.getNodeAt(i) != subTree.getNodeAt(i))
                    && (i >= maskBits || mask.get(i))) {
                return false;
            }
        }
        return true;
    }

}
