/*
 * Names the four OAuth flow kinds as enum constants.
 */
package ch.miretec.ilp.book.ves.lms.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
