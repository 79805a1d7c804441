package ch.miretec.ilp.base.co;

/**
 * Provides loggers through a configurable LoggerFactory.
 * If no factory has been set, a DefaultLoggerFactory is used.
 */
public class ILPLogManager {

	private static LoggerFactory loggerFactory;
	
	/**
	 * Should be called during intialization to get an Instance of 
	 * the logger for each source file of the form:
	 * 
	 *  private static ILogger logger = 
	 *   ILPLogManager.getLogger(MyFileDialog.class);
	 */
	public static ILogger getLogger(Class<?> source)  {
		if(loggerFactory == null) {
			setLoggerFactory(new DefaultLoggerFactory());
		}
		return loggerFactory.createLogger(source);
	}
	
	public static ILogger getLogger(String source)  {
		if(loggerFactory == null) {
			setLoggerFactory(new DefaultLoggerFactory());
		}
		return loggerFactory.createLogger(source);
	}
	
	public static void setLoggerFactory(LoggerFactory loggerFactory) {
		ILPLogManager.loggerFactory = loggerFactory;
	}
	
	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}
}
