/*
 * Unzips an asset into the resource's absolute folder when the asset's type definition requests
 * unzipping, and returns true otherwise as well. Any exception during this is logged and reported
 * as false instead of being thrown.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPResource;

import java.io.File;

public class ILPDefaultAssetProcessStrategy extends ILPAbstractAssetProcessStrategy {
	private static ILogger logger = ILPLogManager.getLogger(ILPDefaultAssetProcessStrategy.class);
	
	@Override
	public boolean processAssetDefinition(ILPAssetDefinition assetDefinition, ILPResource resource) {
		try{
			File assetFolder = resource.getAbsolutPath();
			if (assetDefinition.getAssetTypeDefinition().getUnzip()){
				unzipAssetDefinition(assetDefinition, assetFolder);
			}
			return true;
		} catch (Exception e) {
			logger.error("Could not unzip asset ressource: "+resource+" reason: ", e);
			return false;
		}
	}

}
