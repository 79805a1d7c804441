/*
 * Drives order-system calls for the current user through asynchronous client callbacks.
 * synchForUser starts a sync and only logs the result. createLicenseOrderAndGetLicense chains
 * three calls: create an order, sync the order system, then fetch licenses for user and device.
 * Each is started only from the previous step's success callback, and a failure at any step stops
 * the chain and goes to the caller's onFailure.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.lima.ILPLimaClient;
import ch.miretec.ilp.book.ia.osc.ILPOscClient;
import ch.miretec.ilp.book.mo.ILPEProduct;

public class ILPOrderSystemManager
{
	private static ILogger logger = ILPLogManager.getLogger(ILPOrderSystemManager.class);
	
	/**
	 * Synchronizes the order system for the current user and logs the outcome.
	 */
	public void synchForUser(boolean showLoadingIndicator)
	{
		new ILPOscClient().syncForUser(showLoadingIndicator, new ILPOscClient.OrderSyncForUserCallback()
		{
			@Override
			public void onSuccess(IAAbstractResult iaResult)
			{				
				logger.info("Order system successful synchronized.");
			}

			@Override
			public void onFailure(IAAbstractResult iaResult)
			{
				logger.error("Could not synchronize order system for current user. " + iaResult);
			}
		});
	}
	
	/**
	 * Creates a new order for given product, synchronizes the order system
	 * and then fetches the licenses for the current user and device.
	 * 
	 * @param product that will be ordered.
	 * @param callback invoked on success or failure
	 */
	public void createLicenseOrderAndGetLicense(final ILPEProduct product, final OnCreateLicenseOrderCallback callback)
	{
		// One client instance serves both the order creation and the later sync; it is final so
		// the anonymous callback can capture it.
		final ILPOscClient oscClient = new ILPOscClient();
		oscClient.createOrderForProduct(product, new ILPOscClient.CreateForProductCallback()
		{
			@Override
			public void onSuccess(IAAbstractResult iaResult)
			{
				logger.info("Successfully created a license order for course product. ");
				// The loading indicator is off for this inner sync, whereas synchForUser lets its
				// caller choose.
				oscClient.syncForUser(false, new ILPOscClient.OrderSyncForUserCallback()
				{
					@Override
					public void onSuccess(final IAAbstractResult iaResult)
					{				
						new ILPLimaClient().getLicensesForUserAndDeviceSynch(new ILPLimaClient.GetLicenseForUserAndDeviceCallback() {
							@Override
							public void onSuccess(IAAbstractResult iaResult)
							{
								callback.onSuccess(iaResult);
							}

							@Override
							public void onFailure(IAGlobalResult iaResult)
							{
								// The caller's callback takes IAAbstractResult, so passing an
								// IAGlobalResult here relies on it being assignable to that type.
								callback.onFailure(iaResult);
							}
						});
					}

					@Override
					public void onFailure(IAAbstractResult iaResult)
					{	
						callback.onFailure(iaResult);
					}
				});
			}

			@Override
			public void onFailure(IAAbstractResult iaResult)
			{				
				callback.onFailure(iaResult);
			}
		});
	}
	
	/**
	 * In the shown code, onSuccess receives only the license result, and onFailure receives the
	 * result of whichever step failed.
	 */
	public interface OnCreateLicenseOrderCallback{
		void onSuccess(IAAbstractResult iaResult);
		void onFailure(IAAbstractResult iaResult);
	}
}
