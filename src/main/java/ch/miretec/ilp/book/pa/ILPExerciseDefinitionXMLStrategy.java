/*
 * Imports XML exercises and questions from a URL into each issue the definition's exercise product
 * belongs to: the single issue of an issue product, or else all issues of a course product's
 * course. Each issue goes to the synchronizer with the product's exercise group; any exception is
 * logged through Helper and not rethrown.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ILPExerciseDefinitionXMLStrategy extends ILPAbstractExerciseDefinitionStrategy {
	
	public ILPExerciseDefinitionXMLStrategy(ILPExerciseDefinition exerciseDefinition) {
		super(exerciseDefinition);
	}

	@Override
	public void process(URL url, ILPProgressIndicator progressIndicatorDelegate) {
		try {
			ILPExercise.ExerciseGroup group = this.getExerciseDefinition().getExerciseProduct().getExerciseGroup();
			ILPSynchronizer synchronizer = ILPSynchronizer.instance();
			List<ILPIssueDef> issues = new ArrayList<>();
			// The issue product wins over the course product; with neither set the list stays
			// empty and nothing is imported.
			if (this.getExerciseDefinition().getExerciseProduct().getIssueProduct() != null)
				issues.add(this.getExerciseDefinition().getExerciseProduct().getIssueProduct().getIssue());
			else if (this.getExerciseDefinition().getExerciseProduct().getCourseProduct() != null)
				issues.addAll(this.getExerciseDefinition().getExerciseProduct().getCourseProduct().getCourse().getIssues());
			
			for (ILPIssueDef issue : issues) {
				synchronizer.importExercisesQuestionsForIssue_exerciseGroup_from(issue, group, url, null, this.getExerciseDefinition());
			}
		} catch (Exception e) {
			Helper.logActionText_withException("Error parsing XML exercises and questions from: " + this.getExerciseDefinition(), e);
		}
	}
}
