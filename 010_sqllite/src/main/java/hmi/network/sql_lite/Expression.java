/*
 * Evaluates parsed SQL syntax-tree nodes against one source of data and produces Java values such
 * as Integer, Long, String, Boolean, byte arrays, JSON values, IPv4 and MAC addresses, timestamps
 * and dates. Evaluation descends recursively. Search conditions and select-list columns reach
 * boolean primaries and AND/OR chains, value expressions split into relational, bitwise, additive,
 * multiplicative and unary levels, and unary nodes dispatch to literals, column references, casts
 * and built-in functions. Column values come from the source result-set row, then from an outer
 * row for correlated names, or from a MIB table entry when no row is set. Nested selects run
 * through the adapter with the request map, so both must be assigned before such expressions are
 * evaluated. Unsupported node kinds or operand type pairings end in
 * SQLFeatureNotSupportedException.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.BitSetUtils;
import hmi.network.mib.table.MibTableEntry;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParsingException;

import org.w3c.dom.Document;

/**
 * Holds one evaluation context built per row or per MIB entry. No evaluation method changes its
 * fields, so one instance can evaluate several expressions against the same source.
 */
public class Expression {
    /**
     * Row whose columns are read first by column references and identifiers; the metadata of its
     * outer result set decides whether a name belongs to it. It is null in the MIB-entry, XML-only
     * and no-argument contexts.
     */
    private final NavigableResultSet.Entry sourceEntry;
    /**
     * Row of an enclosing query. It is consulted only when a name is absent from the source row's
     * metadata or when a lookup throws IllegalArgumentException; when it is null, such lookups
     * throw.
     */
    private final NavigableResultSet.Entry outerEntry;
    /**
     * Read by column references only when sourceEntry is null. It is the one non-final source
     * field, and only the MIB constructor assigns it.
     */
    private MibTableEntry sourceMibTableEntry;
    /**
     * Parses text into a DOM Document for the xml cast and is handed to SelectStmt for nested
     * selects. Most constructors leave it null.
     */
    private final XmlDocHelper xmlHelper;

    /**
     * Passed to the adapter whenever a nested select or an IN subselect is evaluated. No
     * constructor sets it, so the caller assigns it.
     */
    Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap;
    /**
     * Supplies metadata and the evaluator for nested selects. Both subselect paths dereference it,
     * so it must be assigned before any expression containing a select is evaluated.
     */
    SQLDataProviderAdapter adapter;

    /**
     * Context without any data source: only literals and functions over them can be evaluated,
     * because column lookups dereference a source.
     */
    Expression() {
        sourceEntry = null;
        outerEntry = null;
        xmlHelper = null;
    }

    /**
     * Single-row context. An identifier missing from this row's metadata throws, because there is
     * no outer row to fall back on.
     */
    Expression(NavigableResultSet.Entry sourceEntry) {
        this.sourceEntry = sourceEntry;
        this.outerEntry = null;
        this.xmlHelper = null;
    }

    /**
     * Correlated context: names resolve in sourceEntry first and then in outerEntry.
     */
    public Expression(NavigableResultSet.Entry sourceEntry, NavigableResultSet.Entry outerEntry) {
        this.sourceEntry = sourceEntry;
        this.outerEntry = outerEntry;
        this.xmlHelper = null;
    }

    /**
     * Reads columns from a MIB table entry, converting each raw value by its attribute syntax.
     */
    Expression(MibTableEntry entry) {
        this.sourceMibTableEntry = entry;
        this.sourceEntry = null;
        this.outerEntry = null;
        this.xmlHelper = null;
    }

    /**
     * Context for xml casts that has no row.
     */
    Expression(XmlDocHelper xmlHelper) {
        this.xmlHelper = xmlHelper;
        this.sourceEntry = null;
        this.outerEntry = null;
    }

    /**
     * Row context that can also parse xml casts and pass the helper on to nested selects.
     */
    Expression(XmlDocHelper xmlHelper, NavigableResultSet.Entry entry) {
        this.sourceEntry = entry;
        this.sourceMibTableEntry = null;
        this.outerEntry = null;
        this.xmlHelper = xmlHelper;
    }



    /**
     * Works out how many output rows a select list yields by evaluating the derived column of each
     * item. A scalar counts as one row, a List counts as its size, and the largest count wins.
     * Example: items yielding an Integer and a three-element List give max(1, 3) = 3. A null
     * result sets the count back to zero at that item, so only later items can raise it again. Any
     * other result type is rejected with its class name.
     */
    int evaluateRowCount(SQLselect_list selectListNode) throws SQLException {
        int rowCount = 0;
        for (int i=0;i<selectListNode.jjtGetNumChildren();i++) {
            SimpleNode selectSubList = (SimpleNode) selectListNode.jjtGetChild(i);
            Object result = evaluateDerivedColumn((SQLderived_column) selectSubList.jjtGetChild(0));
            if (result instanceof Boolean || result instanceof Integer || result instanceof String || result instanceof JsonArray || result instanceof SelectStmt || result instanceof JsonObject || result instanceof IPv4InterfaceAddress || result instanceof Long || result instanceof MacAddress || result instanceof Timestamp || result instanceof Date) {
                rowCount = Math.max(rowCount, 1);
            } else if (result instanceof List) {
                List list = (List) result;
                rowCount = Math.max(rowCount, list.size());
            } else if (result==null) {
                rowCount = 0;
            } else {
                throw new SQLFeatureNotSupportedException(result.getClass().getName());
            }
        }
        return rowCount;
    }

    /**
     * A derived column is either one boolean primary or an AND/OR chain of them. The result is
     * whatever the underlying value expression produces, not necessarily a Boolean.
     */
    Object evaluateDerivedColumn(SQLderived_column derivedColumn) throws SQLException {
        Node childNode = derivedColumn.jjtGetChild(0);
        if (childNode instanceof SQLboolean_primary) {
            return evaluateBooleanPrimary((SQLboolean_primary) childNode);
        } else if (childNode instanceof SQLLogical) {
            return evaluateLogical((SQLLogical) childNode);
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * Dispatches on the first child only: arithmetic, bitwise (&, |, ^) or comparison.
     */
    Object evaluateValueExpression(SQLvalue_expression valueExpressionNode) throws SQLException {
        Node childNode = valueExpressionNode.jjtGetChild(0);
        if (childNode instanceof SQLAdditiveExpression) {
            return evaluateAdditive((SQLAdditiveExpression) childNode);
        } else if (childNode instanceof SQLLogicalExpression) {
            return evaluateLogicalExpression((SQLLogicalExpression) childNode);
        } else if (childNode instanceof SQLRelational) {
            return evaluateRelational((SQLRelational) childNode);
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * Evaluates the left operand once, then the right operand inside each branch, because for IN
     * the right child is a select or an integer literal rather than an additive expression.
     * Numbers compare through longValue, so fractions are dropped: 1.5 = 1 evaluates to true. IPv4
     * comparisons delegate to IPv4InterfaceAddress, and every branch yields a Boolean.
     */
    private Object evaluateRelational(SQLRelational node) throws SQLException {
        Object result;
        Object o1 = evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(0));
        String op = node.jjtGetValue().toString();
        switch (op) {
            // Inequality treats two nulls as equal (false) and exactly one null as different
            // (true). The null branches return directly instead of reaching the break.
            case "<>":
                Object o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  !o1.equals(o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() != ((Number)o2).longValue();
                } else if (o1 instanceof String && o2 instanceof String) {
                    result =  ! o1.equals(o2);
                } else if (o1 instanceof Boolean && o2 instanceof Boolean) {
                    result = !o1.equals(o2);
                } else if (o1!=null && o2 == null) {
                    return true;
                } else if (o1==null && o2!=null) {
                    return true;
                } else if (o1==null && o2==null) {
                    return false;
                } else {
                    throw new SQLFeatureNotSupportedException("Not equal operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            // Ordering comparisons accept only two IPv4 addresses or two numbers. Null or mixed
            // operands throw with both class names.
            case "<=":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  ((IPv4InterfaceAddress)o1).lessOrEqual((IPv4InterfaceAddress) o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() <= ((Number)o2).longValue();
                } else {
                    throw new SQLFeatureNotSupportedException("Less-Than or Equal To operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            case ">=":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  ((IPv4InterfaceAddress)o1).greatorOrEqual((IPv4InterfaceAddress) o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() >= ((Number)o2).longValue();
                } else {
                    throw new SQLFeatureNotSupportedException("Greater-Than or Equal To operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            case "<":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  ((IPv4InterfaceAddress)o1).lessThen((IPv4InterfaceAddress) o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() < ((Number)o2).longValue();
                } else {
                    throw new SQLFeatureNotSupportedException("Less-Than operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            case ">":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  ((IPv4InterfaceAddress)o1).greatorThen((IPv4InterfaceAddress) o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() > ((Number)o2).longValue();
                } else {
                    throw new SQLFeatureNotSupportedException("Greater-Than operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            // Null checks come before any type test, so two nulls are equal and a single null
            // equals nothing. Byte arrays compare by content through Arrays.equals; strings,
            // addresses, MAC addresses and booleans compare through equals.
            case "=":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if ( (o1==null && o2!=null) || (o1!=null && o2==null) ) {
                    return false;
                } else if (o1==null && o2==null) {
                    return true;
                } else if (o1 instanceof String && o2 instanceof String) {
                    result =  o1.equals(o2);
                } else if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
                    result =  o1.equals(o2);
                } else if (o1 instanceof MacAddress && o2 instanceof MacAddress) {
                    result =  o1.equals(o2);
                } else if (o1 instanceof Number && o2 instanceof Number) {
                    result =  ((Number)o1).longValue() == ((Number)o2).longValue();
                } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
                    result =  Arrays.equals((byte[])o1, (byte[])o2);
                } else if (o1 == null && o2 instanceof Number) {
                    result=false;
                } else if (o1 instanceof Number && o2 == null) {
                    result=false;
                } else if (o1 instanceof Boolean && o2 instanceof Boolean) {
                    result =  o1.equals(o2);
                } else {
                    throw new SQLFeatureNotSupportedException("Equal operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            // IN compares an Integer left side with one integer literal or a one-column subselect.
            // Any other left type throws before the right side is looked at.
            case "in":
                Object rightNode = node.jjtGetChild(1);
                if (!(o1 instanceof Integer)) {
                    throw new SQLFeatureNotSupportedException("The IN operator is currently only implemented for numerous values as first operand", "22101");
                }

                Object rightOperand;
                if (rightNode instanceof SQLselect) {
                    // The subselect is built fresh from the right child and run through the
                    // adapter with this context's request map.
                    SelectStmt selectStmt = new SelectStmt(this.adapter.metaData,this.xmlHelper, null, (SQLselect) rightNode,null);
                    rightOperand = this.adapter.evaluateSingleQueryResponse(1, selectStmt, null, this.requestMap);
                } else if (rightNode instanceof SQLinteger) {
                    SQLinteger integerNode = (SQLinteger) rightNode;
                    rightOperand = Integer.valueOf(integerNode.jjtGetValue().toString());
                } else {
                    throw new SQLFeatureNotSupportedException("Only Integer values and Subselects returning an Integer are implemented for the IN operator", "22101");
                }

                if (rightOperand instanceof NavigableResultSet) {
                    NavigableResultSet rs = (NavigableResultSet) rightOperand;
                    if (rs.getMetaData().getColumnCount()!=1) {
                        throw new SQLFeatureNotSupportedException("Resultset for IN operator must contain exactly one column", "42001");
                    }
                    // Every row must hold at least one value that is null or of exactly the left
                    // operand's class. For example, an Integer matched against Long column values
                    // throws here rather than yielding false.
                    boolean operandsOfSameType = rs.getEntryList().stream().allMatch(entry -> entry.values().stream().anyMatch(o2Value -> o2Value == null || o2Value.getClass().equals(o1.getClass())));
                    if (!operandsOfSameType) {
                        throw new SQLFeatureNotSupportedException("Both operands for the IN operator have to be of the same type", "22102");
                    }
                    // True when the values of any row contain the left operand by equals; an empty
                    // result set yields false.
                    result = rs.getEntryList().stream().anyMatch(entry -> entry.values().contains(o1));
                } else if (rightOperand instanceof Integer) {
                    // A single literal reduces IN to equality, so 5 IN 5 is true.
                    result = Objects.equals(o1, rightOperand);
                } else {
                    throw new SQLFeatureNotSupportedException("Only Integer values and Subselects returning Integer values are implemented for the IN operator", "22101");
                }
                break;
            // JSON containment is true when the left object has every key of the right object with
            // an equal value. For example, {"a":1,"b":2} @> {"a":1} is true, while {"a":1} @>
            // {"a":2} is false. Checking the key sets first ensures that leftValue.get never
            // returns null inside the loop.
            case "@>":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof JsonObject && o2 instanceof JsonObject) {
                    JsonObject leftValue = (JsonObject) o1;
                    JsonObject rightValue = (JsonObject) o2;
                    result = leftValue.keySet().containsAll(rightValue.keySet());
                    if ((boolean)result) {
                        for (Map.Entry<String, JsonValue> entry : rightValue.entrySet()) {
                            JsonValue rightKeyValue = rightValue.get(entry.getKey());
                            if (!leftValue.get(entry.getKey()).equals(rightKeyValue)) {
                                result = false;
                                break;
                            }
                        }
                    }
                } else {
                    throw new SQLFeatureNotSupportedException("Contains range operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            // Reverse containment: the keys of the left object must all appear in the right object
            // with equal values, so {"a":1} <@ {"a":1,"b":2} is true.
            case "<@":
                o2= evaluateAdditive((SQLAdditiveExpression) node.jjtGetChild(1));
                if (o1 instanceof JsonObject && o2 instanceof JsonObject) {
                    JsonObject leftValue = (JsonObject) o1;
                    JsonObject rightValue = (JsonObject) o2;
                    result = rightValue.keySet().containsAll(leftValue.keySet());
                    if ((boolean)result) {
                        for (Map.Entry<String, JsonValue> entry : leftValue.entrySet()) {
                            JsonValue rightKeyValue = rightValue.get(entry.getKey());
                            if (!leftValue.get(entry.getKey()).equals(rightKeyValue)) {
                                result = false;
                                break;
                            }
                        }
                    }
                } else {
                    throw new SQLFeatureNotSupportedException("Range is contained by operator with unknown arguments " + getClassName(o1)  + " " + getClassName(o2));
                }
                break;
            default:
                throw new SQLFeatureNotSupportedException("Operator not supported: " + op);
        }
        return result;
    }

    /**
     * Children alternate operand, operator, operand, so the loop steps by two and folds left to
     * right: 10 - 3 + 2 gives (10 - 3) + 2 = 9. Each operator accepts only the listed type pairs,
     * and Integer arithmetic wraps on overflow as Java int does.
     */
    private Object evaluateAdditive(SQLAdditiveExpression node) throws SQLException {
        Object result = evaluateMultiplicative((SQLMultiplicativeExpression) node.jjtGetChild(0));
        Node operatorNode;
        for (int i=1; i<node.jjtGetNumChildren(); i+=2) {
            operatorNode = node.jjtGetChild(i);
            Object operand2 = evaluateMultiplicative((SQLMultiplicativeExpression) node.jjtGetChild(i+1));
            if (operatorNode instanceof SQLplus) {
                // Adding an Integer to an IPv4 address delegates to IPv4InterfaceAddress.plus.
                if (result instanceof IPv4InterfaceAddress && operand2 instanceof Integer) {
                    result = ((IPv4InterfaceAddress)result).plus((Integer) operand2);
                } else if (result instanceof Integer && operand2 instanceof Integer) {
                    result = ((Integer) result) + ((Integer)operand2);
                } else if (result instanceof Long && operand2 instanceof Long) {
                    result = ((Long) result) + ((Long)operand2);
                } else if (result instanceof BigDecimal && operand2 instanceof BigDecimal) {
                    result = ((BigDecimal) result).add((BigDecimal) operand2);
                } else if (result instanceof BigInteger && operand2 instanceof BigInteger) {
                    result = ((BigInteger) result).add((BigInteger) operand2);
                } else if (result==null && operand2==null) {
                    result = null;
                } else {
                    throw new SQLFeatureNotSupportedException(operatorNode.getClass().getName());
                }
            } else if (operatorNode instanceof SQLminus) {
                // Subtraction supports address minus count, address minus address, Integer minus
                // Integer, and Long minus Integer; the last keeps a Long result through numeric
                // promotion.
                if (result instanceof IPv4InterfaceAddress && operand2 instanceof Integer) {
                    result = ((IPv4InterfaceAddress)result).minus((Integer) operand2);
                } else if (result instanceof IPv4InterfaceAddress && operand2 instanceof IPv4InterfaceAddress) {
                    result = ((IPv4InterfaceAddress)result).minus((IPv4InterfaceAddress) operand2);
                } else if (result instanceof Integer && operand2 instanceof Integer) {
                    result = ((Integer) result) - ((Integer)operand2);
                } else if (result instanceof Long && operand2 instanceof Integer) {
                    result = ((Long) result) - ((Integer)operand2);
                } else {
                    throw new SQLFeatureNotSupportedException(operatorNode.getClass().getName());
                }
            } else {
                throw new SQLFeatureNotSupportedException(getClassName(operatorNode));
            }
        }

        return result;
    }

    /**
     * Uses the same left fold as the additive level, but both operands become int by parsing their
     * text. Integers and numeric strings work, while Long values beyond int range or null operands
     * fail. Example: 7 / 2 * 2 gives 3 * 2 = 6 because division truncates; dividing by zero throws
     * ArithmeticException.
     */
    private Object evaluateMultiplicative(SQLMultiplicativeExpression node) throws SQLException {
        Object result = evaluateUnaryExpression((SimpleNode) node.jjtGetChild(0));
        Node operatorNode;

        for (int i=1; i<node.jjtGetNumChildren(); i+=2) {
            operatorNode = node.jjtGetChild(i);
            Object operand2 = evaluateUnaryExpression((SimpleNode) node.jjtGetChild(i+1));
            if (operatorNode instanceof SQLdivide) {
                result = Integer.parseInt(result.toString()) / Integer.parseInt(operand2.toString());
            } else if (operatorNode instanceof SQLasterisk) {
                result = Integer.parseInt(result.toString()) * Integer.parseInt(operand2.toString());
            } else if (operatorNode instanceof SQLmodulo) {
                result = Integer.parseInt(result.toString()) % Integer.parseInt(operand2.toString());
            } else {
                throw new SQLFeatureNotSupportedException(getClassName(operatorNode));
            }
        }

        return result;
    }

    /**
     * Central dispatch for unary nodes: literals and columns through the numeric primary, built-in
     * functions, nested selects, parenthesised value expressions and boolean chains. An unknown
     * node class throws with its name.
     */
    private Object evaluateUnaryExpression(SimpleNode childNode) throws SQLException {
        Object result;
        if (childNode instanceof SQLnumeric_primary) {
            result = evaluateNumericPrimary((SQLnumeric_primary) childNode);

        } else if (childNode instanceof SQLtoString_function) {
            result = evaluateToStringFunction((SQLtoString_function) childNode);

        } else if (childNode instanceof SQLtoLong_function) {
            result = evaluateToLongFunction((SQLtoLong_function) childNode);

        } else if (childNode instanceof SQLcoalesce_function) {
            result = evaluateCoalesceFunction((SQLcoalesce_function) childNode);

        } else if (childNode instanceof SQLjson_array_length_function) {
            // json_array_length evaluates its argument as a JsonArray, and a null argument yields
            // 0 rather than null.
            result = evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));
            result = result==null? 0 : ((JsonArray) result).size();

        } else if (childNode instanceof SQLjson_array_elements_function) {
            // The path comes from child 1 and the value from child 0. A null value short-circuits
            // to null without touching the path.
            JsonPath jsonPath= new JsonPath((SQLjsonPath) childNode.jjtGetChild(1));
            result= evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));
            result = result==null? null : jsonPath.getChilds(result);

        } else if (childNode instanceof SQLjson_array_elements_text_function) {
            JsonPath jsonPath= new JsonPath((SQLjsonPath) childNode.jjtGetChild(1));
            result= evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));
            result = result==null? null : jsonPath.getChildsAsText(result);

        } else if (childNode instanceof SQLarray_to_string_function) {
            result = evaluateArrayToStringFunction((SQLarray_to_string_function) childNode);

        } else if (childNode instanceof SQLposition_function) {
            result = evaluatePositionFunction((SQLposition_function) childNode);

        } else if (childNode instanceof SQLarray_function) {
            // The array function splits the node's own text at commas.
            result = evaluateArrayFunction(((SQLarray_function) childNode).value.toString());

        } else if (childNode instanceof SQLjson_pretty_function) {
            result = evaluateJsonPrettyFunction((SQLjson_pretty_function) childNode);

        } else if (childNode instanceof SQLjson_object_keys) {
            // json_object_keys copies the key set into a new list, so evaluateRowCount counts one
            // row per key.
            JsonObject value = (JsonObject) evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));
            result = new ArrayList<String> (value.keySet());


        } else if (childNode instanceof SQLselect) {
            //create SelectStmt object and evaluate result
            SelectStmt selectStmt = new SelectStmt(this.adapter.metaData, this.xmlHelper, null, (SQLselect) childNode,null);
            // Scalar subselect: returns column 1 of the first row, or null when the subselect
            // returns no rows. Further rows and columns are ignored.
            NavigableResultSet rs = this.adapter.evaluateSingleQueryResponse(1,selectStmt,null, this.requestMap);
            result = rs.getEntryList().isEmpty() ? null: rs.getFirstEntry().getObject(1);

        } else if (childNode instanceof SQLadd_function) {
            result = evaluateAddFunction((SQLadd_function) childNode);

        } else if (childNode instanceof SQLtrunc_function) {
            MacAddress address = (MacAddress) evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));
            // Keeps the first eight characters of the address's formatted text, appends :00:00:00,
            // and parses the result back with MacAddress.create.
            result =  MacAddress.create(address.toFormattedString().substring(0,8) + ":00:00:00");

        } else if (childNode instanceof SQLis_bit_set_function) {
            result = evaluateIsBitSet((SQLis_bit_set_function) childNode);

        } else if (childNode instanceof SQLhttp){
            // The http node reads column 1 of the source row, so it needs a row context.
            result = sourceEntry.getObject(1);

        } else if (childNode instanceof SQLis_not_function) {
            // Negates a Boolean result; an argument that is not a Boolean fails the cast.
            result = ! (Boolean) evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(0));

        } else if (childNode instanceof SQLvalue_expression) {
            result = evaluateValueExpression((SQLvalue_expression) childNode);

        } else if (childNode instanceof SQLcontains_function) {
            result = evaluateContainsFunction((SQLcontains_function) childNode);

        } else if (childNode instanceof SQLbit_set_or_function) {
            result = evaluateBitSetOrFunction((SQLbit_set_or_function) childNode);

        } else if (childNode instanceof SQLin_function) {
            result = evaluateInFunction((SQLin_function) childNode);

        } else if (childNode instanceof SQLbit_set_count_function) {
            result = evaluateBitSetCountFunction((SQLbit_set_count_function) childNode);

        } else if (childNode instanceof SQLis_null_function) {
            result = evaluateIsNullFunction((SQLis_null_function) childNode);

        } else if (childNode instanceof SQLLogical) {
            result = evaluateLogical((SQLLogical) childNode);

        } else if (childNode instanceof SQLboolean_primary) {
            result = evaluateBooleanPrimary((SQLboolean_primary) childNode);

        } else {
            throw new SQLFeatureNotSupportedException(getClassName(childNode));
        }
        return result;
    }

    /**
     * Returns a 1-based position, or 0 when the substring is absent: searching b in abc gives
     * indexOf 1 plus 1 = 2. Both arguments must evaluate to Strings.
     */
    private int evaluatePositionFunction(SQLposition_function positionNode) throws SQLException {
        String subString = (String) evaluateValueExpression((SQLvalue_expression) positionNode.jjtGetChild(0));
        String string = (String) evaluateValueExpression((SQLvalue_expression) positionNode.jjtGetChild(1));
        return string.indexOf(subString)+1;
    }

    /**
     * Joins list elements by their toString, using child 1's literal as the separator; a null list
     * gives an empty string. Example: [1, 2, 3] with - gives 1-2-3.
     */
    private String evaluateArrayToStringFunction(SQLarray_to_string_function arrayToStringNode) throws SQLException {
        List l= (List) evaluateValueExpression((SQLvalue_expression) arrayToStringNode.jjtGetChild(0));
        String sep = ((SimpleNode) arrayToStringNode.jjtGetChild(1)).jjtGetValue().toString();
        StringBuilder sb = new StringBuilder();

        if (l!=null) {
            for (Object o : l) {
                // The separator is added only once the builder already holds text, so a leading
                // element whose text is empty gets no separator after it.
                if (!sb.toString().isEmpty()) {
                    sb.append(sep);
                }
                sb.append(o.toString());
            }
        }

        return sb.toString();
    }

    /**
     * StringTokenizer drops empty tokens, so a,,b yields [a, b] and an empty string yields an
     * empty list.
     */
    private List<String> evaluateArrayFunction(String stringResult) {
        StringTokenizer st = new StringTokenizer(stringResult,",");
        List<String> l= new ArrayList<>();
        while (st.hasMoreElements()) {
            l.add(st.nextToken());
        }
        return l;
    }

    /**
     * Only Integer column values are widened to Long; anything else, including null, throws.
     */
    private Long evaluateToLongFunction(SQLtoLong_function toLongNode) throws SQLException {
        Object value = evaluateColumnName((SQLcolumn_name) toLongNode.jjtGetChild(0));
        Long returnValue;
        if (value instanceof Integer) {
            returnValue = ((Integer) value).longValue();
        } else {
            throw new SQLFeatureNotSupportedException();
        }
        return returnValue;
    }

    /**
     * Renders a byte array as space-separated two-digit lowercase hex: {0x0A, 0xFF} gives 0a ff.
     * Strings and Integers pass through as text, while other types and null throw.
     */
    private String evaluateToStringFunction(SQLtoString_function toStringNode) throws SQLException {
        Object value = evaluateColumnName((SQLcolumn_name) toStringNode.jjtGetChild(0));
        String returnValue;
        if (value instanceof byte[]) {
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < ((byte[]) value).length; i++) {
                if (!ret.toString().isEmpty()) {
                    ret.append(" ");
                }
                // Masking with 0xff turns a negative byte such as -1 into 255 before conversion.
                // The zero padding keeps single-digit values two characters wide.
                String s = Integer.toHexString(((byte[]) value)[i] & 0xff);
                if (s.length() == 1) {
                    ret.append("0");
                }
                ret.append(s);
            }
            returnValue = ret.toString();
        } else if (value instanceof String) {
            returnValue = value.toString();
        } else if (value instanceof Integer) {
            returnValue = value.toString();
        } else {
            throw new SQLFeatureNotSupportedException();
        }
        return returnValue;
    }

    /**
     * Returns the first non-null argument in order and evaluates later arguments only when needed;
     * if all are null it returns null.
     */
    private Object evaluateCoalesceFunction(SQLcoalesce_function coalesceNode) throws SQLException {
        for (int i=0;i<coalesceNode.jjtGetNumChildren();i++) {
            Object value = evaluateBooleanPrimary((SQLboolean_primary) coalesceNode.jjtGetChild(i));
            if (value!=null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tests one bit of a byte array taken from an x-prefixed integer literal or from a column. A
     * null array or a negative index gives false, an index above Integer.MAX_VALUE throws, and bit
     * numbering follows BitSetUtils.toBitSet.
     */
    private Object evaluateIsBitSet(SQLis_bit_set_function childNode) throws SQLException {
        byte[] data;
        Node subNode = childNode.jjtGetChild(0);
        if (subNode instanceof SQLinteger) {
            data = (byte[])evaluateInteger((SQLinteger) subNode);
        } else {
            data= (byte[]) evaluateColumnName((SQLcolumn_name) subNode);
        }
        Number index = (Number) evaluateValueExpression((SQLvalue_expression) childNode.jjtGetChild(1));
        if (index.longValue()> Integer.MAX_VALUE) {
            throw new SQLFeatureNotSupportedException();
        }
        // Both guards are checked before conversion, so a null array never reaches BitSetUtils.
        Object result = data!=null && index.intValue()>=0 ? BitSetUtils.toBitSet(data).get(index.intValue()) : false;
        return result;
    }

    /**
     * Runs a substring test for two Strings or a contiguous-bytes test for two byte arrays. Any
     * other pairing, including nulls, throws with both class names.
     */
    private Object evaluateContainsFunction(SQLcontains_function containsNode) throws SQLException {
        Node childNode1 = containsNode.jjtGetChild(0);
        Node childNode2 = containsNode.jjtGetChild(1);
        Object value1 = evaluateValueExpression((SQLvalue_expression) childNode1);
        Object value2 = evaluateValueExpression((SQLvalue_expression) childNode2);

        if (value1 instanceof String && value2 instanceof String) {
            return value1.toString().contains(value2.toString());
        }  else if (value1 instanceof byte[] && value2 instanceof byte[]) {
            return contains((byte[])value1, (byte[])value2);
        } else {
            throw new SQLFeatureNotSupportedException("contains operator with unsupported arguments, arg1: " + (value1==null ? "null" : value1.getClass().getName()) + ", arg2: "+ (value2==null ? "null" : value2.getClass().getName()));
        }
    }

    /**
     * Scans data for pattern as one contiguous run. On a mismatch the scan moves back by the
     * number of bytes already matched, so the next comparison starts one byte after where the
     * failed match began. Example: data {1,1,2} and pattern {1,2}: index 0 matches, index 1 fails
     * and resets to index 1, then indexes 1 and 2 match, ending with patternIndex 2 = length,
     * which is true.
     */
    private static boolean contains(byte[] data, byte[] pattern) {
        int dataIndex = 0;
        int patternIndex = 0;
        // An empty pattern matches any data, including an empty array.
        if (pattern.length==0) {
            return true;
        }
        while (dataIndex+1 <= data.length) {
            // A match completed before the last byte returns here on the next pass; one completed
            // on the last byte is caught by the check after the loop.
            if (patternIndex == pattern.length) {
                return true;
            } else if (data[dataIndex] == pattern[patternIndex]) {
                patternIndex++;
                if(patternIndex > pattern.length){
                    return false;
                }
            } else {
                // restart matching one byte after the start of the failed partial match
                dataIndex -= patternIndex;
                patternIndex = 0;
            }
            dataIndex++;
        }
        return patternIndex == pattern.length;
    }

    /**
     * True when the first argument has any of the listed bit numbers set. The argument may be a
     * String, parsed as an OctetString from its fourth character on, or a byte array; null yields
     * false. Example: listing bits 1 and 4 when only bit 4 is set gives true.
     */
    private Object evaluateBitSetOrFunction(SQLbit_set_or_function bitSetOrNode) throws SQLException {
        Node subNode = bitSetOrNode.jjtGetChild(0);
        BitSet para1 = new BitSet();
        if (subNode instanceof SQLvalue_expression) {
            Object v = evaluateValueExpression((SQLvalue_expression) subNode);
            if (v instanceof String) {
                String stringValue = v.toString();
                // Strings shorter than three characters make substring throw
                // StringIndexOutOfBoundsException.
                OctetString os = OctetString.create(stringValue.substring(3));
                para1 = os.toBitSet();
            } else  if (v instanceof byte[]) {
                para1 = BitSetUtils.toBitSet((byte[]) v);
            } else if (v==null) {
                return false;
            } else {
                throw new  SQLFeatureNotSupportedException();
            }

            BitSet b = new BitSet();
            // Each further child is an integer literal naming one bit position; a negative number
            // makes BitSet.set throw IndexOutOfBoundsException.
            for(int i=1; i<bitSetOrNode.jjtGetNumChildren(); i++) {
                SQLinteger integerNode = (SQLinteger) bitSetOrNode.jjtGetChild(i);
                b.set(Integer.parseInt(integerNode.jjtGetValue().toString()));
            }
            return para1.intersects(b);
        } else {
            throw new  SQLFeatureNotSupportedException();
        }

    }

    /**
     * Checks whether the Integer value of the first argument equals any of the integer literals
     * after it, returning on the first hit; with no literals the result is false. A first argument
     * that is not an Integer fails the cast.
     */
    private Object evaluateInFunction(SQLin_function inNode) throws SQLException {
        Node subNode = inNode.jjtGetChild(0);
        int para1;
        if (subNode instanceof SQLvalue_expression) {
            para1 =(Integer) evaluateValueExpression((SQLvalue_expression) subNode);

            for(int i=1; i<inNode.jjtGetNumChildren(); i++) {
                SQLinteger integerNode = (SQLinteger) inNode.jjtGetChild(i);
                int v= Integer.parseInt(integerNode.jjtGetValue().toString());

                if (v==para1) {
                    return true;
                }
            }

            return false;
        } else {
            throw new  SQLFeatureNotSupportedException();
        }

    }

    /**
     * Counts the set bits of a String, parsed as in bit_set_or after skipping its first three
     * characters, or of a byte array. Null and other types throw.
     */
    private Object evaluateBitSetCountFunction(SQLbit_set_count_function bitSetCountNode) throws SQLException {
        Node subNode = bitSetCountNode.jjtGetChild(0);
        if (subNode instanceof SQLvalue_expression) {
            int bitSetCount;
            Object v = evaluateValueExpression((SQLvalue_expression) subNode);
            if (v instanceof String) {
                bitSetCount = OctetString.create(v.toString().substring(3)).toBitSet().cardinality();
            } else if (v instanceof byte[]) {
                bitSetCount = BitSetUtils.toBitSet((byte[]) v).cardinality();
            } else {
                throw new  SQLFeatureNotSupportedException();
            }

            return bitSetCount;
        } else {
            throw new  SQLFeatureNotSupportedException();
        }
    }

    /**
     * Accepts only a plain column name as argument and returns true when its value is null.
     */
    private Object evaluateIsNullFunction(SQLis_null_function isNullNode) throws SQLException {
        Node subNode = isNullNode.jjtGetChild(0);
        if (subNode instanceof SQLcolumn_name) {
            Object value = evaluateColumnName((SQLcolumn_name) subNode);
            return value == null;
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }


    /**
     * Returns the literal's stored value unchanged.
     */
    private static Object evaluateCharString(SQLCharString charStringNode) {
        return charStringNode.jjtGetValue();
    }

    /**
     * Evaluates a literal or column, then applies the optional cast held in child 1. A null value
     * skips the cast and stays null.
     */
    private Object evaluateNumericPrimary(SQLnumeric_primary node) throws SQLException {
        Object value = evaluateValueExpressionPrimary((SQLvalue_expression_primary) node.jjtGetChild(0));

        if (node.jjtGetNumChildren()>1) {
            if (value!=null) {
                SQLcast castNode = (SQLcast) node.jjtGetChild(1);
                SQLnewTypeVar newTypeVarNode = (SQLnewTypeVar) castNode.jjtGetChild(0);
                String newType = newTypeVarNode.jjtGetValue().toString();

                switch (newType) {
                    // The json cast parses the text as JSON. When that throws JsonParsingException
                    // it tries an Integer, and if that also fails it keeps the text as a String.
                    case "json":
                        try {
                            // The reader is closed after its single read whether or not parsing
                            // succeeds.
                            try (JsonReader jsonReader = Json.createReader(new StringReader(value.toString()))) {
                                value = jsonReader.read();
                            }
                        } catch (JsonParsingException e) {
                            try {
                                value = Integer.valueOf(value.toString());
                            } catch (NumberFormatException ex) {
                                value = value.toString();
                            }
                        }
                        break;

                    case "text":
                        value = value.toString();
                        break;

                    // The long, timestamp and date casts parse the value's text and let parse
                    // exceptions propagate; Timestamp.valueOf and Date.valueOf expect the JDBC
                    // escape formats.
                    case "long":
                        value = Long.valueOf(value.toString());
                        break;

                    case "inet":
                        value = new IPv4InterfaceAddress(value.toString());
                        break;

                    case "macAddr":
                        value = new MacAddress(value.toString());
                        break;

                    case "timestamp":
                        value = Timestamp.valueOf(value.toString());
                        break;

                    case "date":
                        value = Date.valueOf(value.toString());
                        break;

                    // An existing Document is kept as is. Anything else is parsed from its text by
                    // xmlHelper, with parse errors wrapped in SQLException.
                    case "xml":
                        if (!(value instanceof Document)) {
                            try {
                                if (value == null) {
                                    throw new SQLException();
                                }
                                value = xmlHelper.parseDocument(value.toString());
                            } catch (hmi.dom.base.ParseException ex) {
                                throw new SQLException(ex);
                            }
                        }
                        break;
                    default:
                        throw new SQLFeatureNotSupportedException(newType);
                }

                // A JSON path taken from the cast node's child 1 is applied to the converted
                // value.
                if (castNode.jjtGetNumChildren()>0) {
                    value = new JsonPath((SQLjsonPath) castNode.jjtGetChild(1)).getResult(value);
                }
            }
        }

        return value;
    }

    /**
     * A primary is either a literal or a column reference. Other node kinds raise
     * UnsupportedOperationException rather than an SQLException.
     */
    private Object evaluateValueExpressionPrimary(SQLvalue_expression_primary valueExpressionPrimaryNode) throws SQLException {
        Object result;

        Node childNode = valueExpressionPrimaryNode.jjtGetChild(0);
        if (childNode instanceof SQLasn1Value) {
            result = evaluateAsn1Value((SQLasn1Value) childNode);
        } else if (childNode instanceof SQLcolumn_reference) {
            result = evaluateColumnReference((SQLcolumn_reference) childNode);
        } else {
            throw new UnsupportedOperationException(getClassName(childNode));
        }

        return result;
    }

    /**
     * A value set on the node itself wins. Otherwise the single child decides: integer, string,
     * true, false, wildcard text, null or byte literal.
     */
    private static Object evaluateAsn1Value(SQLasn1Value node) throws SQLException {
        Object result = node.jjtGetValue();
        if (result==null) {
            SimpleNode childNode = (SimpleNode) node.jjtGetChild(0);
            if (childNode instanceof SQLinteger) {
                result = evaluateInteger((SQLinteger)childNode);

            } else if (childNode instanceof SQLCharString) {
                result = evaluateCharString((SQLCharString)childNode);

            } else if (childNode instanceof SQLtrue_para) {
                result = true;
            } else if (childNode instanceof SQLwildcard) {
                result = childNode.jjtGetValue();
            } else if (childNode instanceof SQLfalse_para) {
                result = false;
            } else if (childNode instanceof SQLnullValue) {
                result = null;
            } else if (childNode instanceof SQLbytea) {
                // The byte literal's first three characters are skipped and the rest is read as
                // hex pairs: a seven-character literal gives (7 - 3) / 2 = 2 bytes, from
                // characters 3-4 and 5-6.
                String s = ((SQLbytea)childNode).jjtGetValue().toString();
                byte[] data = new byte[(s.length()-3)/2];
                int pos=0;
                for (int i=3;i<s.length();i+=2) {
                    data[pos] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
                    pos++;
                }
                result = data;
            } else {
                throw new SQLFeatureNotSupportedException(getClassName(childNode));
            }
        }
        return result;
    }

    /**
     * Text starting with x becomes a byte array read two hex digits at a time after the x; for
     * example, x0aff has length 5, giving 5 / 2 = 2 bytes, 0x0a and 0xff. Any other text is parsed
     * as an Integer, so values outside int range throw NumberFormatException.
     */
    private static Object evaluateInteger(SQLinteger integerNode) {
        String value = integerNode.jjtGetValue().toString();
        Object result;
        if (value.startsWith("x")) {
            byte[] data = new byte[(value.length()/2)];
            for (int i=0; i<data.length; i++) {
                byte v = (byte) Integer.parseInt(value.substring(i*2+1,i*2+3),16);
                data[i] =  (byte) (v<0 ? v+256 : v);
            }
            result = data;
        } else {
            result =  Integer.valueOf(value);
        }

       return result;
    }

    /**
     * Applies a bitwise operator to two Integer operands, both evaluated first: 6 & 3 = 2, 6 | 3 =
     * 7, 6 ^ 3 = 5. Operands that are not Integers fail the cast.
     */
    private Object evaluateLogicalExpression(SQLLogicalExpression node) throws SQLException {
        Object op1 = evaluateLogical(node.jjtGetChild(0));
        Object op2=  evaluateLogical(node.jjtGetChild(1));

        Object result;
        switch (node.jjtGetValue().toString()) {
            case "&":
                result = ((Integer) op1) & ((Integer) op2);
                break;

            case "|":
                result = ((Integer) op1) | ((Integer) op2);
                break;

            case "^":
                result = ((Integer) op1) ^ ((Integer) op2);
                break;

            default:
                throw new SQLFeatureNotSupportedException();
        }

        return result;
    }

    /**
     * Operand evaluator for the bitwise level; it accepts arithmetic or comparison nodes only.
     */
    private Object evaluateLogical(Node node) throws SQLException {
        Object result;

        if (node instanceof SQLAdditiveExpression) {
            result = evaluateAdditive((SQLAdditiveExpression) node);
        } else if (node instanceof SQLRelational) {
            result = evaluateRelational((SQLRelational) node);
        } else {
            throw new SQLFeatureNotSupportedException(getClassName(node));
        }

        return result;
    }

    /**
     * Folds AND/OR strictly left to right with no precedence between them, so a OR b AND c
     * evaluates as (a OR b) AND c. Java's && and || skip the right predicate once the outcome is
     * fixed, so its errors do not occur then. Each evaluated predicate must yield a Boolean, and
     * null fails the unboxing.
     */
    private Object evaluateLogical(SQLLogical node) throws SQLException {
        Boolean result = (Boolean) evaluateBooleanPrimary((SQLboolean_primary) node.jjtGetChild(0));

        Node op, predicate2;
        for (int i=1; i<node.jjtGetNumChildren(); i+=2) {
            op = node.jjtGetChild(i);
            predicate2 = node.jjtGetChild(i+1);
            if (op instanceof SQLand) {
                result = result && (Boolean) evaluateBooleanPrimary((SQLboolean_primary) predicate2);
            } else if (op instanceof SQLor){
                result = result || (Boolean) evaluateBooleanPrimary((SQLboolean_primary) predicate2);
            } else {
                throw new SQLFeatureNotSupportedException(getClassName(op));
            }
        }

        return result;
    }


    /**
     * Row-filter entry point, where a missing condition accepts the row. The value is cast to
     * boolean, so a null result or one that is not a Boolean throws instead of filtering.
     */
    public boolean evaluateSearchCondition(SQLsearch_condition searchConditionNode) throws SQLException {
        if (searchConditionNode==null) {
            return true;
        }
        Node n = searchConditionNode.jjtGetChild(0);
        if (n instanceof SQLboolean_primary) {
            SQLboolean_primary node = (SQLboolean_primary) n;
            return (boolean)evaluateBooleanPrimary(node);
        } else if (n instanceof SQLLogicalExpression) {
            SQLLogicalExpression node = (SQLLogicalExpression) n ;
            return (boolean)evaluateLogicalExpression(node);
        } else if (n instanceof SQLLogical) {
            SQLLogical node = (SQLLogical) n ;
            return (boolean)evaluateLogical(node);
        } else {
            throw new SQLException(getClassName(n));
        }
    }

    /**
     * Boolean primary, predicate and comparison predicate each forward their first child, ending
     * at a value expression.
     */
    private Object evaluateBooleanPrimary(SQLboolean_primary booleanPrimaryNode) throws SQLException {
        return evaluatePredicate((SQLpredicate) booleanPrimaryNode.jjtGetChild(0));
    }

    private Object evaluatePredicate(SQLpredicate predicateNode) throws SQLException {
        return  evaluateComparisonPredicate((SQLcomparison_predicate) predicateNode.jjtGetChild(0));
    }

    private Object evaluateComparisonPredicate(SQLcomparison_predicate comparisonPredicateNode) throws SQLException {
        return evaluateValueExpression((SQLvalue_expression) comparisonPredicateNode.jjtGetChild(0));
    }

    /**
     * Joins a string literal and an integer literal or column value with a dot, so abc with 5
     * gives abc.5.
     */
    private Object evaluateAddFunction(SQLadd_function addNode) throws SQLException {
        String charStringValue = evaluateCharString((SQLCharString) addNode.jjtGetChild(0)).toString();

        Node childNode = addNode.jjtGetChild(1);
        String addValue = null;
        if (childNode instanceof SQLinteger) {
            addValue = evaluateInteger((SQLinteger) childNode).toString();
        } else if (childNode instanceof SQLcolumn_name) {
            addValue = evaluateColumnName((SQLcolumn_name) childNode).toString();
        } else {
            throw new SQLFeatureNotSupportedException(getClassName(childNode));
        }

        return charStringValue+"."+addValue;
    }

    /**
     * Column name and actual identifier are single-child wrappers that lead to a regular
     * identifier.
     */
    private Object evaluateColumnName(SQLcolumn_name columnNameNode) throws SQLException {
        Object returnValue;

        Node childNode = columnNameNode.jjtGetChild(0);
        if (childNode instanceof SQLactual_identifier) {
            returnValue = evaluateActualIdentifier((SQLactual_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(getClassName(childNode));
        }

        return returnValue;
    }

    private Object evaluateActualIdentifier(SQLactual_identifier actualIdentifierNode) throws SQLException {
        Object returnValue;

        Node childNode = actualIdentifierNode.jjtGetChild(0);
        if (childNode instanceof SQLregular_identifier) {
            returnValue = evaluateRegularIdentifier((SQLregular_identifier) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(getClassName(childNode));
        }

        return returnValue;
    }

    private static String getClassName(Object object) {
        return object==null ? "null" : object.getClass().getName();
    }

    /**
     * The identifier's value is a two-element array passed to ColumnName in reversed order. The
     * name is looked up in the source row's metadata first and then in the outer row, which needs
     * a non-null source row built on NavigableResultSetImpl.
     */
    private Object evaluateRegularIdentifier(SQLregular_identifier regularIdentfierNode) throws SQLException {
        String[] name = (String[]) regularIdentfierNode.jjtGetValue();

        ColumnName colName = new ColumnName(name[1], name[0]);
        Object result;

        NavigableResultSetImpl.EntryImpl sourceEntryImpl = (NavigableResultSetImpl.EntryImpl) sourceEntry;
        ResultMetaDataImpl metaData = (ResultMetaDataImpl) sourceEntryImpl.getOuter().getMetaData();

        if (metaData.hasColumnName(colName)) {
            result = sourceEntry.getObject(colName);
        } else if (outerEntry != null) {
            result = outerEntry.getObject(colName);
        } else {
            throw new SQLFeatureNotSupportedException("OuterEntry is NULL, lookup name is " + colName);
        }

        return result;
    }

    /**
     * Resolves a column reference that may carry a JSON path. With a source row, a name in its
     * metadata is read and passed through the path, while a name found only in the outer row is
     * returned without the path. With no row, the MIB entry's value is converted by the
     * attribute's syntax.
     */
    private Object evaluateColumnReference(SQLcolumn_reference columnReferenceNode) throws SQLException {
        Object result;

        SQLcolumn_name columnNameNode = (SQLcolumn_name) columnReferenceNode.jjtGetChild(0);
        SQLactual_identifier actualIdentifierNode = (SQLactual_identifier) columnNameNode.jjtGetChild(0);
        SimpleNode regualarIdentifierNode = (SimpleNode) actualIdentifierNode.jjtGetChild(0);
        JsonIdentifier jsonIdentifier = new JsonIdentifier(regualarIdentifierNode);

        try {
            if (sourceEntry != null) {
                NavigableResultSetImpl.EntryImpl sourceEntryImpl = (NavigableResultSetImpl.EntryImpl) sourceEntry;
                ResultMetaDataImpl metaData = (ResultMetaDataImpl) sourceEntryImpl.getOuter().getMetaData();
                ColumnName name = jsonIdentifier.getColName();
                if (metaData.hasColumnName(name)) {
                    result = jsonIdentifier.getResult(((NavigableResultSetImpl.EntryImpl) sourceEntry).getObject(name));
                } else if (outerEntry != null) {
                    result = outerEntry.getObject(name);
                } else {
                    throw new SQLFeatureNotSupportedException("OuterEntry is NULL, lookup name is " + name);
                }
            } else {
                result = SQLUtils.convert2SQLType(sourceMibTableEntry.getValue(jsonIdentifier.columnName), sourceMibTableEntry.getMibTable().getAttribute(jsonIdentifier.columnName).getSyntax());
            }
        } catch (IllegalArgumentException e) {
            if (outerEntry == null) {
                throw e;
            }
            result= jsonIdentifier.getResult(outerEntry.getObject(jsonIdentifier.columnName));
        }

        return result;
    }

    /**
     * Serialises a JSON object or array with pretty printing and returns the text; a value that is
     * not a structure fails the cast.
     */
    private Object evaluateJsonPrettyFunction(SQLjson_pretty_function jsonPrettyNode) throws SQLException {
        Object result = evaluateValueExpression((SQLvalue_expression) jsonPrettyNode.jjtGetChild(0));

        StringWriter out = new StringWriter();
        Map<String, Boolean> config = new HashMap<>();
        config.put(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(config);
        // Try-with-resources closes the writer before the StringWriter's text is read.
        try (JsonWriter writer = writerFactory.createWriter(out)) {
            writer.write((JsonStructure) result);
        }
        return out.toString();
    }
}
