package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.Mib;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * An instance of this class can parse or transform
 * a SQL statement into a {@link Statement} or can
 * only parse the SQLStart {@link SimpleNode}.
 */
public class SQLTransformer
{

    private final MetaData metaData;
    private final Map<String,SQLselect> viewMap;
    /**
     * The parser and this flag are static and shared by all instances. LOCK guards both and every
     * use of the parser.
     */
    private static boolean init = false;
    private static final Object LOCK = new Object();

    /**
     * A ';' that is not inside a '...' or "..." string or a [...] name (quotes in -- comments do
     * not count).
     */
    private static final Pattern STATEMENT_SEPARATOR =
            Pattern.compile(";(?=(?:[^'\"\\[\\]-]++|-(?!-)|--[^\\r\\n]*+|'[^']*+'|\"[^\"]*+\"|\\[[^\\]]*+\\])*+$)");

    private final static Logger LOGGER = Logger.getLogger("SQL.parser");
    private final XmlDocHelper xmlHelper;
    private static SQLParser sqLParser;

    /**
     * Creates a transformer working on the given meta data and views.
     *
     * @param metaData the meta data used to build the statements
     * @param viewMap the known views
     * @param xmlHelper the xml helper, must not be null
     */
    SQLTransformer(MetaData metaData, 
                   Map<String,SQLselect> viewMap,
                   XmlDocHelper xmlHelper)
    {
        initSQLParser();
        this.metaData = metaData;
        this.viewMap = viewMap;
        // The shared parser is already created even if this check throws.
        if(xmlHelper == null)
        {
            throw new IllegalArgumentException();
        }
        this.xmlHelper = xmlHelper;
    }    
    
    private void initSQLParser()
    {
        synchronized (LOCK)
        {
            if (!init)
            {
                // The parser starts on an empty stream. Every parse call re-initialises it with
                // the real text under LOCK.
                sqLParser = new SQLParser(new InputStream()
                {

                    @Override
                    public int read() throws IOException
                    {
                        return -1;
                    }
                }, Charset.defaultCharset());
                init = true;
            }
        }
    }


    /**
     * Parses the given statements and returns a list
     * of corresponding {@link Statement} instances.
     *
     * @param sql
     * @return a {@link List} of {@link Statement}s.
     * 
     * @throws java.lang.RuntimeException if the given statement could not be parsed or transformed
     */
    public List<Statement> compute2(String sql)
    {
        try
        {
            return compute3(sql);
        }
        catch (Exception ex)
        {
            // Any failure, SQLException included, is wrapped in an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses the given statements and returns the single 
     * {@link Statement} instance of the given type.
     *
     * @param <T> of the {@link Statement} to return
     * @param sql to transform
     * @param type the class of the {@link Statement} to return
     * @return the {@link Statement} instance of the given type.
     * 
     * @throws java.lang.RuntimeException if the given statement could not be parsed or transformed
     * or transformed result is not of the given type
     */
    public <T> T computeSingle(String sql, Class<T> type)
    {
        try
        {
            List<Statement> stmts = this.compute2(sql);
            // An empty string gives an empty list, so get(0) throws IndexOutOfBoundsException.
            if (stmts.size() > 1)
            {
                throw new IllegalArgumentException(sql + " contains more than one sql statement");
            }
            return type.cast(stmts.get(0));
        }
        catch (ClassCastException ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Parses the given statements and returns the single 
     * {@link Statement} instance of the given type.
     *
     * @param <T> of the {@link Statement} to return
     * @param sql to transform
     * @param type the class of the {@link Statement} to return
     * @return the {@link Statement} instance of the given type.
     * 
     * @throws java.sql.SQLException if the given statement could not be parsed or transformed
     */
    public <T> T computeSingle2(String sql, Class<T> type) throws SQLException
    {
        try
        {
            List<Statement> stmts = this.compute3(sql);
            // An empty string gives an empty list here, which is reported as SQLException.
            if (stmts.isEmpty())
            {
                throw new SQLSyntaxErrorException(sql + " contains no sql statement");
            }
            if (stmts.size() > 1)
            {
                throw new SQLSyntaxErrorException(sql + " contains more than one sql statement");
            }
            return type.cast(stmts.get(0));
        }
        catch (ClassCastException ex)
        {
            throw new SQLSyntaxErrorException(sql + " is not of type: " + type);
        }
    }
    
    /**
     * Parses the given statements and returns a list
     * of corresponding {@link Statement} instances.
     *
     * @param sql
     * @return a {@link List} of {@link Statement}s.
     * 
     * @throws java.sql.SQLException if the given statement could not be parsed or transformed
     */
    public List<Statement> compute3(String sql) throws SQLException
    {
        // Only the truly empty string skips parsing. Whitespace-only text still goes to the
        // parser.
        if(sql.isEmpty())
        {
            return Collections.<Statement>emptyList();
        }
        
        SQLStart n = parse(sql);
        return this.getStmtList(n, sql);        
    }

    /**
     * Parses the given statements and returns the
     * resulting parse tree.
     *
     * @param sql
     * @return the {@link SQLStart Node}.
     * 
     * @throws java.sql.SQLSyntaxErrorException if the given statement could not be parsed
     */
    public SQLStart parse(String sql) throws SQLSyntaxErrorException
    {
        synchronized (LOCK)
        {
            // ReInit and the parse happen under one lock, so callers on other threads cannot
            // interleave on the single parser.
            sqLParser.ReInit(new StringReader(sql));
            try
            {
                return sqLParser.Start();
            }
            catch (TokenMgrException | ParseException error)
            {
                // Token and grammar errors both become SQLSyntaxErrorException, which carries the
                // statement text.
                throw new SQLSyntaxErrorException("Parse error in statement: " + sql, error);
            }
        }
    }

    /**
     * Parses the given search condition and returns the
     * resulting parse tree.
     *
     * @param sql
     * @return the {@link SQLsearch_condition Node}.
     * 
     * @throws java.sql.SQLException if the given search condition could not be parsed
     */
    public SQLsearch_condition parseSearchCondition(String sql) throws SQLException
    {
        try
        {
            synchronized (LOCK)
            {
                sqLParser.ReInit(new StringReader(sql));
                return sqLParser.search_condition();
            }
        }
        catch (Exception e)
        {
            // Every failure, parse errors included, is wrapped as a plain SQLException.
            throw new SQLException(e);
        }
    }
    
    
    
    public List<Statement> getStmtList(SQLStart n, String statements) throws SQLException
            {
        List<Statement> stmtList = new ArrayList<Statement>();
        // The i-th parse child is paired with the i-th ';' piece. The limit of -1 keeps trailing
        // empty pieces. For "select a from t;delete from t", child 0 gets "select a from t".
        String[] statementArray = STATEMENT_SEPARATOR.split(statements, -1);

        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
            Node node = n.jjtGetChild(i);
            // At FINE the tree is dumped to standard output, not to the logger.
            if (LOGGER.isLoggable(Level.FINE))
            {
                SimpleNode sn = (SimpleNode) node;
                sn.dump("");
                System.out.println();            
            }            
            String statement = statementArray[i];
            Statement stmt;
            if (node instanceof SQLselect)
            {
                stmt = new SelectStmt(getMetaData(),xmlHelper, this, viewMap, (SQLselect) node, statement);
            }
            else if (node instanceof SQLupdate)
            {
                stmt = new UpdateStmt(getMetaData(), (SQLupdate) node, statement);
            }
            else if (node instanceof SQLcall)
            {
                stmt = new CallStmt(getMetaData(),(SQLcall) node, statement);
            }
            else if (node instanceof SQLinsert)
            {
                stmt = new InsertIntoStmt(getMetaData(), (SQLinsert) node, statement);
            }
            else if (node instanceof SQLdelete)
            {
                stmt = new DeleteFromStmt(getMetaData(), (SQLdelete) node, statement);
            }
            else if (node instanceof SQLcreateView)
            {
                stmt = new ViewStmt((SQLcreateView)node);
            }
            else
            {
                // One unsupported statement fails the whole list.
                throw new SQLFeatureNotSupportedException(node == null ? "NULL" : node.toString());
            }
            stmtList.add(stmt);
        }
        return stmtList;
    }
    
    Mib getMib()
    {
        // metaData must be a MibMetaData here, otherwise this throws ClassCastException.
        return ((MibMetaData)metaData).getMib();
    }
    
    MetaData getMetaData()
    {
        return metaData;
    }
    
    /**
     * Parses the given expression and returns a 
     * {@link SQLasn1Value} instance of the given asn1Value.
     *
     * @param sql
     * @return the {@link SQLasn1Value Node}.
     * 
     * @throws java.sql.SQLException if the given expression could not be parsed
     */
    public SQLasn1Value parseValue(String sql) throws SQLException
    {
        try
        {            
            synchronized (LOCK)
            {
                sqLParser.ReInit(new StringReader(sql));
                return sqLParser.asn1Value();
            }
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }
}
