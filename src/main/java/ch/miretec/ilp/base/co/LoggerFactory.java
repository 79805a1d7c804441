/*
 * Creates loggers per class or name and flushes all logs.
 */
package ch.miretec.ilp.base.co;

public interface LoggerFactory {
	
	public ILogger createLogger(Class<?> source);
	
	public ILogger createLogger(String source);
	
	public void flushAllLogs();

}
