/*
 * Adapts the application's ILogger interface to a log4j Logger. Each of the ten methods forwards
 * its message, and its Throwable when given, to the log4j method of the same level, so callers
 * never touch log4j directly.
 */
package ch.miretec.ilp.android.base;

import ch.miretec.ilp.base.co.ILogger;

import org.apache.log4j.Logger;

/**
 * ILogger over a log4j 1.2 logger, whose appenders the mindpipe LogConfigurator sets up on Android.
 */
public class AndroidLogger implements ILogger {

	/**
	 * Fixed at construction; every level goes through this one log4j logger, so its level and
	 * appenders decide what is written.
	 */
	private final Logger logger;

	public AndroidLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void fatal(Object message) {
		logger.fatal(message);
	}

	@Override
	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
