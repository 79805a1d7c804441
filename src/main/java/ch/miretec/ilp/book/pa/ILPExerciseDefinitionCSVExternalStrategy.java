/*
 * Imports externally hosted exercises from a CSV resource by handing the URL to an
 * ILPExternalExercisesCSVGrabber, after giving it this strategy's DES decrypter and exercise
 * definition. Any failure while grabbing is logged and swallowed, so process never throws and
 * never touches the progress indicator.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;

import java.net.URL;

public class ILPExerciseDefinitionCSVExternalStrategy extends ILPAbstractExerciseDefinitionStrategy {

	private static final ILogger logger = ILPLogManager.getLogger(ILPExerciseDefinitionCSVExternalStrategy.class);

	public ILPExerciseDefinitionCSVExternalStrategy(ILPExerciseDefinition exerciseDefinition) {
		super(exerciseDefinition);
	}

	@Override
	public void process(URL url, ILPProgressIndicator progressIndicatorDelegate) {
		try {
			ILPExternalExercisesCSVGrabber eeg = new ILPExternalExercisesCSVGrabber();
			eeg.setDesEncrypter(this.getDesEncrypter());
			eeg.setExerciseDefinition(this.getExerciseDefinition());
			eeg.grabURL(this.getExerciseDefinition(), url);
		} catch (Exception e) {
			logger.error("Could not grab external exercises with exerciseDefinition: " + this.getExerciseDefinition(), e);
		}
	}
}
