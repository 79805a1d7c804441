/*
 * Four constants whose lowercase names are exactly what name() returns and what valueOf accepts.
 */
package ch.miretec.ilp.book.osc.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
