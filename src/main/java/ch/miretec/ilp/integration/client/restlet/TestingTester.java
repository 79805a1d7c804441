/*
 * Declares an empty public class with no fields or methods.
 */
package ch.miretec.ilp.integration.client.restlet;

public class TestingTester {

}
