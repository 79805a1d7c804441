/*
 * Background WorkManager job that saves the user data of all courses through the view mediator.
 * The save is skipped in e-test mode, when no mediator exists, or while synchronisation is
 * temporarily disabled. Afterwards the disable flag is always cleared, so one disable request
 * blocks only a single run.
 */
package ch.miretec.ilp.android.config.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.co.ILPViewRegistry;

import org.apache.log4j.Logger;

public class SynchronizerWorker extends Worker {

		private static Logger		logger	= Logger.getLogger(SynchronizerWorker.class);

		public SynchronizerWorker(Context context, WorkerParameters params) {
				super(context, params);
		}

		@Override
		public Result doWork() {
				// do synch stuff here!
				try {
						// The three conditions are checked left to right, so the mediator is
						// fetched only outside test mode.
						if (!ILPBookRegistry.instance().isInETestMode() && ILPViewRegistry.instance().getViewMediator() != null && !ILPBaseRegistry.instance().isTemporaryDisableSynchronize()) {
								ILPViewRegistry.instance().getViewMediator().saveUserDataOfAllCoursesOnApplicationExit();
						}
				} catch (Exception e) {
						logger.error("Could not save user data of all courses on application exit, reason: ", e);
						// The finally block still runs before this failure is returned, so the
						// disable flag is reset even when saving throws.
						return Result.failure();
				} finally {

						try {
								// A failure while resetting the flag returns failure from the
								// finally block, replacing any result from the try block.
								if (ILPBaseRegistry.instance().isTemporaryDisableSynchronize()) {
										ILPBaseRegistry.instance().setTemporaryDisableSynchronize(false);
								}
						} catch (Exception e) {
								logger.error("Could not reset temporary disable synchronize flag", e);
								return Result.failure();
						}

				}
				logger.info("____Synchronize finished____");
				// Indicate whether the work finished successfully with the Result
				return Result.success();
		}
}
