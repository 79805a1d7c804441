/*
 * Declares a class in the scenario package with no members of its own.
 */
package ch.miretec.ilp.vc.scenario;

public class Old_ILPDefaultAdditionalScenarioViewController {
}
