/*
 * Implements a line-editing SQL terminal on top of a JDBC connection. Each key event edits a
 * buffer and echoes text through fireAppendText, using backspaces so the display cursor tracks the
 * edit cursor. Enter stores the line in the history and runs it as a help command, a quit command
 * or an SQL statement. Results are printed as table rows or as name/value lists, depending on
 * tableMode. Up and Down replace the line being edited with an earlier history entry.
 */
package hmi.network.sql.cli;

import hmi.cli.components.AbstractCLIModel;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MIBSQLModel extends AbstractCLIModel {
    /**
     * These values equal the java.awt.event.KeyEvent VK_ codes for backspace, enter, the arrow
     * keys and delete, so they can be compared directly with getKeyCode().
     */
    private static final int KEYCODE_BACKSPACE = 8;
    private static final int KEYCODE_LF = 10;
    private static final int KEYCODE_LEFT = 37;
    private static final int KEYCODE_UP = 38;
    private static final int KEYCODE_RIGHT = 39;
    private static final int KEYCODE_DOWN = 40;
    private static final int KEYCODE_DEL = 127;

    private final List<String> history = new ArrayList<>();

    /**
     * Ranges from 0 to history.size(); after Enter it sits one past the newest entry, so the first
     * Up shows the most recent line.
     */
    private int historyCursor = 0;

    /**
     * Index into currentLine from 0 to its length; it always equals the display cursor column,
     * because the display only moves through echoed characters and backspaces.
     */
    private int charCursor = 0;

    private final StringBuilder currentLine = new StringBuilder();

    private boolean tableMode = true;

    private final Connection connection;

    /**
     * Loading the driver class by name lets it register with DriverManager before the connection
     * is opened; any failure propagates to the caller.
     */
    MIBSQLModel(final String url) throws Exception {
        DriverManager.setLogWriter(new PrintWriter(System.out));
        Class.forName("hmi.network.sql.impl.MIBHTTPDriver");
        this.connection = DriverManager.getConnection(url, null);
    }

    @Override
    public void send(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KEYCODE_BACKSPACE:
            if (!isCharCursorAtStart()) {
                // The cursor moves left first, so deleteCharAt removes the character that stood
                // before the cursor; the tail is then redrawn with one trailing cell blanked
                // because the line is one shorter.
                moveCursorLeft(1); // delete char before cursor
                currentLine.deleteCharAt(charCursor);
                sendRemainingChar(true);
            }
            break;
        case KEYCODE_LF:
            handleLF(event);
            break;
        case KEYCODE_LEFT:
            if (!isCharCursorAtStart()) {
                moveCursorLeft(1);
            }
            break;
        case KEYCODE_DEL:
            if (!isCharCursorAtEnd()) {
                currentLine.deleteCharAt(charCursor);
                sendRemainingChar(true);
            }
            break;
        case KEYCODE_RIGHT:
            if (!isCharCursorAtEnd()) {
                // Re-echoing the character under the cursor advances the display cursor one column
                // without changing the buffer.
                sendChar(currentLine.charAt(charCursor));
                charCursor++;
            }
            break;
        case KEYCODE_UP:
            if (!isHistoryCursorAtStart()) {
                historyCursor--;
                replaceLine();
            }
            break;
        case KEYCODE_DOWN:
            if (!isHistoryCursorAtEnd()) {
                historyCursor++;
                replaceLine();
            }
            break;
        default:
            // Example: with "selct" and the cursor at 3, typing 'e' gives "select" with the cursor
            // at 4; 'e' is echoed, then "ct" is redrawn and backed over twice.
            currentLine.insert(charCursor, event.getKeyChar());
            charCursor++;
            sendChar(event.getKeyChar()); // echo char
            if (charCursor < currentLine.length()) {
                // user has moved cursor to the left and inserted char inside the line
                sendRemainingChar(false);
            }
            break;
        }

    }

    private boolean isCharCursorAtStart() {
        return charCursor == 0;
    }

    private boolean isHistoryCursorAtStart() {
        return historyCursor == 0;
    }

    private boolean isCharCursorAtEnd() {
        return charCursor == currentLine.length();
    }

    private boolean isHistoryCursorAtEnd() {
        // With 3 entries, index 2 already counts as the end, so Down never goes past the newest
        // entry, not even from index 3 right after Enter.
        return historyCursor + 1 >= history.size();
    }

    /**
     * Redraws the buffer from charCursor to the end, then backspaces over it so the display
     * returns to charCursor, which is left unchanged. Example: "abcd" with 'b' deleted becomes
     * "acd" at cursor 1; this sends "cd", a blank, then three backspaces.
     */
    private void sendRemainingChar(final boolean eraseLastCharacter) {
        for (int i = charCursor; i < currentLine.length(); i++) {
            sendChar(currentLine.charAt(i));
        }
        if (eraseLastCharacter) {
            sendText(" "); // remove last character
        }
        for (int i = charCursor; i < currentLine.length(); i++) {
            sendBackspace();
        }
        if (eraseLastCharacter) {
            sendBackspace();
        }
    }

    private void handleLF(final KeyEvent event) {
        sendChar(event.getKeyChar());
        // Every line is recorded, including empty lines and repeats.
        history.add(currentLine.toString());
        historyCursor = history.size();
        final String query = currentLine.toString();
        currentLine.setLength(0); // start a new line
        charCursor = 0;
        // "help" and "quit" only match when the whole line is exactly that word; any other text,
        // even empty, goes to the database.
        switch (query) {
        case "help":
            printHelp();
            break;
        case "quit":
            System.exit(0);
        default:
            executeSQL(query);
            break;
        }
    }

    /**
     * Statements that return no result set just get a new prompt. An SQLException prints only its
     * message, and any other exception prints its full stack trace; every path ends with a prompt.
     */
    private void executeSQL(final String query) {
        try (Statement stmt = this.connection.createStatement()) {
            final boolean isResultSet = stmt.execute(query);
            if (isResultSet) {
                final ResultSet rs = stmt.getResultSet();
                final ResultSetMetaData rsmd = rs.getMetaData();
                // Table mode prints one header line of column names, a separator line, then one
                // line per row with tab-separated values.
                if (this.tableMode) {
                    for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                        final int max = rsmd.getColumnDisplaySize(col);
                        sendText(getHeader((rsmd.getColumnName(col)), max));
                    }
                    sendLF();
                    sendText("================================");
                    sendLF();
                    while (rs.next()) {
                        for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                            final Object v = rs.getObject(col);
                            printValue(v);
                        }
                        sendLF();
                    }

                    sendPrompt();
                } else {
                    // List mode prints each column on its own line as "name : value" and puts a
                    // blank line between rows.
                    while (rs.next()) {
                        for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                            final int max = rsmd.getColumnDisplaySize(col);
                            sendText(getHeader((rsmd.getColumnName(col)), max));
                            sendText(": ");
                            final Object v = rs.getObject(col);
                            printValue(v);
                            sendLF();
                        }
                        sendLF();
                    }
                    sendPrompt();
                }
            } else {
                sendPrompt();
            }

        } catch (final SQLException pe) {
            sendFinishedText(pe.getMessage());
        } catch (final Exception ex) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(baos);
            ex.printStackTrace(ps);
            sendFinishedText(baos.toString());
        }

    }

    /**
     * A null prints nothing, not even the tab that ends other values. byte[] prints as "x" plus
     * two hex digits per byte, so {1, -1} gives "x01ff". Object arrays go through
     * Arrays.deepToString.
     */
    private void printValue(final Object v) {
        if (v == null) {
            sendText("");
        } else if (v instanceof byte[]) {
            final byte[] ba = (byte[]) v;
            sendText("x");
            for (int i = 0; i < ba.length; i++) {
                sendText(String.format("%02x", ba[i]));
            }
            sendText("\t");
        } else if (v.getClass().isArray()) {
            sendText(Arrays.deepToString((Object[]) v) + "\t");
        } else {
            sendText(v + "\t");
        }
    }

    /**
     * Returns the column name followed by one space.
     */
    private String getHeader(final String name, final int max) {
        final StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Backs up to the start of the line and blanks the old text. It then loads the history entry
     * at historyCursor, echoes it, and puts the cursor at its end.
     */
    private void replaceLine() {
        moveCursorLeft(charCursor);
        eraseChar(currentLine.length());
        this.currentLine.setLength(0);
        this.currentLine.append(this.history.get(this.historyCursor));
        sendText(currentLine.toString());
        this.charCursor = this.currentLine.length();
    }

    /**
     * Emits one backspace per position and lowers charCursor by the same amount; callers pass at
     * most charCursor.
     */
    private void moveCursorLeft(final int length) {
        for (int i = 0; i < length; i++) {
            sendBackspace();
        }
        this.charCursor -= length;
    }

    /**
     * Changes neither the buffer nor charCursor; the blanks followed by the same number of
     * backspaces leave the display cursor where it started.
     */
    private void eraseChar(final int length) {
        for (int i = 0; i < length; i++) {
            // overwrite old command
            sendText(" ");
        }
        for (int i = 0; i < length; i++) {
            sendBackspace();
        }
    }

    private void sendChar(final char c) {
        sendText(new String(new char[] {
                c
        }));
    }

    private void sendBackspace() {
        sendChar('\b');
    }

    /**
     * All output goes through fireAppendText from AbstractCLIModel.
     */
    private void sendText(final String msg) {
        fireAppendText(msg);
    }

    private void sendFinishedText(final String msg) {
        sendText(msg);
        sendLF();
        sendPrompt();
    }

    private void sendLFText(final String msg) {
        sendText(msg);
        sendLF();
    }

    @Override
    public void connect() {
        printHelp();
    }

    private void sendLF() {
        sendChar('\n');
    }

    private void sendPrompt() {
        sendText(">");
    }

    private void printHelp() {
        sendLFText("Welcome to SQL command line tool!");
        sendLFText("=======================");
        sendLFText("Example commands to use:");
        sendLFText("select sysLocation from system");
        sendLFText("select ifName, ifEntry.ifIndex, ifAdminStatus from ifEntry natural join ifXEntry");
        sendLFText("\"quit\": stops the program");
        sendLFText("\"help\": print this help");
        sendPrompt();
    }

    /**
     * Affects only queries run after the call.
     */
    void setTableMode(final boolean enabled) {
        this.tableMode = enabled;
    }

}
