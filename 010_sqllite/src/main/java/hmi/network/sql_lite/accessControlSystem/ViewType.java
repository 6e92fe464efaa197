package hmi.network.sql_lite.accessControlSystem;

/**
 * The view of a VACM access entry that an access check uses.
 */
public enum ViewType {
    /** vacmAccessReadViewName */
    READ_VIEW,
    /** vacmAccessWriteViewName */
    WRITE_VIEW,
    /** vacmAccessNotifyViewName */
    NOTIFY_VIEW
}
