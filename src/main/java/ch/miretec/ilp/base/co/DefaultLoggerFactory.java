/*
 * Creates loggers as DefaultILogger wrappers around Log4j 2 loggers, looked up by class or by
 * name. flushAllLogs walks every logger configuration in the current Log4j core context and
 * flushes the manager of each rolling-file appender it finds.
 */
package ch.miretec.ilp.base.co;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class DefaultLoggerFactory implements LoggerFactory {

    public DefaultLoggerFactory() {
    }

    @Override
    public ILogger createLogger(Class<?> clazz) {
        return new DefaultILogger(LogManager.getLogger(clazz));
    }

    @Override
    public ILogger createLogger(String name) {
        return new DefaultILogger(LogManager.getLogger(name));
    }

    @Override
    public void flushAllLogs() {
        // flush the logging buffers
        try {
            // The cast assumes Log4j core is the active implementation; otherwise it throws and
            // the catch below logs it.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Iterator<Map.Entry<String, LoggerConfig>> i = context.getConfiguration().getLoggers().entrySet().iterator();
            while (i.hasNext()) {
                LoggerConfig loggerConfig = i.next().getValue();
                Iterator<Map.Entry<String, Appender>> j = loggerConfig.getAppenders().entrySet().iterator();
                while (j.hasNext()) {
                    Appender appender = j.next().getValue();
                    // Only rolling-file appenders are flushed, once for each logger configuration
                    // that references them.
                    if (appender instanceof RollingFileAppender) {
                        LogManager.getLogger(DefaultLoggerFactory.class).info("FLUSH - RollingFileAppender");
                        ((RollingFileAppender) appender).getManager().flush();
                    }
                }
            }
        }
        catch (Throwable th) {
            // Errors are logged and never propagate, so callers can flush during shutdown without
            // handling failures.
            LogManager.getLogger(DefaultLoggerFactory.class).error("Failed flushing logs", th);
        }
    }

}
