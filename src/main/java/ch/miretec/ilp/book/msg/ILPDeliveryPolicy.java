/*
 * Lists three delivery policy constants that carry no data or behaviour.
 */
package ch.miretec.ilp.book.msg;

public enum ILPDeliveryPolicy {

	UNDEFINED,

	STATIC,

	DYNAMIC

}
