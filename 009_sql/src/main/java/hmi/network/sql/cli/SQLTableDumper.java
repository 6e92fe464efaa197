/*
 * A command-line tool that lists every table known to a JDBC connection and queries each one.
 * Apache Commons CLI parses a help flag, a verbose option and one URL argument. The constructor
 * then opens the connection and reads table names from the database metadata. It runs "select *
 * from" on each name and prints the result set's toString(). A table whose query fails is skipped,
 * and is only reported when verbose is set.
 */
package hmi.network.sql.cli;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class SQLTableDumper {

    private static final String ARG_HELP = "help";
    private static final String ARG_VERBOSE = "verbose";

    /**
     * Decides whether failed table queries are reported on stderr.
     */
    private final boolean verbose;

    /**
     * The main method.
     *
     * @param args the arguments to use.
     * @throws Exception if the invocation or execution of the tool fails.
     */
    public static void main(final String... args) throws Exception {

        String url = null;
        boolean verbose = false;

        final Options options = new Options();
        final CommandLineParser parser;

        options.addOption(ARG_HELP, "h", false, "print this message");
        // The value goes through Boolean.parseBoolean, so anything but "true" in any case counts
        // as false.
        options.addOption(ARG_VERBOSE, "v", true, " (true|false) print, if the query failed (default is false)");
        parser = new BasicParser();
        try {
            final CommandLine line = parser.parse( options, args );
            if (line.hasOption(ARG_HELP)) {
                // usage ends the process, so help is printed even when other arguments are given.
                usage(options);
            }
            if (line.hasOption(ARG_VERBOSE)) {
                verbose = Boolean.parseBoolean(line.getOptionValue(ARG_VERBOSE));
            }
            // The first non-option argument is the URL; if none is given, get(0) throws, the catch
            // prints "Wrong arguments", and usage exits.
            url = line.getArgList().get(0).toString();
        }
        catch( final Exception exp ) {
            System.out.println("Wrong arguments");
            usage(options);
        }

        // All the work happens inside the constructor.
        new SQLTableDumper(verbose, url);
    }

    private SQLTableDumper(final boolean verbose, final String url) throws Exception {
        this.verbose = verbose;
        dumpTables(url);
    }

    private static void usage(final Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        // The process exits with status 0, both for help and after wrong arguments.
        formatter.printHelp("java -cp <class path> hmi.network.sql.cli.SQLTableDumper [options] <url>", options);
        System.exit(0);
    }

    private void dumpTables(final String url) throws InstantiationException, SQLException, IllegalAccessException, ClassNotFoundException {
        Class.forName("hmi.network.sql.impl.MIBHTTPDriver");
        // The try-with-resources block closes the connection after the last table.
        try (Connection connection = DriverManager.getConnection(url)) {
            final ResultSet tables = connection.getMetaData().getTables(null, null, null, null);
            System.currentTimeMillis();
            while (tables.next()) {
                // In JDBC getTables results, column 2 is TABLE_SCHEM and column 3 is TABLE_NAME,
                // giving a "schema.table" name.
                final String namespace = tables.getString(2);
                final String tableName = namespace + "." + tables.getString(3);
                println("Table-Name: "+ tableName);
                System.currentTimeMillis();
                try (final Statement statement = connection.createStatement();
                        final ResultSet result = statement.executeQuery("select * from " + tableName)) {
                    // What is printed depends entirely on the driver's ResultSet.toString().
                    println(result.toString());
                } catch (final SQLException e) {
                    if (this.verbose) {
                        System.err.println("Table unsuccessful queried: "+ tableName);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void println(final String out) {
        System.out.println(out);
    }

}
