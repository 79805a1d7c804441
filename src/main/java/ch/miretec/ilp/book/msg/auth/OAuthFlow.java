/*
 * Lists four OAuth flow kinds as plain constants, with no attached data.
 */
package ch.miretec.ilp.book.msg.auth;

public enum OAuthFlow {
	accessCode,
	implicit,
	password,
	application;
}
