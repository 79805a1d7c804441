/*
 * Runs the app's post-UI startup finalization on one background thread and returns a Future that
 * yields true when it completes; a thrown exception surfaces through get.
 */
package ch.miretec.ilp.android.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InitializerWorker {

    private ExecutorService executor = Executors.newSingleThreadExecutor();


    public Future<Boolean> initialize(){
        return executor.submit((() -> {
                AndroidAppInitializer.instance().finalizeStartupAfterUIShown();
                return true;
            })
        );
    }
}
