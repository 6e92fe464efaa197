/*
 * Result-set entry that links several source entries and answers a column lookup from the first
 * source that has that column; new sources are added at the end.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

class SourceChain extends NavigableResultSet.AbstractEntry
{

    private final List<NavigableResultSet.Entry> sourceList = new ArrayList<NavigableResultSet.Entry>();

    SourceChain(NavigableResultSet.Entry source)
    {
        sourceList.add(source);
    }

    void add(NavigableResultSet.Entry source)
    {
        sourceList.add(source);
    }

    @Override
    public int size()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getObject(ColumnName columnName) throws SQLException
    {
        // Sources without the column are skipped. A source that throws is remembered and the next
        // one is tried. If no source answers, the last exception is thrown, or a plain
        // SQLException when none was thrown. Every source that has the column must be an
        // EntryImpl.
        SQLException lastException = null;
        for (NavigableResultSet.Entry source : sourceList)
        {
            try
            {
                if (!source.hasName(columnName))
                {
                    continue;
                }
                return ((NavigableResultSetImpl.EntryImpl) source).getObject(columnName);
            }
            catch (SQLException e)
            {
                lastException = e;
            }
        }
        if (lastException == null)
        {
            lastException = new SQLException();
        }
        throw lastException;
    }
    
    @Override
    public <T> T getObject(String varName, Class<T> type) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }    
}
