package ch.miretec.ilp.base.co;

/**
 * Logger handed out by ILPLogManager.getLogger; each platform wraps its own logging library in it.
 */
public interface ILogger {

	public void debug(Object message);

	public void debug(Object message, Throwable t);

	public void info(Object message);

	public void info(Object message, Throwable t);

	public void warn(Object message);

	public void warn(Object message, Throwable t);

	public void error(Object message);

	public void error(Object message, Throwable t);

	public void fatal(Object message);

	public void fatal(Object message, Throwable t);
}
