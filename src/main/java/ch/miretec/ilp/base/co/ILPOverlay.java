package ch.miretec.ilp.base.co;

/**
 * A common interface to handle overlay messages, such as "processing message", "freeze message"
 * These messages should be either not one top of all messages, or they should not
 * be that annoying as help messages sometimes do.
 * The intention of an overlay message is to provide more "relaxing" message to the user. 
 */
public interface ILPOverlay {

	void showOverlayProcessingMessage(String message);
	
	void hideOverlayProcessingMessage();
	
	void showOverlayFreezeMessage(String message);

	void hideOverlayFreezeMessage();

}
