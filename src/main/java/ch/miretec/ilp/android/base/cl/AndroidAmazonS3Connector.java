/*
 * Builds and holds one process-wide S3 client that signs requests with Cognito credentials
 * obtained through AndroidAwsIdentityProvider. getInstance creates the connector once under a
 * lock. initializeS3Client reads the account ID, the regions and the current user's cloud ID from
 * the active profile. Linking goes through setLogins, which hands the provider name and linked
 * user to the Cognito credentials provider and refreshes it. isLinked and startCloudSession report
 * the identity provider's authentication state, and the static activity captured on the first call
 * serves as the Cognito context.
 */
package ch.miretec.ilp.android.base.cl;

import android.app.Activity;

import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.book.cl.ILPAmazonS3Connector;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.impl.common.Mutex;

public class AndroidAmazonS3Connector extends ILPAmazonS3Connector {

	/**
	 * a single AndroidAmazonS3Connector instance that is used over multiple calls
	 */
	private static AndroidAmazonS3Connector instance;
	
	/**
	 * a lock used to synchronize access in {@link #getInstance(Activity)}
	 */
	private static Mutex lock = new Mutex();

	/**
	 * the passed activity object
	 */
	private static Activity activity;

	/**
	 * the current aws identity provider
	 */
	protected AndroidAwsIdentityProvider ilpIdentityProvider;

	/**
	 * the credential provider cognito
	 */
	protected CognitoCachingCredentialsProvider cognitoCredentialsProvider;

	/**
	 * Returns the shared connector and creates it on first use; the activity is stored only on
	 * that first successful call, and later arguments are ignored. If initializeS3Client throws,
	 * instance stays null, null is returned, and the next call tries again.
	 */
	public static AndroidAmazonS3Connector getInstance( Activity activity ) {

		try
		{
			lock.acquire();

			// is the instance already set?
			if ( instance != null )
				return instance;

			// Must be set before initializeS3Client runs, because that method passes it to the
			// Cognito credentials provider.
			AndroidAmazonS3Connector.activity = activity;

			// create a new instance of the AndroidAmazonS3Connector
			AndroidAmazonS3Connector connector = new AndroidAmazonS3Connector();
			connector.initializeS3Client();
			instance = connector;
		}
		catch ( Exception e )
		{
			logger.error( "Could not initialize S3 client, reason: ", e );
		}
		finally
		{
			// Released in finally, so both the early return and the failure path free the lock.
			lock.release();
		}
		return instance;
	}

	private AndroidAmazonS3Connector() {

		super();
	}

	@SuppressWarnings( "deprecation" )
	@Override
	protected boolean initializeS3Client() {

		logger.info( "Initialize S3 client" );
		// The cloud action map and cache start empty on every initialization.
		cloudActionMap = new HashMap<>();
		cloudCache = new ArrayList<>();

		String licenseID;
		ClientConfiguration configuration;
		Regions cognitoRegion;
		Regions s3Region;
		configuration = new ClientConfiguration();
		configuration.setUserAgent( System.getProperty( "http.agent" ) );
		// Each request gets up to five retries and 10 s connect and socket timeouts.
		configuration.withMaxErrorRetry( 5 );
		configuration.withConnectionTimeout( 10000 );
		configuration.withSocketTimeout( 10000 );
		configuration.withMaxConnections( 150 );

		licenseID = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById( "AMAZONS3_ACCOUNT_ID" );

		logger.info( "Create new identity provider" );
		ilpIdentityProvider = new AndroidAwsIdentityProvider( licenseID, identityPoolId, configuration, Regions.EU_WEST_1 );
		// Seeds the provider with the stored cloud ID, so getIdentityId skips refresh when the
		// profile already has one.
		ilpIdentityProvider.setIdentityId( ILPProfileManager.instance().getCurrentProfile().getCurrentUser().getCloudID() );

		cognitoRegion = getRegionFromString( ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById( "AMAZON_COGNITO_REGION" ) );
		cognitoCredentialsProvider = new CognitoCachingCredentialsProvider( activity, ilpIdentityProvider, cognitoRegion );

		s3Region = getRegionFromString( ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById( "AMAZON_S3_REGION" ) );
		// The S3 client takes its credentials from the Cognito provider, which in turn uses
		// ilpIdentityProvider for its developer token.
		s3Client = new AmazonS3Client( cognitoCredentialsProvider, configuration );
		s3Client.setRegion( Region.getRegion( s3Region ) );
		// The system property "ilp.s3.endpoint" replaces the S3 endpoint (e.g. "http://127.0.0.1:8080" of a local stand-in; an IP host gets path-style requests).
		s3Client.setEndpoint( System.getProperty( "ilp.s3.endpoint", "s3.eu-central-1.amazonaws.com" ) );

		return true;
	}

	@Override
	public boolean startCloudSession( Object object ) {

		setLogins();
		// The argument is not used; the result only reflects whether the identity provider is
		// authenticated after setLogins.
		return ilpIdentityProvider.isAuthenticated() ? true : false;
	}

	@Override
	public boolean registerServiceImplementation() {

		logger.info( "Register service implementation" );
		// Cleared first, so every failed or skipped registration leaves the connector unlinked.
		isLinked = false;
		if ( identityProviderName == null || linkedUser == null )
		{
			logger.warn( "Could not register service-implementation, licenseUsername and/or identityProviderName are empty!" );
			return false;
		}

		return authenticateUser();
	}

	/**
	 * authenticate the user via aws cognito
	 * @return true if we got the token and identityId
	 */
	private boolean authenticateUser() {

		// Requires a logged-in user, then records the provider's authentication state after
		// setLogins in isLinked and returns it.
		if ( !ILPBookSettingsHelper.instance().isLoggedIn() )
		{
			logger.warn( "Could not get identityId and token due to user not logged in." );
			return false;
		}

		setLogins();
		isLinked = ilpIdentityProvider.isAuthenticated();
		return isLinked;
	}

	@Override
	public boolean isLinked() {

		return ilpIdentityProvider.isAuthenticated();
	}

	/**
	 * set the logins for this particular user
	 */
	public void setLogins() {

		// Without a network nothing changes, so any earlier logins stay in place.
		if ( !UIDevice.currentDevice().networkAvailable( false ) )
		{
			logger.info( "Could not call refresh on amazon s3 connector, reason: Network not available" );
			return;
		}

		// do we already have the same login information set ?
		if ( cognitoCredentialsProvider.getLogins() != null && cognitoCredentialsProvider.getLogins().get( identityProviderName ) != null )
		{
			// If the provider already maps identityProviderName to linkedUser, no new map is set
			// and no refresh happens.
			if ( cognitoCredentialsProvider.getLogins().get( identityProviderName ).equals( linkedUser ) )
				return;
		}

		logger.info( "Set logins for: " + linkedUser );
		// The new map holds a single entry, replacing any logins for other providers, and refresh
		// then fetches credentials for it.
		Map<String, String> loginsMap = new HashMap<String, String>();
		loginsMap.put( identityProviderName, linkedUser );
		cognitoCredentialsProvider.setLogins( loginsMap );
		cognitoCredentialsProvider.refresh();
	}

	@Override
	public String getMyCloudId() {

		return ilpIdentityProvider.getIdentityId();
	}

	@Override
	public void unlinkCloudService() {

		super.unlinkCloudService();
		// The null check covers calls made before initializeS3Client has created the provider.
		if ( cognitoCredentialsProvider != null )
			cognitoCredentialsProvider.clear();
	}
}
