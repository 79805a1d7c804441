/*
 * Reacts to a scenario reaching its start trigger point. The handler fetches the scenario
 * specification for the scenario's definition through the course manager, asks it for the trigger
 * actions registered at the start point, and hands that set to a loop that switches over each
 * action. Any exception along this path, including a null scenario, is logged and not rethrown.
 */
package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification.ScenarioTriggerAction;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification.ScenarioTriggerPoint;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.scenario.ILPScenarioException;

import java.util.Set;

public class ILPScenarioTriggerHandler {
	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioTriggerHandler.class);

	/**
	 * Rejects a null scenario with an exception so the caller's catch logs it; otherwise the
	 * specification is looked up by the scenario's definition, not by the scenario itself.
	 */
	private ILPScenarioSpecification getSpecificationFromScenario(ILPScenario scenario) throws ILPScenarioException {
		if (scenario == null) {
			throw new ILPScenarioException("Could not handleStartPointAction. scenario is null");
		}

		return ILPCourseManager.instance().fetchScenarioSpecificationByDefinition(scenario.getScenarioDefinition());
	}

	/**
	 * Visits each action once in the set's iteration order; the switch dispatches on the action
	 * constant.
	 */
	private void handleActionForScenario(ILPScenario scenario, Set<ScenarioTriggerAction> actions) {
		for (ScenarioTriggerAction action : actions) {
			switch (action) {
				case SCENARIO_TRIGGER_ACTION_SUBMIT_RESULTS:

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Callers never see a failure: any exception is caught and logged with the scenario's string
	 * form.
	 */
	public void handleStartPointAction(ILPScenario scenario) {
		try {
			Set<ScenarioTriggerAction> actions = getSpecificationFromScenario(scenario).getTriggerActions(ScenarioTriggerPoint.SCENARIO_TRIGGER_POINT_START);

			handleActionForScenario(scenario, actions);
		} catch (Exception e) {
			logger.error("Could not handleStartPointAction for scenario: " + scenario, e);
		}
	}
}
