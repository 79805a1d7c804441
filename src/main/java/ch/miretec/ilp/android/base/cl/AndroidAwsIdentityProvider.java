/*
 * Supplies developer-authenticated Cognito identities. refresh turns the asynchronous ILPAuaClient
 * token callback into a blocking call that waits up to ten seconds, storing the identity ID and
 * token and passing them to the base class update. getIdentityId triggers that refresh lazily, and
 * the provider name comes from the active profile environment.
 */
package ch.miretec.ilp.android.base.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidAwsIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

	private static ILogger logger = ILPLogManager.getLogger( AndroidAwsIdentityProvider.class );

	public AndroidAwsIdentityProvider( String licenceId, String idPool, ClientConfiguration clientCfg, Regions region ) {

		super( licenceId, idPool, clientCfg, region );
	}

	@Override
	public String getProviderName() {

		return ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById( "AMAZONS3_DEVELOPER_PROVIDER" );
	}

	@Override
	public String refresh() {

		// Offline, the cached token is returned unchanged without contacting the server.
		if ( !UIDevice.currentDevice().networkAvailable( false ) )
			return getToken();

		// Clearing the token first means a failed callback leaves it null, so refresh then returns
		// null.
		setToken( null );
		final CountDownLatch latch = new CountDownLatch( 1 );
		new ILPAuaClient().getAWSCognitoToken( new ILPAuaClient.AwsCognitoTokenCallback() {

			@Override
			public void onSuccess( String identityId, String token, IAAbstractResult result ) {

				try
				{
					// Both values must be present; otherwise the token stays cleared and the old
					// identity ID is kept.
					if ( token != null && identityId != null )
					{
						AndroidAwsIdentityProvider.this.token = token;
						AndroidAwsIdentityProvider.this.identityId = identityId;
						AndroidAwsIdentityProvider.super.update( AndroidAwsIdentityProvider.this.identityId, AndroidAwsIdentityProvider.this.token );
						logger.info( "Got the identityId " + StringHelper.obfuscate_afterLength( identityId, 16 ) + " and token" );
					}
					else
					{
						logger.warn( "Could not get AWS Cognito token" );
					}
				}
				finally
				{
					// Counted down in finally so that a thrown exception cannot leave refresh
					// waiting the full ten seconds.
					latch.countDown();
				}
			}

			@Override
			public void onFailure( IAAbstractResult result ) {

				logger.warn( "Could not get AWS Cognito token. Reason: " + result );
				latch.countDown();
			}
		} );

		try
		{
			logger.info( "Awaiting response from AWS Cognito token callbacks for 10 s" );
			// Returns the token after any callback, which is null after onFailure; a timeout or an
			// interrupt returns null.
			if ( latch.await( 10, TimeUnit.SECONDS ) )
				return token;
			else
				logger.error( "Timeout on awaiting for AWS Cognito token" );
		}
		catch ( InterruptedException e )
		{
			logger.error( "Await for AWS Cognito token interrupted after timeout, reason: ", e );
		}
		return null;
	}

	@Override
	public void setIdentityId( String identityId ) {

		this.identityId = identityId;
	}

	@Override
	public String getIdentityId() {

		// A null ID triggers a blocking refresh of up to ten seconds; offline it stays null.
		if ( identityId == null )
			refresh();
		return identityId;
	}
}
