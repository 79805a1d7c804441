/*
 * Supplies the Android versions of the shared platform services. Database connections come from a
 * DatabaseHelper built on a DatabaseContext that wraps the given Context. Mail, cloud sharing and
 * screen size use the Activity passed in. Events are forwarded to the view mediator of
 * ILPViewRegistry. createConnectionSource has to run before closeConnectionSource, because only
 * initDatabaseHelper sets the helper.
 */
package ch.miretec.ilp.android.base.co;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import ch.miretec.ilp.android.base.cl.AndroidAmazonS3Connector;
import ch.miretec.ilp.android.base.helper.AndroidMailHelper;
import ch.miretec.ilp.android.base.helper.DatabaseContext;
import ch.miretec.ilp.android.base.helper.DatabaseHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.MailHelper;
import ch.miretec.ilp.book.cl.ILPAmazonS3Connector;
import ch.miretec.ilp.book.co.ILPPlatformFactory;
import ch.miretec.ilp.co.ILPViewRegistry;

import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class AndroidPlatformFactory extends ILPPlatformFactory {
	private static ILogger logger = ILPLogManager.getLogger(AndroidPlatformFactory.class);

	/**
	 * Stays null until the first createConnectionSource call, so calling closeConnectionSource
	 * before that throws a NullPointerException.
	 */
	private DatabaseHelper databaseHelper;
	private DatabaseContext context;
	private Activity activity;

	public AndroidPlatformFactory(Context context, Activity activity) {
		super();
		this.context = new DatabaseContext(context);
		this.activity = activity;
	}

	@Override
	public ConnectionSource createConnectionSource(String databaseUrl, String databaseName, int databaseVersion)
			throws SQLException {
		// the database url is not used for android
		initDatabaseHelper(databaseName, databaseVersion);
		return databaseHelper.getConnectionSource();
	}

	@Override
	public void closeConnectionSource() {
		databaseHelper.close();
	}

	/**
	 * Closes and drops any earlier helper before creating the new one, so a second call (for
	 * example with another database name) does not leave the previous connection open.
	 */
	protected void initDatabaseHelper(String databaseName, int databaseVersion) {
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
		// Create a new helper instance
		databaseHelper = new DatabaseHelper(context, databaseName, databaseVersion);
	}

	/**
	 * Only the file name is used. The directory of databaseFile is ignored, and the name is
	 * resolved against the database directory of the wrapped context.
	 */
	@Override
	public boolean isExistingDatabase(File databaseFile) {
		String databaseName = databaseFile.getName();
		File databasePath = context.getDatabasePath(databaseName);
		return databasePath.exists();
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * An existing databaseHelper keeps the old context until initDatabaseHelper runs again.
	 */
	public void setContext(Context context) {
		this.context = new DatabaseContext(context);
	}

	@Override
	public MailHelper createMailHelper() {
		return new AndroidMailHelper(this.activity);
	}

	@Override
	public ILPAmazonS3Connector getSharingConnector() {
		// A cloud session is started on every call, before the connector is returned.
		final ILPAmazonS3Connector amazonS3Connector = AndroidAmazonS3Connector.getInstance(activity);
		amazonS3Connector.startCloudSession(activity);
		return amazonS3Connector;
	}

	/**
	 * Gives width then height in pixels, for example "1080x1920". If the metrics cannot be read,
	 * the error is logged and an empty string is returned.
	 */
	@Override
	public String getScreenResolution() {
		String screenResolution = "";
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int screenHeight = displayMetrics.heightPixels;
			int screenWidth = displayMetrics.widthPixels;
			screenResolution = screenWidth + "x" + screenHeight;
		} catch (Exception e) {
			logger.error("Could not determine screen resolution: ", e);
		}

		return screenResolution;
	}

	@Override
	public void setHasUnreadMessages(boolean hasUnreadMessages) {

	}

	@Override
	public void postEvent(String eventname, Map<String, Object> payLoad) {
		ILPViewRegistry.instance().getViewMediator().postEvent(eventname, payLoad);
	}

	@Override
	public void updateTabBarOrder() {

	}

	@Override
	public void updatePortalIcon(boolean isActive) {

	}

	@Override
	public UIWebView createWebViewWrapper(Object platformWebView) {
		return null;
	}

}
