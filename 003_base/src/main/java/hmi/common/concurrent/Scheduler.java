package hmi.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands later, one after another, on a single shared daemon thread (the JVM counterpart
 * of GWT's Scheduler).
 */
public final class Scheduler {

    private static final Logger LOG = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hmi-scheduler");
        t.setDaemon(true);
        return t;
    });

    /** A command in GWT style; {@link #run()} delegates to {@link #execute()}. */
    public interface ScheduledCommand extends Runnable {
        void execute();

        @Override
        default void run() {
            execute();
        }
    }

    private Scheduler() {
    }

    /** Returns the shared instance. */
    public static Scheduler get() {
        return INSTANCE;
    }

    /**
     * Queues the command to run after the current call returns. A command that throws is logged;
     * the scheduler thread keeps running the following commands.
     */
    public void scheduleDeferred(Runnable command) {
        executor.execute(() -> {
            try {
                command.run();
            } catch (RuntimeException | Error e) {
                LOG.log(Level.SEVERE, "Scheduled command failed", e);
            }
        });
    }
}
