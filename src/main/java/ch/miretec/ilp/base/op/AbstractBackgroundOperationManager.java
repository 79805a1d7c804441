package ch.miretec.ilp.base.op;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs an operation on a background thread, collects its results and reports progress and end to
 * a delegate. Operations run one after another on a pool of maxPoolSize threads; abortOperation
 * marks the running one as canceled (it polls isCanceled) and interrupts it.
 *
 * @param <T> type of the results
 */
public abstract class AbstractBackgroundOperationManager<T> {

	/**
	 * Receives the progress of a manager; called on the manager's background thread.
	 */
	public interface BackgroundOperationManager {

		<T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> sender);

		<T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> sender);
	}

	private final ExecutorService executor;
	private Future<?> currentOperation;
	private volatile boolean canceled;
	private final List<T> results = new ArrayList<T>();
	private BackgroundOperationManager delegate;
	private int updateBlockSize = 20;

	public AbstractBackgroundOperationManager(int maxPoolSize) {
		executor = Executors.newFixedThreadPool(maxPoolSize, r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Queues the operation; the canceled flag is cleared when it starts.
	 */
	public synchronized void invokeOperationWithObject(final Runnable operation) {
		currentOperation = executor.submit(() -> {
			canceled = false;
			operation.run();
		});
	}

	public synchronized void abortOperation() {
		canceled = true;
		if (currentOperation != null) {
			currentOperation.cancel(true);
			currentOperation = null;
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void addResult(T result) {
		synchronized (results) {
			results.add(result);
		}
	}

	public void clearResults() {
		synchronized (results) {
			results.clear();
		}
	}

	/**
	 * A copy of the results found so far.
	 */
	public List<T> getResults() {
		synchronized (results) {
			return new ArrayList<T>(results);
		}
	}

	public int numberOfResults() {
		synchronized (results) {
			return results.size();
		}
	}

	protected void notifyDidUpdate() {
		if (delegate != null) {
			delegate.backgroundOperationManagerDidUpdate(this);
		}
	}

	protected void notifyDidFinish() {
		if (delegate != null) {
			delegate.backgroundOperationManagerDidFinish(this);
		}
	}

	public BackgroundOperationManager getDelegate() {
		return delegate;
	}

	public void setDelegate(BackgroundOperationManager delegate) {
		this.delegate = delegate;
	}

	/**
	 * Number of added results after which the delegate gets an update.
	 */
	public int getUpdateBlockSize() {
		return updateBlockSize;
	}

	public void setUpdateBlockSize(int updateBlockSize) {
		this.updateBlockSize = updateBlockSize;
	}
}
