/*
 * Gives each kind of syntax-tree node an integer id and maps that id back to a readable label
 * through jjtNodeName. The ids run from 0 to 138 with no gaps and follow the array's order, so an
 * id can be used directly as an index into the array. Any class implementing the interface can
 * compare a node's id against these constants and fetch its label with the same number.
 */
package hmi.network.sql_lite;

/**
 * Fields of an interface are implicitly public, static and final, so the repeated public modifier
 * changes nothing.
 */
public interface SQLParserTreeConstants
{
  /**
   * Zero is the first index; jjtNodeName[0] is "Start", and labels keep their case exactly as
   * written, so "Start" and "select" differ in capitalisation.
   */
  public int JJTSTART = 0;
  public int JJTCALL = 1;
  public int JJTURL = 2;
  /**
   * Holds 3, which indexes the label "createView" in jjtNodeName.
   */
  public int JJTCREATEVIEW = 3;
  /**
   * Ids 4 through 16 cover the JSON, array and recordset function nodes in one contiguous run;
   * jjtNodeName[4] is "json_each" and jjtNodeName[16] is "json_to_recordset_function".
   */
  public int JJTJSON_EACH = 4;
  public int JJTJSON_TYPEOF = 5;
  public int JJTJSON_OBJECT_KEYS = 6;
  public int JJTJSON_ARRAY_LENGTH_FUNCTION = 7;
  public int JJTJSON_PRETTY_FUNCTION = 8;
  public int JJTARRAY_TO_STRING_FUNCTION = 9;
  public int JJTPOSITION_FUNCTION = 10;
  public int JJTARRAY_FUNCTION = 11;
  public int JJTJSON_ARRAY_ELEMENTS_FUNCTION = 12;
  public int JJTJSON_ARRAY_ELEMENTS_TEXT_FUNCTION = 13;
  public int JJTJSON_TO_RECORD_FUNCTION = 14;
  /**
   * TEXTAREA_TO_RECORDSET takes 15 and JSON_TO_RECORDSET takes 16, and the array lists their
   * labels in that same order, so neither lookup is swapped.
   */
  public int JJTTEXTAREA_TO_RECORDSET_FUNCTION = 15;
  public int JJTJSON_TO_RECORDSET_FUNCTION = 16;
  /**
   * Ids 17 to 22 form the XML group, running from the xmldata node through xpathRoot and the
   * column list to each column's path and name.
   */
  public int JJTXMLDATA = 17;
  public int JJTXPATHROOT = 18;
  public int JJTXML_COLUMNS = 19;
  public int JJTXML_COLUMN = 20;
  public int JJTXML_COLUMN_PATH = 21;
  public int JJTXML_COLUMN_NAME = 22;
  /**
   * Ids 23 to 30 hold the JSON path access nodes; for example JJTASTEXTBYPATH = 28 looks up
   * "asTextByPath".
   */
  public int JJTJSONPATH = 23;
  public int JJTTEXTARRAY = 24;
  public int JJTASJSONOBJECT = 25;
  public int JJTASTEXT = 26;
  public int JJTASJSONOBJECTBYPATH = 27;
  public int JJTASTEXTBYPATH = 28;
  public int JJTJSONNODE = 29;
  public int JJTARRAYINDEX = 30;
  /**
   * Worked lookup: JJTSELECT is 31, and counting entries from "Start" at 0 gives jjtNodeName[31] =
   * "select".
   */
  public int JJTSELECT = 31;
  public int JJTUPDATE = 32;
  public int JJTWRITE_ACTIVE = 33;
  public int JJTSEARCH_CONDITION = 34;
  /**
   * Id 35 has an ordinary entry in the array, so looking it up returns "void" like any other
   * label.
   */
  public int JJTVOID = 35;
  public int JJTLOGICAL = 36;
  public int JJTBOOLEAN_PRIMARY = 37;
  public int JJTPREDICATE = 38;
  public int JJTCOMPARISON_PREDICATE = 39;
  public int JJTINSERT = 40;
  public int JJTINACTIVE = 41;
  public int JJTDELETE = 42;
  public int JJTQUERY_EXPRESSION = 43;
  public int JJTTABLE_EXPRESSION = 44;
  public int JJTFROM_CLAUSE = 45;
  public int JJTWHERE_CLAUSE = 46;
  public int JJTORDER_BY_CLAUSE = 47;
  public int JJTSORT_SPECIFICATION_LIST = 48;
  public int JJTSORT_SPECIFICATION = 49;
  public int JJTSORT_KEY = 50;
  public int JJTORDERING_SPECIFICATION = 51;
  public int JJTSELECT_LIST = 52;
  public int JJTASTERISK = 53;
  public int JJTDIVIDE = 54;
  public int JJTSELECT_SUBLIST = 55;
  public int JJTDERIVED_COLUMN = 56;
  public int JJTAS_CLAUSE = 57;
  public int JJTSETVALUE = 58;
  public int JJTASN1VALUE = 59;
  public int JJTARRAYVALUE = 60;
  public int JJTNULLVALUE = 61;
  public int JJTBYTEA = 62;
  public int JJTWILDCARD = 63;
  public int JJTINSERT_COLUMN_LIST = 64;
  public int JJTCOLUMN_NAME_LIST = 65;
  public int JJTVALUELIST = 66;
  public int JJTVALUE_EXPRESSION = 67;
  /**
   * LogicalExpression (68) is a separate id from the and (69) and or (70) operator nodes that
   * follow it.
   */
  public int JJTLOGICALEXPRESSION = 68;
  public int JJTAND = 69;
  public int JJTOR = 70;
  public int JJTRELATIONAL = 71;
  public int JJTADDITIVEEXPRESSION = 72;
  /**
   * plus (73) and minus (74) sit right after AdditiveExpression (72), and modulo (76) right after
   * MultiplicativeExpression (75).
   */
  public int JJTPLUS = 73;
  public int JJTMINUS = 74;
  public int JJTMULTIPLICATIVEEXPRESSION = 75;
  public int JJTMODULO = 76;
  public int JJTTRUNC_FUNCTION = 77;
  public int JJTADD_FUNCTION = 78;
  public int JJTCONTAINS_FUNCTION = 79;
  public int JJTCOALESCE_FUNCTION = 80;
  public int JJTIS_BIT_SET_FUNCTION = 81;
  public int JJTBIT_SET_OR_FUNCTION = 82;
  public int JJTIN_FUNCTION = 83;
  public int JJTBIT_SET_COUNT_FUNCTION = 84;
  public int JJTIS_NULL_FUNCTION = 85;
  public int JJTIS_NOT_FUNCTION = 86;
  public int JJTPIVOT = 87;
  public int JJTPIVOTTABLE = 88;
  public int JJTTOLONG_FUNCTION = 89;
  public int JJTTOSTRING_FUNCTION = 90;
  public int JJTTOASCII_FUNCTION = 91;
  public int JJTNUMERIC_PRIMARY = 92;
  public int JJTCAST = 93;
  public int JJTNEWTYPEVAR = 94;
  public int JJTSCALAR_SUBQUERY = 95;
  public int JJTSUBQUERY = 96;
  public int JJTVALUE_EXPRESSION_PRIMARY = 97;
  /**
   * true_para (98) and false_para (99) are separate ids, so a boolean literal's value can be told
   * from its node id alone.
   */
  public int JJTTRUE_PARA = 98;
  public int JJTFALSE_PARA = 99;
  public int JJTINTEGER = 100;
  public int JJTCOLUMN_REFERENCE = 101;
  public int JJTSET_FUNCTION_SPECIFICATION = 102;
  public int JJTSTRINGAGGREGATOR = 103;
  public int JJTSEP = 104;
  public int JJTDISPLAYHINT = 105;
  public int JJTAGGREGATORCOUNT = 106;
  public int JJTON = 107;
  public int JJTCOLUMN_NAME = 108;
  public int JJTCHARSTRING = 109;
  public int JJTTABLE_REFERENCE = 110;
  public int JJTTABLE_PRIMARY_OR_JOINED_TABLE = 111;
  public int JJTDERIVED_TABLE = 112;
  public int JJTTABLE_PRIMARY = 113;
  public int JJTTABLE_OR_QUERY_NAME = 114;
  /**
   * http (115), httppost (116), commandline (117) and backList (118) are consecutive ids in the
   * table-source part of the list.
   */
  public int JJTHTTP = 115;
  public int JJTHTTPPOST = 116;
  public int JJTCOMMANDLINE = 117;
  public int JJTBACKLIST = 118;
  public int JJTRECORD_STRUCTURE = 119;
  public int JJTCOLUMN = 120;
  /**
   * Ids 121 to 129 cover the join node kinds, from joined_table through cross_join;
   * JJTFULLOUTERJOIN = 124 looks up "fullOuterJoin".
   */
  public int JJTJOINED_TABLE = 121;
  public int JJTCROSS_JOIN_LATERAL = 122;
  public int JJTUNQUALIFIED_JOIN = 123;
  public int JJTFULLOUTERJOIN = 124;
  public int JJTQUALIFIED_JOIN = 125;
  public int JJTJOIN_SPECIFICATION = 126;
  public int JJTJOIN_CONDITION = 127;
  public int JJTJOIN_TYPE = 128;
  public int JJTCROSS_JOIN = 129;
  public int JJTTABLE_REFERENCE_LIST = 130;
  public int JJTUNIONTABLE = 131;
  public int JJTCORRELATION_NAME = 132;
  public int JJTMETHOD_NAME = 133;
  public int JJTTABLE_NAME = 134;
  public int JJTACTUAL_IDENTIFIER = 135;
  public int JJTREGULAR_IDENTIFIER = 136;
  public int JJTSINGLE_IDENTIFIER1 = 137;
  /**
   * The last id is 138, so jjtNodeName holds 139 entries. A new node type needs its constant and
   * its label added at the same position. If one is added without the other, every later lookup
   * returns the wrong label, or an index past the end throws ArrayIndexOutOfBoundsException.
   */
  public int JJTSINGLE_IDENTIFIER2 = 138;

  /**
   * Indexed by the JJT constants above; for example jjtNodeName[JJTAND] gives "and" and
   * jjtNodeName[JJTSINGLE_IDENTIFIER2] gives "single_identifier2".
   */
  public String[] jjtNodeName = {
    "Start",
    "call",
    "url",
    "createView",
    "json_each",
    "json_typeof",
    "json_object_keys",
    "json_array_length_function",
    "json_pretty_function",
    "array_to_string_function",
    "position_function",
    "array_function",
    "json_array_elements_function",
    "json_array_elements_text_function",
    "json_to_record_function",
    "textarea_to_recordset_function",
    "json_to_recordset_function",
    "xmldata",
    "xpathRoot",
    "xml_columns",
    "xml_column",
    "xml_column_path",
    "xml_column_name",
    "jsonPath",
    "textArray",
    "asJsonObject",
    "asText",
    "asJsonObjectByPath",
    "asTextByPath",
    "jsonNode",
    "arrayIndex",
    "select",
    "update",
    "write_active",
    "search_condition",
    "void",
    "Logical",
    "boolean_primary",
    "predicate",
    "comparison_predicate",
    "insert",
    "inactive",
    "delete",
    "query_expression",
    "table_expression",
    "from_clause",
    "where_clause",
    "order_by_clause",
    "sort_specification_list",
    "sort_specification",
    "sort_key",
    "ordering_specification",
    "select_list",
    "asterisk",
    "divide",
    "select_sublist",
    "derived_column",
    "as_clause",
    "setValue",
    "asn1Value",
    "arrayValue",
    "nullValue",
    "bytea",
    "wildcard",
    "insert_column_list",
    "column_name_list",
    "valueList",
    "value_expression",
    "LogicalExpression",
    "and",
    "or",
    "Relational",
    "AdditiveExpression",
    "plus",
    "minus",
    "MultiplicativeExpression",
    "modulo",
    "trunc_function",
    "add_function",
    "contains_function",
    "coalesce_function",
    "is_bit_set_function",
    "bit_set_or_function",
    "in_function",
    "bit_set_count_function",
    "is_null_function",
    "is_not_function",
    "pivot",
    "pivotTable",
    "toLong_function",
    "toString_function",
    "toAscii_function",
    "numeric_primary",
    "cast",
    "newTypeVar",
    "scalar_subquery",
    "subquery",
    "value_expression_primary",
    "true_para",
    "false_para",
    "integer",
    "column_reference",
    "set_function_specification",
    "stringAggregator",
    "sep",
    "displayHint",
    "aggregatorCount",
    "on",
    "column_name",
    "CharString",
    "table_reference",
    "table_primary_or_joined_table",
    "derived_table",
    "table_primary",
    "table_or_query_name",
    "http",
    "httppost",
    "commandline",
    "backList",
    "record_structure",
    "column",
    "joined_table",
    "cross_join_lateral",
    "unqualified_join",
    "fullOuterJoin",
    "qualified_join",
    "join_specification",
    "join_condition",
    "join_type",
    "cross_join",
    "table_reference_list",
    "unionTable",
    "correlation_name",
    "method_name",
    "table_name",
    "actual_identifier",
    "regular_identifier",
    "single_identifier1",
    "single_identifier2",
  };
}
