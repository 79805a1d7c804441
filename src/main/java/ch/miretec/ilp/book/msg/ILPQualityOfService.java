/*
 * Delivery guarantee levels; ILPMessageDeliveryConfig defaults to FIRE_AND_FORGET.
 */
package ch.miretec.ilp.book.msg;

/**
 * ILPQualityOfService
 * 
 *
 */
public enum ILPQualityOfService {

	UNDEFINED,
	FIRE_AND_FORGET,
	GUARANTEED_DELIVERY,
	ACK;
	
}
