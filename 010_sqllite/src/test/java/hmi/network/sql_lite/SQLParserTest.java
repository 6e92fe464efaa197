package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.types.MacAddress;
import hmi.network.mib.Mib;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The grammar against the statements written in the code and the tree shapes the walkers read.
 * Statements, search conditions and values go through SQLTransformer; the lexer test reads the
 * tokens of a parser of its own.
 */
class SQLParserTest {

  private static final SQLParser PARSER = new SQLParser(InputStream.nullInputStream(), Charset.defaultCharset());

  private static final SQLTransformer TRANSFORMER = new SQLTransformer(new MibMetaData(new Mib(), null), new HashMap<>(), new XmlJavaDocHelper());

  private static SQLStart parse(String sql) throws SQLException {
    return TRANSFORMER.parse(sql);
  }

  /** "name[:value](child[:value],...)" of the k-th node called name, in pre-order. */
  private static String shape(SimpleNode root, String name, int k) {
    List<SimpleNode> found = new ArrayList<>();
    collect(root, name, found);
    SimpleNode n = found.get(k);
    StringJoiner kids = new StringJoiner(",", "(", ")").setEmptyValue("");
    IntStream.range(0, n.jjtGetNumChildren()).forEach(i -> kids.add(label((SimpleNode) n.jjtGetChild(i))));
    return label(n) + kids;
  }

  private static String label(SimpleNode n) {
    Object v = n.jjtGetValue();
    return n + (v == null ? "" : ":" + (v instanceof String[] ? Arrays.toString((String[]) v) : v));
  }

  private static void collect(SimpleNode n, String name, List<SimpleNode> found) {
    if (n.toString().equals(name)) {
      found.add(n);
    }
    IntStream.range(0, n.jjtGetNumChildren()).forEach(i -> collect((SimpleNode) n.jjtGetChild(i), name, found));
  }

  /** The statements of the code (back end, demos, connection, view access control, SQLUtils). */
  @ParameterizedTest
  @ValueSource(strings = {
      "select * from [systemUtility.status.systemUptime.get]",
      "select sysName from SNMPv2_MIB.system",
      "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmContextEntry;select * from [SNMP-VIEW-BASED-ACM-MIB].vacmSecurityToGroupEntry;"
          + "select * from [SNMP-VIEW-BASED-ACM-MIB].vacmAccessEntry;select * from [SNMP-VIEW-BASED-ACM-MIB].vacmViewTreeFamilyEntry",
      "select Argument1 as Username, Privilege, Encrypted, Password from [users\\_config\\_global\\_get]",
      "select coalesce(hm2AgentSwitchIpInterfaceEntry.hm2AgentSwitchIpInterfaceIfIndex, hm2AgentSwitchSecondaryAddressEntry.hm2AgentSwitchIpInterfaceIfIndex)"
          + " as index from HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchIpInterfaceEntry full outer join"
          + " HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchSecondaryAddressEntry order by index",
      "select sysName from system", "select * from system", "select ifName, ifEntry.ifIndex, ifAdminStatus from ifEntry natural join ifXEntry",
      "SELECT lldpLocPortNum, lldpLocPortIdSubtype, lldpLocPortId, lldpLocPortDesc FROM lldpLocPortEntry", "SELECT sysName, sysDescr from system",
      "SELECT Argument1, ChassisId, PortId, PortDescription, SystemName from [lldp.status.neighbors.get]", "select * from [port.namemap.get]",
      "select Hostname from [systemUtility.config.systemInfo.get]", "select macAddress from [ip.status.interface.link.get]",
      "update hm2DeviceMgmtSoftwareVersionGroup set hm2DevMgmtSwVersAllowUnsigned=1", "update hm2DeviceMgmtActionGroup set hm2DevMgmtActionReset=2",
      "call '{ \"method\": \"systemUtility.control.reboot.set\",\"params\": [1, {\"Type\": \"coldReboot\"}],\"id\": 1, \"jsonrpc\": \"2.0\"}'",
      "select * from a;select * from b", "select a, b from [my-db].t", "select a from t;delete from t", "update  T set rs = 2",
      "update  T set a = \"x\", b = 5, c = E\\x0aff, d = true", "update T SET a = \"v\" WHERE k = 3 and n = \"x\"",
      "insert into t (a,b) values (1,\"x\")", "SELECT * FROM SNMPv2_MIB.system; select to_long(x), {1,2}, '{a,b}' from t;",
      "Select * from t -- c", "create view v as select a from t"})
  void corpusParsesOneChildPerStatement(String sql) throws SQLException {
    assertEquals(sql.split(";").length, parse(sql).jjtGetNumChildren());
  }

  static Stream<String[]> shapes() {
    String sys = "select * from [systemUtility.status.systemUptime.get]";
    String demo = "select coalesce(a.x, b.x) as index from NS.a full outer join NS.b order by index";
    String join = "select a.x, b.y from t as a left outer join u b on a.k = b.k where a.x > 3";
    String lateral = "select * from (select content from http('http://h/x')) as r cross join lateral json_to_recordset(r.content::json) as x(b text, c int)";
    String cli = "select * from commandline('show port', '#', back('exit', '#')) cross join lateral textarea_to_recordset('(?<b>\\w+)') x(b text)";
    String where = "select * from t where a = 1 and not b <> 'x' or c in (select d from u)";
    String upd = "update  T set a = \"x\", b = 5, c = E\\x0aff, d = true write active (a) where k = 3";
    String ins = "insert into t (a, b) values (1, \"x\"), (?, -5) inactive";
    String xml = "select * from xmltable('//row' passing content::xml columns a int, \"b c\" text path 'x/b')";
    String fn = "select to_long(x), {1,2}, '{a,b}', count(*), string_agg(n, ',') from t";
    String json = "select j->'a'->>0, j#>>'{a,b}', j::json->'k' as v, json_array_elements(j)->'x' from t";
    String arith = "select a + 2 * b - c % 3, x & 4 from t where a = 0x0A1F";
    return Stream.of(
        new String[] {sys, "query_expression", "0", "query_expression(select_list,table_expression)"},
        new String[] {sys, "select_list", "0", "select_list(asterisk)"},
        new String[] {sys, "regular_identifier", "0", "regular_identifier:[null, systemUtility.status.systemUptime.get](jsonPath)"},
        new String[] {"select * from [SNMP-VIEW-BASED-ACM-MIB].vacmContextEntry", "regular_identifier", "0", "regular_identifier:[SNMP-VIEW-BASED-ACM-MIB, vacmContextEntry](jsonPath)"},
        new String[] {"select sysName from SNMPv2_MIB.system", "regular_identifier", "1", "regular_identifier:[SNMPv2_MIB, system](jsonPath)"},
        new String[] {"select Argument1 as Username from [users\\_config\\_global\\_get]", "derived_column", "0", "derived_column(boolean_primary,as_clause)"},
        new String[] {"select Argument1 as Username from [users\\_config\\_global\\_get]", "regular_identifier", "2", "regular_identifier:[null, users\\_config\\_global\\_get](jsonPath)"},
        new String[] {demo, "select", "0", "select(query_expression,order_by_clause)"},
        new String[] {demo, "coalesce_function", "0", "coalesce_function(boolean_primary,boolean_primary)"},
        new String[] {demo, "table_primary_or_joined_table", "0", "table_primary_or_joined_table(table_primary,joined_table)"},
        new String[] {demo, "fullOuterJoin", "0", "fullOuterJoin(table_primary)"},
        new String[] {"select ifName, ifEntry.ifIndex from ifEntry natural join ifXEntry", "unqualified_join", "0", "unqualified_join(table_primary)"},
        new String[] {join, "qualified_join", "0", "qualified_join(table_primary,join_type:left,join_specification)"},
        new String[] {join, "table_primary", "0", "table_primary(table_or_query_name,correlation_name:a)"},
        new String[] {join, "join_condition", "0", "join_condition(search_condition)"},
        new String[] {join, "Relational", "1", "Relational:>(AdditiveExpression,AdditiveExpression)"},
        new String[] {"select * from t join u on t.a = u.a", "qualified_join", "0", "qualified_join(table_primary,join_type:inner,join_specification)"},
        new String[] {lateral, "derived_table", "0", "derived_table(select,correlation_name:r)"},
        new String[] {lateral, "http", "0", "http(url:http://h/x)"},
        new String[] {lateral, "cross_join_lateral", "0", "cross_join_lateral(json_to_recordset_function,record_structure:x)"},
        new String[] {lateral, "record_structure", "0", "record_structure:x(column:[b, text],column:[c, int])"},
        new String[] {cli, "commandline", "0", "commandline(CharString:show port,CharString:#,backList)"},
        new String[] {cli, "textarea_to_recordset_function", "0", "textarea_to_recordset_function(CharString:(?<b>\\w+))"},
        new String[] {"select * from json_to_recordset('[]') as x(a int)", "table_or_query_name", "0", "table_or_query_name(json_to_recordset_function,record_structure:x)"},
        new String[] {"select a from t union all select a from u union select b from v order by a", "select", "0", "select(query_expression,unionTable:all,unionTable,order_by_clause)"},
        new String[] {where, "Logical", "0", "Logical(boolean_primary,and,boolean_primary,or,boolean_primary)"},
        new String[] {where, "is_not_function", "0", "is_not_function(value_expression)"},
        new String[] {where, "Relational", "2", "Relational:in(AdditiveExpression,select)"},
        new String[] {"select * from t where x in 5", "Relational", "0", "Relational:in(AdditiveExpression,integer:5)"},
        new String[] {"select * from pivot('select a from t', 'select b from u')", "pivot", "0", "pivot(pivotTable:select a from t,pivotTable:select b from u)"},
        new String[] {upd, "update", "0", "update(table_name,setValue,setValue,setValue,setValue,write_active,search_condition)"},
        new String[] {upd, "asn1Value", "0", "asn1Value(CharString:x)"},
        new String[] {upd, "asn1Value", "2", "asn1Value(bytea:E\\x0aff)"},
        new String[] {upd, "write_active", "0", "write_active(column_name_list)"},
        new String[] {ins, "insert", "0", "insert(table_name,insert_column_list,valueList,valueList,inactive)"},
        new String[] {ins, "asn1Value", "2", "asn1Value(wildcard)"},
        new String[] {ins, "asn1Value", "3", "asn1Value(integer:-5)"},
        new String[] {"delete from NS.t where a = 1", "delete", "0", "delete(table_name,search_condition)"},
        new String[] {"call '{\"id\": 1}'", "call", "0", "call(CharString:{\"id\": 1})"},
        new String[] {"create view v as select a from t", "createView", "0", "createView(table_name,select)"},
        new String[] {xml, "xmldata", "0", "xmldata(xpathRoot,value_expression,xml_columns)"},
        new String[] {xml, "xml_column", "1", "xml_column:text(xml_column_name,xml_column_path)"},
        new String[] {xml, "xml_column_name", "1", "xml_column_name(CharString:b c)"},
        new String[] {fn, "toLong_function", "0", "toLong_function(column_name)"},
        new String[] {fn, "arrayValue", "0", "arrayValue(asn1Value,asn1Value)"},
        new String[] {fn, "aggregatorCount", "0", "aggregatorCount(asterisk)"},
        new String[] {fn, "stringAggregator", "0", "stringAggregator(regular_identifier:[null, n],sep:,)"},
        new String[] {json, "jsonPath", "0", "jsonPath(asJsonObject,jsonNode:a,asText,arrayIndex:0)"},
        new String[] {json, "jsonPath", "1", "jsonPath(asTextByPath,textArray:{a,b})"},
        new String[] {json, "cast", "0", "cast(newTypeVar:json,jsonPath)"},
        new String[] {json, "json_array_elements_function", "0", "json_array_elements_function(value_expression,jsonPath)"},
        new String[] {arith, "AdditiveExpression", "0", "AdditiveExpression(MultiplicativeExpression,plus,MultiplicativeExpression,minus,MultiplicativeExpression)"},
        new String[] {arith, "MultiplicativeExpression", "1", "MultiplicativeExpression(numeric_primary,asterisk,numeric_primary)"},
        new String[] {arith, "value_expression", "1", "value_expression(LogicalExpression:&)"},
        new String[] {arith, "integer", "3", "integer:x0A1F"},
        new String[] {"select t.* from t", "regular_identifier", "0", "regular_identifier:[t, *](asterisk,jsonPath)"});
  }

  /** Child order and node values that the walkers read. */
  @ParameterizedTest
  @MethodSource("shapes")
  void treeShapes(String sql, String node, String k, String expected) throws SQLException {
    SQLStart root = parse(sql);
    assertEquals(expected, shape(root, node, Integer.parseInt(k)));
    List<SimpleNode> relations = new ArrayList<>();
    collect(root, "Relational", relations); // Column.isSubSelectIn compares the value with == "in"
    relations.stream().filter(r -> "in".equals(r.jjtGetValue())).forEach(r -> assertSame("in", r.jjtGetValue()));
  }

  /** parseSearchCondition (no EOF: the rest of the text is left) and parseValue. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "x <> NULL)|search_condition(boolean_primary)",
      "vacmGroupName = \"g\" and vacmAccessContextPrefix = \"\" and vacmAccessSecurityModel = 3|search_condition(Logical)",
      "vacmSecurityModel = 3 and vacmSecurityName =  \"u\"|search_condition(Logical)",
      "\"abc\"|asn1Value(CharString:abc)", "-5|asn1Value(integer:-5)", "E\"a\\x22b\\x41x\"|asn1Value(CharString:a\"bAx)", "E\"a\\xZZ\"|asn1Value(CharString:a\\xZZ)",
      "{\"a\",1}|asn1Value(arrayValue)", "E\\x0|asn1Value(bytea:E\\x0)", "?|asn1Value(wildcard)", "NULL|asn1Value(nullValue)"})
  void searchConditionAndValue(String text, String expected) throws SQLException {
    SimpleNode n = expected.startsWith("search") ? TRANSFORMER.parseSearchCondition(text) : TRANSFORMER.parseValue(text);
    assertEquals(expected, shape(n, n.toString(), 0));
  }

  /** Functions evaluated on a row: trunc keeps the vendor part of a MAC, to_string writes two hex digits a byte. */
  @Test
  void truncAndToStringOnARow() throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(List.of(new Attribute("a")));
    rs.createAndAddEntry().setValue(1, new byte[] {0x0a, (byte) 0x80, (byte) 0xff});
    List<SimpleNode> found = new ArrayList<>();
    collect(parse("select trunc(\"00:80:63:aa:bb:cc\"::macAddr), to_string(a) from t"), "value_expression", found);
    Expression expression = new Expression(rs.getFirstEntry());
    assertEquals("00:80:63:00:00:00", ((MacAddress) expression.evaluateValueExpression((SQLvalue_expression) found.get(0))).toFormattedString());
    assertEquals("0a 80 ff", expression.evaluateValueExpression((SQLvalue_expression) found.get(2)));
  }

  static IntStream tokenKinds() {
    return IntStream.range(6, SQLParserConstants.tokenImage.length)
        .filter(k -> (k < 17 || k > 19) && (k < 107 || k > 111));
  }

  /** Every keyword and literal lexes to the kind of the kept SQLParserConstants. */
  @ParameterizedTest
  @MethodSource("tokenKinds")
  void tokenKindsMatchKeptConstants(int kind) {
    String image = SQLParserConstants.tokenImage[kind];
    String inner = image.substring(1, image.length() - 1);
    List<String> texts;
    if (image.startsWith("\"")) {
      texts = List.of(inner.replace("\\\"", "\""));
      assertEquals(texts.get(0), SQLParserTokenManager.jjstrLiteralImages[kind]);
    } else if (kind == SQLParserConstants.INTEGER_LITERAL || kind > 100) {
      texts = List.of(new String[] {"0x1F", "\"a\"", "'it''s'", "E\"a\\x22\"", "[a-b.c]", "#ifName_2", "E\\x0aff"}[Math.max(0, kind - 100)]);
    } else {
      String word = kind == SQLParserConstants.HTTPGET ? "http" : inner;
      texts = List.of(word.toLowerCase(Locale.ROOT), word.toUpperCase(Locale.ROOT));
    }
    for (String text : texts) {
      PARSER.ReInit(new StringReader(text));
      Token t = PARSER.getNextToken();
      assertEquals(kind, t.kind, text);
      assertEquals(SQLParserConstants.EOF, PARSER.getNextToken().kind, text);
    }
  }

  /** Malformed text: SQLSyntaxErrorException caused by ParseException, or TokenMgrException for a bad character, with the position. */
  @ParameterizedTest
  @ValueSource(strings = {"", "   ", "select from t", "select * from", "select * from t where", "select a from t;;select b from u",
      "update t set", "insert into t values ()", "select a b c from t", "select * from a.b.c", "delete t",
      "select $ from t", "select * from t where a = 'open", "select * from t where a = #"})
  void malformedStatementsFailWithPosition(String sql) {
    Throwable e = assertThrows(SQLSyntaxErrorException.class, () -> parse(sql)).getCause();
    assertTrue(e instanceof ParseException || e instanceof TokenMgrException, e.toString());
    assertTrue(e.getMessage().matches("(?s).*line \\d+, column \\d+.*"), e.getMessage());
  }
}
