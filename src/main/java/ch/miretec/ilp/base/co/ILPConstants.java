/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package ch.miretec.ilp.base.co;

public interface ILPConstants {
}
