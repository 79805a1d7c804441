/*
 * Android implementation of the cloud service. It picks a connector from the stored cloud service
 * type, starts that connector's session and reports the outcome through view-helper messages.
 * Cloud state changes are posted on the activity's UI thread to the activity's event broker.
 * Transfers are allowed only on Wi-Fi, or on mobile data when the setting permits it. The local
 * user, shared and synch folders sit under the local root folder.
 */
package ch.miretec.ilp.android.base.cl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudServiceType;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudState;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AndroidCloudService extends ILPCloudService {

	private static ILogger logger = ILPLogManager.getLogger( AndroidCloudService.class );

	private Activity activity;

	private EventBroker eventBroker;

	public AndroidCloudService( Activity activity ) {

		super();
		this.activity = activity;
		// Starts with a no-cloud connector so that connector is non-null before
		// initializeCloudService runs.
		connector = new AndroidNoCloudConnector();
	}

	@Override
	public void initializeCloudService() {

		try
		{
			// Has its own try so a failing permission check does not stop initialization; a user
			// without cloud rights is switched to CLOUD_SERVICE_NONE, which the switch below then
			// reads.
			try
			{
				if ( ILPBookSettingsHelper.instance().getCloudServiceType() != CloudServiceType.CLOUD_SERVICE_NONE )
				{
					if ( !ILPBookRegistry.instance().isAllowedToUseCloud() )
					{
						ILPBaseRegistry.instance().getViewHelper().displayNoticeCode( "message.cloud.user.notAllowed" );
						logger.warn( "User may not use the cloud due to a restriction on a user property. Disabeling" );
						ILPBookSettingsHelper.instance().setCloudServiceType( CloudServiceType.CLOUD_SERVICE_NONE );
					}
				}
			}
			catch ( Exception e )
			{
				logger.error( "Could not check for cloud.disallowed", e );
			}
			if ( activity instanceof EventBrokerInterface )
			{
				eventBroker = ( (EventBrokerInterface) activity ).getEventBroker();
			}

			CloudServiceType serviceType = ILPBookSettingsHelper.instance().getCloudServiceType();
			String cloudServiceName = serviceType.name();
			
			switch ( serviceType )
			{
			case CLOUD_SERVICE_NONE:
				connector = new AndroidNoCloudConnector();
				break;
			case CLOUD_SERVICE_AMAZONS3:
				// May return null when S3 setup fails; the null check below then skips starting a
				// session and shows no message.
				connector = AndroidAmazonS3Connector.getInstance( activity );
				break;
			default:
				// An unknown type keeps the previous connector, and the code below still tries to
				// start that connector's session.
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode( "message.cloud.service.unsupported", cloudServiceName );
				break;
			}

			if ( serviceType == CloudServiceType.CLOUD_SERVICE_NONE )
				return;

			if ( connector != null )
			{
				if ( !connector.startCloudSession( activity ) )
				{
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode( "message.cloud.linked.failed" );
					return;
				}
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode( "message.cloud.linked.successfully" );
			}
		}
		catch ( Exception e )
		{
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode( "message.cloud.linked.failed" );
			logger.error( "Could not initialize cloudService", e );
		}
	}

	@Override
	public boolean isAllowCloudTransfers() {

		// Example: the base check passes, Wi-Fi is down and mobile is connected; the result is
		// true only when isSyncWith3G is on, otherwise false.
		if ( !super.isAllowCloudTransfers() )
			return false;

		final ConnectivityManager connectivityManager = ( ConnectivityManager ) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		final NetworkInfo wifi = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		final NetworkInfo mobile = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

		// Check for wifi
		if ( wifi != null && wifi.isAvailable() && wifi.isConnected() )
			return true;

		// check if user allows 3-Gee
		if ( ILPBookSettingsHelper.instance().isSyncWith3G() )
		{
			if ( mobile != null && mobile.isAvailable() && mobile.isConnected() )
				return true;
		}
		return false;
	}

	@Override
	public void setCloudState( final CloudState state ) {

		// Fetched lazily in case no broker was available when initialization ran.
		if ( eventBroker == null && activity instanceof EventBrokerInterface )
		{
			eventBroker = ( (EventBrokerInterface) activity ).getEventBroker();
		}
		// Posted to the UI thread; without a broker the state change is dropped.
		activity.runOnUiThread( new Runnable() {

			@Override
			public void run() {

				Map<String, Object> event = new HashMap<String, Object>();
				event.put( "state", state );

				if ( eventBroker != null )
					eventBroker.post( "cloudSyncStateChanged", event );
			}
		} );
	}

	@Override
	public File getUserDataDirectory() {

		// This folder and the shared and synch folders are fixed-name subfolders of
		// getLocalRootFolder.
		return new File( getLocalRootFolder(), "UserData" );
	}

	@Override
	public File getSharedDataDirectory() {

		return new File( getLocalRootFolder(), "sharedData" );
	}

	@Override
	public File getSynchDirectory() {

		return new File( getLocalRootFolder(), "synch" );
	}

	@Override
	public void setCloudRootDirectory( File cloudRootDirectory ) {

		// Delegates to the current connector, so the directory goes to whichever connector
		// initializeCloudService last chose.
		connector.setCloudRootDirectory( cloudRootDirectory );
	}

	public void setActivity( Activity activity ) {

		this.activity = activity;
		// If the new activity has no event broker, the previous broker is kept.
		if ( activity instanceof EventBrokerInterface )
		{
			eventBroker = ( (EventBrokerInterface) activity ).getEventBroker();
		}
	}
}
