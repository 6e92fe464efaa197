/*
 * Holds the column-name strings shared by the metadata result sets. Each one is both a key in the
 * row maps and the label registered in columnMap, so a change must keep the two in step.
 * COLUMN_OBJECT_ID labels an extra column used by TableResultSet.
 */
package hmi.network.sql.impl;

class MetaDataConstants {

    static final String COLUMN_NAME = "COLUMN_NAME";

    static final String TABLE_NAME = "TABLE_NAME";

    static final String TABLE_CAT = "TABLE_CAT";

    static final String TABLE_SCHEM = "TABLE_SCHEM";

    static final String TABLE_TYPE = "TABLE_TYPE";

    static final String REMARKS = "REMARKS";

    static final String TYPE_CAT = "TYPE_CAT";

    static final String TYPE_SCHEM = "TYPE_SCHEM";

    static final String TYPE_NAME = "TYPE_NAME";

    static final String SELF_REFERENCING_COL_NAME = "SELF_REFERENCING_COL_NAME";

    static final String REF_GENERATION = "REF_GENERATION";

    static final String COLUMN_OBJECT_ID = "ObjectId";

}
