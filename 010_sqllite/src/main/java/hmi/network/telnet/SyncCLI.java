package hmi.network.telnet;

import java.io.Closeable;
import java.io.IOException;

/**
 * A command line session that is driven one command at a time: a command is sent and the answer is
 * read until the device shows an end token, usually its prompt. {@link #close} ends the session.
 */
public interface SyncCLI extends Closeable {

    /**
     * Sends one command line and reads the answer until it ends with the end token.
     *
     * @param cmd the command, sent with a line end
     * @param endToken the text that closes the answer, e.g. the prompt {@code ">"}; white space
     *        after it is ignored
     * @return the text received after the command was sent, ending with the end token
     * @throws IOException when the connection fails or the end token does not come in time
     * @throws InterruptedException when the waiting thread is interrupted
     */
    String execute(String cmd, String endToken) throws IOException, InterruptedException;
}
