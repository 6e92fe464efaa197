package hmi.cli.components;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logic behind a {@link CLIPanel}: it gets the user's keys and answers with text to append,
 * like a terminal. The text may hold '\b' (cursor one to the left, in the current line) and '\n'
 * (new line); other characters are written at the cursor, overwriting what is there.
 */
public abstract class AbstractCLIModel {

    /**
     * Receives the text of a model, in the order it was fired.
     */
    public interface CLIListener {
        void appendText(String text);
    }

    private final List<CLIListener> listeners = new CopyOnWriteArrayList<>();

    public void addCLIListener(final CLIListener listener) {
        this.listeners.add(listener);
    }

    public void removeCLIListener(final CLIListener listener) {
        this.listeners.remove(listener);
    }

    protected void fireAppendText(final String text) {
        for (final CLIListener listener : this.listeners) {
            listener.appendText(text);
        }
    }

    /**
     * One key of the user: a key-pressed event for Enter, Backspace, Delete and the arrow keys, a
     * key-typed event (key code VK_UNDEFINED) for a character.
     */
    public abstract void send(KeyEvent event);

    /**
     * Called once the model is shown; it usually greets and prompts.
     */
    public abstract void connect();
}
