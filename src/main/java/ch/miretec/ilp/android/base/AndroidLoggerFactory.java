/*
 * Produces ILogger wrappers around log4j loggers and can force buffered file output to disk.
 * flushAllLogs gathers every current logger plus the root logger. For each FileAppender attached
 * to them that does not already flush immediately, it writes one entry with immediate flushing
 * switched on.
 */
package ch.miretec.ilp.android.base;

import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LoggerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AndroidLoggerFactory implements LoggerFactory {
	public ILogger createLogger(Class<?> clazz) {
		return new AndroidLogger(Logger.getLogger(clazz));
	}
	
	public ILogger createLogger(String name) {
		return new AndroidLogger(Logger.getLogger(name));
	}
	
	public void flushAllLogs() {
		try {
			Set flushedAppenders = new HashSet();
			
			Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
			List loglist = new ArrayList();
			while(currentLoggers.hasMoreElements()) {
				loglist.add(currentLoggers.nextElement());
			}
			
			loglist.add(Logger.getRootLogger());
			
			for(Object x: loglist) {
				if(x instanceof Logger) {
					Logger logr = (Logger) x;
					Enumeration allAppenders = logr.getAllAppenders();
					while (allAppenders.hasMoreElements()) {
						Object appenderObj = allAppenders.nextElement();
						
						if( appenderObj instanceof FileAppender == false )
							continue;
						
						FileAppender app = (FileAppender) appenderObj;
						// The set makes an appender shared by several loggers get flushed only
						// once. Switching immediate flush on just for the "FLUSH" entry pushes the
						// buffered output out, and buffering resumes afterwards.
						if( !flushedAppenders.contains(app) && !app.getImmediateFlush() ) {
							flushedAppenders.add(app);
							app.setImmediateFlush(true);
							logr.info("FLUSH");
							app.setImmediateFlush(false);
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.getLogger(AndroidLoggerFactory.class).error("Failed flushing logs", e);
		}
	}
}
