/*
 * Names four OAuth flow kinds as plain enum constants.
 */
package ch.miretec.ilp.book.lima.auth;

public enum OAuthFlow {
	accessCode,
	implicit,
	password,
	application
}
