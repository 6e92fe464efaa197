/*
 * Holds a query result in memory as a list of rows, each an EntryImpl whose Object array is
 * indexed by the 1-based column positions of a shared ResultMetaData. Rows arrive through
 * buildEntry with add, createAndAddEntry or copy, and are filtered by evaluating a parsed search
 * condition on each row with Expression, optionally against an outer row. A JDBC-style cursor over
 * the same list lives in three fields shared by next, first, last, absolute and beforeFirst, and
 * the typed getters read whichever row the cursor points at. String conditions need a transformer
 * set through setProcessor first.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.Syntax;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonStructure;

import jsinterop.annotations.JsIgnore;

class NavigableResultSetImpl implements NavigableResultSet {

  private static final Logger LOGGER = Logger.getLogger("SQL.base");

  /**
   * Row storage; getEntryList() and a null where condition return this list itself rather than a
   * copy, so callers that modify the result modify this set.
   */
  final List<Entry> data = new ArrayList<>();
  private ResultMetaData metaData;
  /**
   * cursor, it and row form the navigation state: cursor is the current row (null before
   * navigation starts), it is the iterator that produced it, and row is its 1-based position, 0
   * meaning before the first row.
   */
  private Entry cursor;
  private Iterator<Entry> it;
  private int row = 0;
  /**
   * Parses string search conditions; it stays null until setProcessor is called, and string-based
   * filtering needs it.
   */
  private SQLTransformer processor;

  NavigableResultSetImpl(List<Attribute> names) throws SQLException {
    super();
    setMetaData(createMetaData(names));
  }

  NavigableResultSetImpl(ResultMetaData metaData) {
    super();
    setMetaData(metaData);
  }
  
  /**
   * Appends one new row per source row, copying values by column position, so the source rows must
   * have at least this set's column count.
   */
  void copy(NavigableResultSet source) throws SQLException {
  	Iterator<Entry> innerResultSetIterator = source.getEntryList().iterator();
    while (innerResultSetIterator.hasNext()) {
    	final Entry innerResultEntry = innerResultSetIterator.next();
      final EntryImpl newEntry = buildEntry();
      newEntry.copy(innerResultEntry);
      add(newEntry);
    }
  }


  void setProcessor(SQLTransformer processor) {
    this.processor = processor;
  }

  @Override
	@JsIgnore
  public List<Entry> getEntryList(String where) throws SQLException {
    // A null string skips parsing and returns all rows; otherwise the text is parsed by the
    // processor and each row is filtered with no outer row.
    return where == null ? getEntryList() : getEntryList(processor.parseSearchCondition(where), null);
  }

  @Override
  public List<Entry> getEntryList() {
    return data;
  }

  /**
   * Passes sc where an outer row is expected, so the condition can refer to columns of the
   * enclosing source as well as of each row; returns null when nothing matches.
   */
  Entry getFirstEntry(String where, SourceChain sc) throws SQLException {
    final List<Entry> l = getEntryList(processor.parseSearchCondition(where), sc);
    return !l.isEmpty() ? l.get(0) : null;
  }

  @Override
  public Entry getFirstEntry(SQLsearch_condition where) throws SQLException {
    final List<Entry> elements = getEntryList(where, null);
    return elements.isEmpty() ? null : elements.get(0);
  }

  
  Entry getFirstEntry(SQLsearch_condition where, Entry outerEntry) throws SQLException {
    final List<Entry> elements = getEntryList(where, outerEntry);
    return elements.isEmpty() ? null : elements.get(0);
  }


  /**
   * Filters like the two-argument overload, but every Expression also carries the adapter and
   * request map, and a new list is always built.
   */
  List<Entry> getEntryList(SQLsearch_condition where, Entry outerEntry, SQLDataProviderAdapter adapter, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
    final List<Entry> filteredList = new ArrayList<>();

    for (Entry entry : data) {
      Expression expression = new Expression(entry, outerEntry);
      expression.adapter = adapter;
      expression.requestMap = requestMap;
      
      boolean evaluateResult = expression.evaluateSearchCondition(where);
      if (evaluateResult) {
        filteredList.add(entry);
      }
    }
    return filteredList;
  }

  List<Entry> getEntryList(SQLsearch_condition where, Entry outerEntry) throws SQLException {
    final List<Entry> filteredList;

    // No condition means every row matches, so the backing list is returned unfiltered.
    if (where == null) {
      filteredList = getEntryList();
    } else {
      filteredList = new ArrayList<>();
      for (Entry entry : data) {
        if (new Expression(entry, outerEntry).evaluateSearchCondition(where)) {
          filteredList.add(entry);
        }
      }
    }
    return filteredList;
  }

  @Override
  public boolean next() throws SQLException {
    // A null cursor means navigation has not started or beforeFirst ran, so a fresh iterator
    // begins at the first row; once the end is reached the cursor stays on the last row and
    // further calls keep returning false.
    if (cursor == null) {
      it = getEntryList().iterator();
    }
    if (it.hasNext()) {
      cursor = it.next();
      row++;
      return true;
    }
    return false;
  }

  @Override
  public int getRow() throws SQLException {
    return row;
  }

  @Override
  public boolean first() {
    // Always restarts from the beginning, so row becomes 1 when there is a row and stays 0 for an
    // empty set.
    it = getEntryList().listIterator();
    row = 0;
    if (it.hasNext()) {
      cursor = it.next();
      row++;
      return true;
    }
    return false;

  }

  @Override
  public boolean last() {
    // Restarts only when nothing is open or the iterator is exhausted; otherwise it walks on from
    // the current position, e.g. with three rows after first() the loop takes two more steps and
    // row ends at 3.
    if (cursor == null || !it.hasNext()) {
      it = getEntryList().listIterator();
      row = 0;
    }
    if (it.hasNext()) {

      while (it.hasNext()) {
        cursor = it.next();
        row++;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean absolute(int row) {
    // Before the first row the call only clears the iterator and returns false without moving.
    if (this.row == 0) {
      cursor = null;
      it = null;
      return false;
    }
    // Walks from the start up to the requested number of steps; a target past the end stops on the
    // last row, e.g. absolute(5) on three rows leaves row at 3 and still returns true, while a
    // target of 0 or less leaves row at 0 with the cursor unchanged.
    it = getEntryList().listIterator();
    this.row = 0;
    for (int colIndex = 1; colIndex <= row; colIndex++) {
      if (it.hasNext()) {
        cursor = it.next();
        this.row++;
      }
    }
    return true;
  }

  @Override
  public void beforeFirst() {
    row = 0;
    cursor = null;
    it = null;
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    // For EntryImpl rows the stored value is cast without conversion, so getInt and the other
    // typed getters below raise ClassCastException when the stored object has another type.
    return cursor.getObject(columnLabel, type);
  }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    return (T) cursor.getObject(columnIndex);
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException {
    return cursor.findColumn(columnLabel);
  }

  @Override
  public int getRow(Entry entry) {
    // Returns a 0-based index, unlike the 1-based getRow(), and -1 when absent; matching uses
    // EntryImpl.equals, so the first row with equal values is found, not necessarily the same
    // object.
    return data.indexOf(entry);
  }

  /**
   * New rows start all null and are sized to the column count at creation time; replacing the
   * metadata later does not resize existing rows.
   */
  final EntryImpl createAndAddEntry() throws SQLException {
    final EntryImpl e = buildEntry();
    data.add(e);
    return e;
  }

  EntryImpl buildEntry() {
    final EntryImpl e = new EntryImpl(getMetaData().getColumnCount());
    return e;
  }


  /**
   * Copies by column label rather than position, so the source may order its columns differently.
   */
  EntryImpl createAndAddEntry(Entry source) throws SQLException {
    final EntryImpl e = new EntryImpl(source);
    data.add(e);
    return e;
  }

  private static ResultMetaDataImpl createMetaData(List<Attribute> attributeList)
          throws SQLException {
    return new ResultMetaDataImpl(attributeList.toArray(new Attribute[attributeList.size()]));
  }

  @Override
  public final ResultMetaData getMetaData() {
    return metaData;
  }

  void add(EntryImpl entry) {
    data.add(entry);
  }

  final void setMetaData(ResultMetaData metaData) {
    this.metaData = metaData;
  }

  // utilities
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Header line of column labels, each followed by a space; a label that cannot be read prints
    // as ?? so the dump never throws.
    for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
      try {
        sb.append(((ResultMetaDataImpl)getMetaData()).getColumnLabel(column)).append(" ");
      } catch (SQLException ex) {
        sb.append("?? ").append(" ");
      }
    }
    sb.append("\n");
    for (Entry entry : data) {
      sb.append(entry.toString());
      sb.append("\n");
    }
    return sb.toString();
  }
  
  String toDebugString() {
    final StringBuilder sb = new StringBuilder();
    for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
      sb.append(((ResultMetaDataImpl)getMetaData()).toDebugString(column)).append(" ");
    }
    sb.append("\n");
    for (Entry entry : data) {
      sb.append(entry.toString());
      sb.append("\n");
    }
    return sb.toString();
  }

  class EntryImpl extends AbstractEntry {

    /**
     * One slot per column; column n is stored at index n - 1.
     */
    private final Object[] values;

    EntryImpl(int size) {
      super();
      values = new Object[size];

      for (int col = 1; col <= size; col++) {
        values[col - 1] = null;
      }
    }

    @Override
    public int size() {
      return values.length;
    }

    NavigableResultSetImpl getOuter() {
      return NavigableResultSetImpl.this;
    }

    EntryImpl(NavigableResultSet.Entry source) throws SQLException {
      super();
      // For each column of this set the value is looked up under the same label in the source; any
      // SQLException for a column is swallowed and that slot stays null.
      final int columnCount = metaData.getColumnCount();
      values = new Object[columnCount];

      for (int col = 1; col <= columnCount; col++) {
        String colName = getMetaData().getColumnLabel(col);
        try {
          source.findColumn(colName);
          Object value = source.getObject(colName);
          setValue(colName, value);
        } catch (SQLException e) {
        }
      }
    }

    @Override
    public boolean hasName(String columnName) {
      final boolean b = getMetaData().hasColumnName(columnName);
      return b;
    }

    @Override
    public boolean hasName(ColumnName columnName) {
      return ((ResultMetaDataImpl) getMetaData()).hasColumnName(columnName);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
      final int columnIndex = getMetaData().getColumnIndex(columnLabel);
      return columnIndex;
    }

    final void setValue(String columnName, Object value) throws SQLException {
      setValue(getMetaData().getColumnIndex(columnName), value);
    }

    final void setValue(ColumnName columnName, Object value) throws SQLException {
      setValue(((ResultMetaDataImpl) getMetaData()).getColumnIndex(columnName), value);
    }

    void setValue(int columnIndex, Object value) throws SQLException {
      values[columnIndex - 1] = value;
    }

    /**
     * Converts the text through the column's Syntax into an ASN.1 object and then into an SQL type
     * before storing it; a NotConvertableException is rethrown as SQLException.
     */
    void setValue(String columnName, String value, Syntax.Format format) throws SQLException {
      try {
        final Syntax syntax = getMetaData().getSyntax(columnName);
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.log(Level.FINEST, "Column name <" + columnName + "> to (string-value) <" + value + ">");
        }
        ASN1Class asn1 = syntax.convertString2ASN1Object(value, format, null);
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.log(Level.FINEST, "ASN.1 class <" + asn1.getClass().getName() + "> ASN.1 value <" + asn1 + ">");
        }

        setValue(columnName, SQLUtils.convert2SQLType(asn1, syntax));

      } catch (NotConvertableException ex) {
        throw new SQLException(ex);
      }
    }

    @Override
    public Object getObject(int columnIndex) {
      return values[columnIndex - 1];
    }

    @Override
    public boolean equals(Object obj) {
      // Only the values are compared, not the owning result set, so rows of different sets with
      // equal values are equal; getRow(Entry) depends on this.
      if (!(obj instanceof EntryImpl)) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      EntryImpl e = (EntryImpl) obj;
      return Arrays.equals(values, e.values);

    }

    @Override
    public int hashCode() {
      int hash = 3;
      hash = 13 * hash + Arrays.deepHashCode(this.values);
      return hash;
    }

    /**
     * Takes the label of the first column of the inner row's own result set and stores the inner
     * row's value under that label at columnIndex here; the inner row must be an EntryImpl or the
     * cast fails.
     */
    void merge(int columnIndex, NavigableResultSet.Entry innerResultSetEntry) throws SQLException {
      //set an entry value

      String name = ((EntryImpl) innerResultSetEntry).getOuter().getMetaData().getColumnLabel(1);

      values[columnIndex - 1] = innerResultSetEntry.getObject(name);

    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255, so the hex text has no sign.
     */
    int toUnsigned(byte value) {
      return value >= 0 ? value : value + 256;
    }

    public String toString() {
      final StringBuilder sb = new StringBuilder();
      for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
        final Object value = values[column - 1];
        StringBuilder sValue = new StringBuilder();

        // Byte arrays print as E\x plus two lowercase hex digits per byte, e.g. {10, -1} gives
        // E\x0aff; null prints as Null, and columns are separated by single spaces with none
        // trailing.
        if (value instanceof byte[]) {
          sValue.append("E\\x");
          for (byte b : (byte[]) value) {
            String s = Integer.toHexString(toUnsigned(b));
            if (s.length() == 1) {
              sValue.append("0");
            }
            sValue.append(s);
          }
        } else {
          sValue.append(value == null ? "Null" : value.toString());
        }
        sb.append(sValue);
        if (column < getMetaData().getColumnCount()) {
          sb.append(" ");
        }
      }
      return sb.toString();
    }

    void copy(NavigableResultSet.Entry source) throws SQLException {
      // Copies by position, reading the source with the same index, so both rows must agree on
      // column order.
      for (int columnIndex = 1; columnIndex <= getOuter().getMetaData().getColumnCount(); columnIndex++) {
        setValue(columnIndex, source.getObject(columnIndex));
      }
    }

    @Override
    public boolean containsKey(Object key) {
      return getMetaData().hasColumnName(key.toString());
    }

    @Override
    public Set<String> keySet() {

      // A HashSet, so labels come back in no particular column order, whereas values() lists them
      // in column order.
      final Set<String> s = new HashSet<>();
      int i = 1;
      while (i <= getMetaData().getColumnCount()) {
        try {
          s.add(getMetaData().getColumnLabel(i));
          i++;
        } catch (SQLException ex) {
          // Map methods cannot throw SQLException, so a failed label lookup surfaces as
          // RuntimeException.
          throw new RuntimeException(ex);
        }
      }
      return s;
    }

    @Override
    public Collection<Object> values() {
      final ArrayList<Object> s = new ArrayList<>();
      int i = 1;
      while (i <= getMetaData().getColumnCount()) {
        try {
          s.add(getObject(getMetaData().getColumnLabel(i)));
          i++;
        } catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
      }
      return s;
    }

    private ResultMetaData getMetaData() {
      return NavigableResultSetImpl.this.getMetaData();
    }

    @Override
    public boolean containsValue(Object value) {
      return values().contains(value);
    }

    @Override
    public Object get(Object columnName) {
      try {
        return values[getMetaData().getColumnIndex(columnName.toString()) - 1];
      } catch (SQLException ex) {
        // A failed index lookup is rethrown unchecked because Map.get cannot declare SQLException.
        throw new IllegalArgumentException(ex);
      }
    }

    @Override
    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
      return (T) values[getMetaData().getColumnIndex(columnName) - 1];
    }

    @Override
    public Object getObject(ColumnName columnName) throws SQLException {
      return values[((ResultMetaDataImpl) getMetaData()).getColumnIndex(columnName) - 1];
    }

    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
      final Set<String> keys = keySet();
      Set<java.util.Map.Entry<String, Object>> entries = new HashSet<>();

      // Each pair is a new SimpleEntry, so calling setValue on it does not change this row.
      keys.forEach((key) -> entries.add(new AbstractMap.SimpleEntry<String, Object>(key, getUCObject(key, Object.class))));
     return entries;

    }

  }

  @Override
  @JsIgnore
  public Entry getFirstEntry(String where) {
    try {
      List<Entry> l = getEntryList(where);
      return l.size() > 0 ? l.get(0) : null;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  @JsIgnore
  public Entry getFirstEntry() {
    List<Entry> l = getEntryList();
    return l.size() > 0 ? l.get(0) : null;
  }
  
  @Override
  public String getString(String columnLabel) throws SQLException {
    // A null value returns null; otherwise only String and JsonStructure values are accepted and
    // any other type throws, naming its class.
    Object o = getObject(columnLabel, Object.class);
    if (o == null)
      return null;
    else if (o instanceof String)
      return (String)o;
    else if (o instanceof JsonStructure)
      return o.toString();
    else
      throw new UnsupportedOperationException(o.getClass().getName());
  }
  @Override
  public Integer getInt(String columnLabel) throws SQLException {
    return getObject(columnLabel, Integer.class);
  }
  @Override
  public Long getLong(String columnLabel) throws SQLException {
    return getObject(columnLabel, Long.class);
  }
  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return getObject(columnLabel, Timestamp.class);
  }
  @Override
  public Date getDate(String columnLabel) throws SQLException {
    return getObject(columnLabel, Date.class);
  }
  @Override
  public byte[] getBytes(String columnLabel) throws SQLException {
    return getObject(columnLabel, byte[].class);
  }
  
  @Override
  public Boolean getBoolean(String columnLabel) throws SQLException {
    return getObject(columnLabel, Boolean.class);
  }

}
