/*
 * Names four OAuth flow kinds as plain enum constants without extra data.
 */
package ch.miretec.ilp.book.dit.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
