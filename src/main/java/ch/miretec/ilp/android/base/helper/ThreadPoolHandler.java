package ch.miretec.ilp.android.base.helper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles commiting tasks to threads.
 */
public class ThreadPoolHandler
{
    private static volatile ThreadPoolHandler instance;
    private ThreadPoolExecutor executor;


    //region Initialization

    private ThreadPoolHandler()
    {
        final int NO_OF_PROCESSORS = Runtime.getRuntime().availableProcessors();

        // A maximum of two threads per processor
        int maxAmountOfThreadsPerProcessor = 2;

        // For example, 4 processors give 8 threads.
        final int CORE_POOL_SIZE = maxAmountOfThreadsPerProcessor*NO_OF_PROCESSORS;
        // With an unbounded queue the pool never grows past the core size anyway; extra tasks wait
        // in the queue.
        final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
        // Keep-alive applies only to threads above the core size; with core equal to maximum, idle
        // threads are not ended.
        final int KEEP_ALIVE_TIME = 60;

        this.executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public static ThreadPoolHandler instance()
    {
        // Double-checked locking: the volatile field makes this unlocked read see a fully
        // constructed instance.
        ThreadPoolHandler result = instance;
        if (result != null)
        {
            return result;
        }
        synchronized(ThreadPoolHandler.class)
        {
            if (instance == null)
            {
                instance = new ThreadPoolHandler();
            }
            return instance;
        }
    }

    //endregion

    //region Public Functions

    public void execute(Runnable commitedTask)
    {
        // Tasks are never rejected for lack of capacity; they queue without bound.
        this.executor.execute(commitedTask);
    }

    //endregion

    //region Inner Classes

    /**
     * Callback to signal that a task has finished.
     */
    public interface ThreadPoolCallback
    {
        void done();
    }

    //endregion
}
