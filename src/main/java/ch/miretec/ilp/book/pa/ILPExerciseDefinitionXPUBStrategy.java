/*
 * Imports an XPUB publication from a URL into the issue of the definition's issue product, using
 * ILPXpubReader. The reader gets this strategy's DES decrypter only when the type definition's
 * encryption is DES64Content. Errors are logged rather than thrown, and the finally block always
 * sets progress to 1.0, so callers see completion even on failure or when there is no issue
 * product.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.book.ep.ILPXpubReader;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.net.URL;
import java.sql.SQLException;
import java.util.Locale;

public class ILPExerciseDefinitionXPUBStrategy extends ILPAbstractExerciseDefinitionStrategy {
	
	public ILPExerciseDefinitionXPUBStrategy(ILPExerciseDefinition exerciseDefinition) {
		super(exerciseDefinition);
	}

	@Override
	public void process(URL url, ILPProgressIndicator progressIndicatorDelegate) throws SQLException {
		
		ILPExerciseDefinition exerciseDefinition = this.getExerciseDefinition();
		try {
			// Definitions tied to a course product instead of an issue product are skipped without
			// a message.
			if (exerciseDefinition.getExerciseProduct().getIssueProduct() != null) {
				ILPIssueDef issue =  exerciseDefinition.getExerciseProduct().getIssueProduct().getIssue();
				ILPXpubReader xpubReader;
				if (exerciseDefinition.getExerciseTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content)
					xpubReader = new ILPXpubReader(this.getDesEncrypter());
				else
					xpubReader = new ILPXpubReader();

				logger.info(String.format(Locale.ENGLISH, "Downloading issue %s", issue.getIssueId()));
				xpubReader.initWithIssueDef_progress_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
					issue, 
					progressIndicatorDelegate,
					exerciseDefinition
				);

				xpubReader.importXpub(url);
			}
		} catch (Exception e) {
			logger.error("Could not download XPUB File: " + exerciseDefinition, e);
		} finally {
			progressIndicatorDelegate.setProgress(1.0f);
		}
	}
}
