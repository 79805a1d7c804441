/*
 * Base for per-asset-type processing. getStrategy chooses the scenario XML strategy for the
 * "SCENARIO" type identifier and the default strategy for any other. Subclasses implement
 * processAssetDefinition and can use the shared unzip helper.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetTypeDefinition;
import ch.miretec.ilp.book.mo.ILPResource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class ILPAbstractAssetProcessStrategy {

    public abstract boolean processAssetDefinition(ILPAssetDefinition assetDefinition, ILPResource resource);
    protected void unzipAssetDefinition(ILPAssetDefinition assetDefinition, File zippedAssetDefinition) throws IOException {
        // Extracts to the zip's own folder when the definition has no local path. If unzip throws,
        // the archive is not deleted.
        File folderPath = assetDefinition.isLocalFilePathEmpty() == true ? zippedAssetDefinition.getParentFile() : assetDefinition.getLocalFilePath();
        UnZip.unzip(zippedAssetDefinition, folderPath);
        FileUtils.forceDelete(zippedAssetDefinition);
    }

    public static ILPAbstractAssetProcessStrategy getStrategy(ILPAssetTypeDefinition assetTypeDefinition) {
        // The match is exact and case-sensitive, so "scenario" gets the default strategy.
        switch (assetTypeDefinition.getAssetTypeDefinitionIdentifier()) {
            case "SCENARIO":
                return new ILPScenarioXmlAssetProcessStrategy();

            default:
                return new ILPDefaultAssetProcessStrategy();
        }
    }
}
