package hmi.network.sql_lite;

/**
 * Token literal values and constants.
 */
public interface SQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 16;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 17;
  /** RegularExpression Id. */
  int HEX_LITERAL = 18;
  /** RegularExpression Id. */
  int OCTAL_LITERAL = 19;
  /** RegularExpression Id. */
  int CALL = 20;
  /** RegularExpression Id. */
  int AS = 21;
  /** RegularExpression Id. */
  int ORDER = 22;
  /** RegularExpression Id. */
  int BY = 23;
  /** RegularExpression Id. */
  int SELECT = 24;
  /** RegularExpression Id. */
  int SET = 25;
  /** RegularExpression Id. */
  int COUNT = 26;
  /** RegularExpression Id. */
  int STRING_AGG = 27;
  /** RegularExpression Id. */
  int DELETE = 28;
  /** RegularExpression Id. */
  int VALUES = 29;
  /** RegularExpression Id. */
  int INSERT = 30;
  /** RegularExpression Id. */
  int INTO = 31;
  /** RegularExpression Id. */
  int WHERE = 32;
  /** RegularExpression Id. */
  int UPDATE = 33;
  /** RegularExpression Id. */
  int UNION = 34;
  /** RegularExpression Id. */
  int FROM = 35;
  /** RegularExpression Id. */
  int JOIN = 36;
  /** RegularExpression Id. */
  int LEFT = 37;
  /** RegularExpression Id. */
  int INNER = 38;
  /** RegularExpression Id. */
  int NATURAL = 39;
  /** RegularExpression Id. */
  int FULL = 40;
  /** RegularExpression Id. */
  int OUTER = 41;
  /** RegularExpression Id. */
  int ASC = 42;
  /** RegularExpression Id. */
  int DESC = 43;
  /** RegularExpression Id. */
  int WRITE = 44;
  /** RegularExpression Id. */
  int ACTIVE = 45;
  /** RegularExpression Id. */
  int INACTIVE = 46;
  /** RegularExpression Id. */
  int ALL = 47;
  /** RegularExpression Id. */
  int TRUE = 48;
  /** RegularExpression Id. */
  int WILDCARD = 49;
  /** RegularExpression Id. */
  int FALSE = 50;
  /** RegularExpression Id. */
  int ON = 51;
  /** RegularExpression Id. */
  int AND = 52;
  /** RegularExpression Id. */
  int OR = 53;
  /** RegularExpression Id. */
  int NOT = 54;
  /** RegularExpression Id. */
  int IN = 55;
  /** RegularExpression Id. */
  int IN_ = 56;
  /** RegularExpression Id. */
  int asterisk = 57;
  /** RegularExpression Id. */
  int MODULO_OPERATOR = 58;
  /** RegularExpression Id. */
  int DIVISION_SLASH = 59;
  /** RegularExpression Id. */
  int CREATE = 60;
  /** RegularExpression Id. */
  int VIEW = 61;
  /** RegularExpression Id. */
  int DOT = 62;
  /** RegularExpression Id. */
  int PIVOT = 63;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE = 64;
  /** RegularExpression Id. */
  int IS_BIT_SET = 65;
  /** RegularExpression Id. */
  int BIT_SET_OR = 66;
  /** RegularExpression Id. */
  int BIT_SET_COUNT = 67;
  /** RegularExpression Id. */
  int IS_NULL = 68;
  /** RegularExpression Id. */
  int TO_GAUGE = 69;
  /** RegularExpression Id. */
  int TRUNC = 70;
  /** RegularExpression Id. */
  int TO_ASCII = 71;
  /** RegularExpression Id. */
  int COALESCE = 72;
  /** RegularExpression Id. */
  int TO_STRING = 73;
  /** RegularExpression Id. */
  int TO_LONG = 74;
  /** RegularExpression Id. */
  int CONTAINS = 75;
  /** RegularExpression Id. */
  int CROSS = 76;
  /** RegularExpression Id. */
  int LATERAL = 77;
  /** RegularExpression Id. */
  int JSON_OBJECT_KEYS = 78;
  /** RegularExpression Id. */
  int JSON_ARRAY_LENGTH = 79;
  /** RegularExpression Id. */
  int JSON_PRETTY = 80;
  /** RegularExpression Id. */
  int ARRAY_TO_STRING = 81;
  /** RegularExpression Id. */
  int ARRAY = 82;
  /** RegularExpression Id. */
  int POSITION = 83;
  /** RegularExpression Id. */
  int JSON_ARRAY_ELEMENTS = 84;
  /** RegularExpression Id. */
  int JSON_ARRAY_ELEMENTS_TEXT = 85;
  /** RegularExpression Id. */
  int JSON_TO_RECORD = 86;
  /** RegularExpression Id. */
  int JSON_TO_RECORDSET = 87;
  /** RegularExpression Id. */
  int TEXTAREA_TO_RECORDSET = 88;
  /** RegularExpression Id. */
  int NULL = 89;
  /** RegularExpression Id. */
  int XMLTABLE = 90;
  /** RegularExpression Id. */
  int COMMANDLINE = 91;
  /** RegularExpression Id. */
  int BACK = 92;
  /** RegularExpression Id. */
  int COLUMNS = 93;
  /** RegularExpression Id. */
  int PASSING = 94;
  /** RegularExpression Id. */
  int PATH = 95;
  /** RegularExpression Id. */
  int JSON_EACH = 96;
  /** RegularExpression Id. */
  int JSON_TYPEOF = 97;
  /** RegularExpression Id. */
  int HTTPGET = 98;
  /** RegularExpression Id. */
  int HTTPPOST = 99;
  /** RegularExpression Id. */
  int ADD_INTEGER = 100;
  /** RegularExpression Id. */
  int DOUBLE_QUOTED_STRING = 101;
  /** RegularExpression Id. */
  int SINGLE_QUOTED_STRING = 102;
  /** RegularExpression Id. */
  int CSTYLE_ESCAPED_CHARSTRING = 103;
  /** RegularExpression Id. */
  int SQUAREBRACKET_STRING = 104;
  /** RegularExpression Id. */
  int IDENTIFIER = 105;
  /** RegularExpression Id. */
  int BYTEA_LITERAL = 106;
  /** RegularExpression Id. */
  int LETTER = 107;
  /** RegularExpression Id. */
  int DIGIT = 108;
  /** RegularExpression Id. */
  int CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE = 109;
  /** RegularExpression Id. */
  int CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET = 110;
  /** RegularExpression Id. */
  int CHAR_STRING_CONTENT_WITHOUT_SINGLE_QUOTE = 111;
  /** RegularExpression Id. */
  int COMMA = 112;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
      "<token of kind 5>",
    "\";\"",
    "\"(\"",
    "\")\"",
    "\"->\"",
    "\"->>\"",
    "\"#>\"",
    "\"#>>\"",
    "\"=\"",
    "\"{\"",
    "\"}\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<CALL>",
    "<AS>",
    "<ORDER>",
    "<BY>",
    "<SELECT>",
    "<SET>",
    "<COUNT>",
    "<STRING_AGG>",
    "<DELETE>",
    "<VALUES>",
    "<INSERT>",
    "<INTO>",
    "<WHERE>",
    "<UPDATE>",
    "<UNION>",
    "<FROM>",
    "<JOIN>",
    "<LEFT>",
    "<INNER>",
    "<NATURAL>",
    "<FULL>",
    "<OUTER>",
    "<ASC>",
    "<DESC>",
    "<WRITE>",
    "<ACTIVE>",
    "<INACTIVE>",
    "<ALL>",
    "<TRUE>",
    "\"?\"",
    "<FALSE>",
    "<ON>",
    "<AND>",
    "<OR>",
    "<NOT>",
    "<IN>",
    "<IN_>",
    "\"*\"",
    "\"%\"",
    "\"/\"",
    "<CREATE>",
    "<VIEW>",
    "\".\"",
    "<PIVOT>",
    "\"\\\"\"",
    "<IS_BIT_SET>",
    "<BIT_SET_OR>",
    "<BIT_SET_COUNT>",
    "<IS_NULL>",
    "<TO_GAUGE>",
    "<TRUNC>",
    "<TO_ASCII>",
    "<COALESCE>",
    "<TO_STRING>",
    "<TO_LONG>",
    "<CONTAINS>",
    "<CROSS>",
    "<LATERAL>",
    "<JSON_OBJECT_KEYS>",
    "<JSON_ARRAY_LENGTH>",
    "<JSON_PRETTY>",
    "<ARRAY_TO_STRING>",
    "<ARRAY>",
    "<POSITION>",
    "<JSON_ARRAY_ELEMENTS>",
    "<JSON_ARRAY_ELEMENTS_TEXT>",
    "<JSON_TO_RECORD>",
    "<JSON_TO_RECORDSET>",
    "<TEXTAREA_TO_RECORDSET>",
    "<NULL>",
    "<XMLTABLE>",
    "<COMMANDLINE>",
    "<BACK>",
    "<COLUMNS>",
    "<PASSING>",
    "<PATH>",
    "<JSON_EACH>",
    "<JSON_TYPEOF>",
    "<HTTPGET>",
    "<HTTPPOST>",
    "<ADD_INTEGER>",
    "<DOUBLE_QUOTED_STRING>",
    "<SINGLE_QUOTED_STRING>",
    "<CSTYLE_ESCAPED_CHARSTRING>",
    "<SQUAREBRACKET_STRING>",
    "<IDENTIFIER>",
    "<BYTEA_LITERAL>",
    "<LETTER>",
    "<DIGIT>",
    "<CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE>",
    "<CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET>",
    "<CHAR_STRING_CONTENT_WITHOUT_SINGLE_QUOTE>",
    "\",\"",
    "\"&\"",
    "\"|\"",
    "\"^\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"<>\"",
    "\"@>\"",
    "\"<@\"",
    "\"+\"",
    "\"-\"",
    "\"::\"",
  };

}
