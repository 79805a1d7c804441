package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter;

import java.io.File;

// dieser Algorithmus wird bei Scenario Pack Definitions verwendet

public class ILPScenarioXmlAssetProcessStrategy extends ILPAbstractAssetProcessStrategy {
	/**
	 * Stellt das Logger bereit.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioXmlAssetProcessStrategy.class);

	/**
	 * Any exception, even one thrown after the resource was already updated, is logged and
	 * reported as false, so callers never see it.
	 */
	@Override
	public boolean processAssetDefinition(ILPAssetDefinition assetDefinition, ILPResource resource) {

		try {

			File abolutPath = resource.getAbsolutPath();

			// Unpacking happens before the resource file is read below.
			if (assetDefinition.getAssetTypeDefinition().getUnzip()) {
				unzipAssetDefinition(assetDefinition, abolutPath);
			}

			byte[] data = FileHelper.readFile(resource.getAbsolutPath());
			resource.setData(data);
			resource.setHref(null);// kein Link Zugriff, da Daten lokal verfügbar sind
			// Datenablage der Resource aus dem entpackten Verzeichnis
			ILPPersistenceManager.instance().getResourceDao().update(resource);
			// Verbindung mit der Definition herstellen
			ILPScenarioImporter importer = new ILPScenarioImporter();
			importer.setCourse(assetDefinition.getCourseProduct().getCourse());
			ILPScenarioSpecification can = importer.importScenarioSpecification(data, false, true); // liest und verifiziert - noch nicht speichern
			// The specification is linked to the resource only after the resource update, then
			// saved with that link.
			can.setResource(resource);

			ILPPersistenceManager.instance().getScenarioSpecificationDao().update(can);

			return true;
		} catch (Exception e) {
			logger.error("Could not process scenarioDefinitonFile: " + assetDefinition, e);
			return false;
		}

	}
}
