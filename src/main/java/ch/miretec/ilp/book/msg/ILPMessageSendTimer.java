/*
 * Runs a background thread that, while running, sends persisted messages whenever the device
 * reports network, then sleeps a fixed interval. start creates and launches the worker. interrupt
 * clears the flag and wakes the worker from sleep, so start must be called before interrupt.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ILPMessageSendTimer
 *
 */
public class ILPMessageSendTimer implements Runnable {

	private static ILogger				logger	= ILPLogManager.getLogger(ILPMessageSendTimer.class);

	private Thread						worker;
	private final AtomicBoolean			running	= new AtomicBoolean(false);

	private int							sleepIntervalMilis;

	public ILPMessageSendTimer(int sleepIntervalMilis) {
		super();
		this.sleepIntervalMilis = sleepIntervalMilis;
	}

	public void start() {
		worker = new Thread(this);
		worker.setName("Message sender");
		// Set before the thread starts, so the loop condition is already true on its first check.
		running.set(true);
		worker.start();
	}

	public void interrupt() {
		running.set(false);
		worker.interrupt();
	}

	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void run() {
		try {
			// thread is running about every sleepIntervalMilis
			while (running.get()) {

				// A failed send round is logged and the loop continues, so one error does not stop
				// later attempts.
				try {

					if (UIDevice.currentDevice().networkAvailable(true)) {
						ILPMessageManager.getInstance().sendPersistedMessages(false);
					}

				} catch (Exception e) {
					logger.error("Could not send persisted messages from sendTimer thread");
				}

				try {
					Thread.sleep(sleepIntervalMilis);
				} catch (InterruptedException ex) {
					// Restores the interrupt flag; the loop ends only once running has been
					// cleared.
					Thread.currentThread().interrupt();
				}

			}
		} catch (Exception e) {
			logger.error("Could not send persisted messages. sendTimer thread stopped", e);
		}
	}
	
}
