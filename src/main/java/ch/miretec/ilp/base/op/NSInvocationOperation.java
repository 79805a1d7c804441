package ch.miretec.ilp.base.op;

/**
 * An operation that runs one given invocation, as Foundation's NSInvocationOperation.
 */
public class NSInvocationOperation implements Runnable {

	private final Runnable invocation;

	public NSInvocationOperation(Runnable invocation) {
		this.invocation = invocation;
	}

	@Override
	public void run() {
		invocation.run();
	}
}
