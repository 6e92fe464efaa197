package hmi.cli.components;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A terminal-like console: shows the text of an {@link AbstractCLIModel} and hands it the user's
 * keys. The user cannot edit the text area; only the model writes to it.
 */
public class CLIPanel extends JPanel {

    private final JTextArea textArea = new JTextArea();
    private final AbstractCLIModel.CLIListener listener = this::appendText;
    private AbstractCLIModel model;

    /**
     * Offset in the text where the next character is written; always in the last line.
     */
    private int cursor;

    public CLIPanel() {
        super(new BorderLayout());
        this.textArea.setEditable(false);
        this.textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.textArea.getCaret().setVisible(true);
        this.textArea.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(final KeyEvent e) {
                switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                    e.consume();
                    send(e);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void keyTyped(final KeyEvent e) {
                final char c = e.getKeyChar();
                // Enter, Backspace and Delete also come as typed characters; they went with
                // keyPressed already.
                if (c >= ' ' && c != KeyEvent.VK_DELETE && c != KeyEvent.CHAR_UNDEFINED && !e.isControlDown() && !e.isAltDown()) {
                    e.consume();
                    send(e);
                }
            }
        });
        add(new JScrollPane(this.textArea), BorderLayout.CENTER);
    }

    /**
     * Shows this model from now on and connects it.
     */
    public void setModel(final AbstractCLIModel model) {
        if (this.model != null) {
            this.model.removeCLIListener(this.listener);
        }
        this.model = model;
        model.addCLIListener(this.listener);
        model.connect();
        SwingUtilities.invokeLater(this.textArea::requestFocusInWindow);
    }

    /**
     * The text shown.
     */
    public String getText() {
        return this.textArea.getText();
    }

    private void send(final KeyEvent e) {
        if (this.model != null) {
            this.model.send(e);
        }
    }

    /**
     * Writes the text at the cursor, on the event thread and in the order of the calls.
     */
    private void appendText(final String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> appendText(text));
            return;
        }
        final Document document = this.textArea.getDocument();
        try {
            for (final char c : text.toCharArray()) {
                final int length = document.getLength();
                if (c == '\b') {
                    final int lineStart = this.textArea.getLineStartOffset(this.textArea.getLineCount() - 1);
                    if (this.cursor > lineStart) {
                        this.cursor--;
                    }
                } else if (c == '\n') {
                    document.insertString(length, "\n", null);
                    this.cursor = length + 1;
                } else {
                    if (this.cursor < length) {
                        document.remove(this.cursor, 1);
                    }
                    document.insertString(this.cursor, String.valueOf(c), null);
                    this.cursor++;
                }
            }
        } catch (final BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
        this.textArea.setCaretPosition(this.cursor);
    }
}
