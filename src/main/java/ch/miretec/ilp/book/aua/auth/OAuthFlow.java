/*
 * Lists the four OAuth flow kinds as lowercase enum constants.
 */
package ch.miretec.ilp.book.aua.auth;

public enum OAuthFlow {
	accessCode, implicit, password, application
}
