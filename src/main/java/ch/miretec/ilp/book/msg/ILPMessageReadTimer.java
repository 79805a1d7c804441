package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ILPMessageReadTimer
 * 
 *
 */
public class ILPMessageReadTimer implements Runnable {

	private static ILogger				logger	= ILPLogManager.getLogger(ILPMessageReadTimer.class);

	private Thread						worker;
	private final AtomicBoolean			running	= new AtomicBoolean(false);

	/**
	 * All intervals are in milliseconds. sleepInterval starts here and adapts between min and max.
	 */
	private int							initialWaitInterval;
	// Interval for reading messages in milli seconds
	private int							sleepInterval;
	private int							minWaitInterval;
	private int							maxWaitInterval;

	public ILPMessageReadTimer(int initialWaitInterval, int minWaitInterval, int maxWaitInterval) {
		super();
		this.initialWaitInterval = initialWaitInterval;
		this.sleepInterval = initialWaitInterval;
		this.minWaitInterval = minWaitInterval;
		this.maxWaitInterval = maxWaitInterval;
	}

	public void start() {
		worker = new Thread(this);
		worker.setName("Message reader");
		// Set before the worker starts, so an interrupt right after start is not overridden.
		running.set(true);
		worker.start();
	}

	/**
	 * Clears the flag first so the loop exits after the current pass. start must have run, since
	 * it sets worker.
	 */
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
			// thread is running about every sleepInterval
			while (running.get()) {
				int downloadedMessages = 0;

				if (UIDevice.currentDevice().networkAvailable(true)) {
					downloadedMessages = ILPMessageManager.getInstance().readAndStoreMessages();
				}

				// notify observers for downloaded messages
				ILPMessageManager.getInstance().deliverMessagesToObservers();
				
				calculateSleepInterval(downloadedMessages);

				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		} catch (Exception e) {
			// Any exception from the network check, reading or delivery ends the loop; nothing
			// here restarts it.
			running.set(false);
			logger.error("Could not read messages. readTimer thread stopped", e);
		}
	}

	/**
	 * With initial 10000, min 2000 and max 60000: no messages adds (60000−10000)/10 = 5000 per
	 * pass, capped at 60000. Three messages start from min(sleep, 10000) and subtract
	 * (10000−2000)/10×3 = 2400, giving 7600, floored at 2000.
	 */
	private void calculateSleepInterval(int downloadedMessages) {

		try {
			int nextSleepInterval = sleepInterval;

			if (downloadedMessages == 0) {

				// in case no message was found, increase sleepIntervall
				int increasedInterval = sleepInterval + ((maxWaitInterval - initialWaitInterval) / 10);
				nextSleepInterval = Math.min(increasedInterval, maxWaitInterval);
			} else if (downloadedMessages > 0) {

				// be sure that the starting point is never higher than the
				// initialWaitInterval
				nextSleepInterval = Math.min(sleepInterval, initialWaitInterval);
				// decrease by 1/10 of the interval range per downloaded message
				int decraseAmount = ((initialWaitInterval - minWaitInterval) / 10) * downloadedMessages;
				nextSleepInterval -= decraseAmount;
				nextSleepInterval = nextSleepInterval <= minWaitInterval ? minWaitInterval : nextSleepInterval;
			}

			if (sleepInterval != nextSleepInterval) {
				logger.info("MessageReadThread calculated new interval: " + nextSleepInterval + "ms");
			}

			sleepInterval = nextSleepInterval;
		} catch (Exception e) {
			logger.error("Could not calculate new sleepIntervall. receivedMessages: " + downloadedMessages);
		}
	}
}
