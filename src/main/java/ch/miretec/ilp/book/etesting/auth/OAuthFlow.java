/*
 * Enumerates four flow constants, accessCode, implicit, password and application, and has no
 * further behaviour.
 */
package ch.miretec.ilp.book.etesting.auth;

public enum OAuthFlow {

    accessCode, implicit, password, application
}
