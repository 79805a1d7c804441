/*
 * Declares, as abstract methods only, the platform-specific services a concrete subclass must
 * supply: mail, ORMLite database connections and files, event posting, portal and tab bar updates,
 * web view wrapping, a sharing connector and screen resolution.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.MailHelper;
import ch.miretec.ilp.book.cl.ILPAmazonS3Connector;

import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public abstract class ILPPlatformFactory
{
	public abstract MailHelper createMailHelper();

	/**
	 * Returns an ORMLite ConnectionSource built from the database name, URL and version, and may
	 * throw SQLException.
	 */
	public abstract ConnectionSource createConnectionSource(String dbName, String databaseUrl, int version) throws SQLException;

	public abstract void closeConnectionSource();

	public abstract boolean isExistingDatabase(File databaseFile);

	public abstract void postEvent(String eventName, Map<String, Object> eventProperties);

	public abstract void updatePortalIcon(boolean isUpdateAvailable);

	public abstract void setHasUnreadMessages(boolean hasUnreadMessages);

	public abstract void updateTabBarOrder();

	/**
	 * Takes the native web view as a plain Object, so the signature names no platform web view
	 * type.
	 */
	public abstract UIWebView createWebViewWrapper(Object nativeWebViewObject);

	public abstract ILPAmazonS3Connector getSharingConnector();

	public abstract String getScreenResolution();

}
