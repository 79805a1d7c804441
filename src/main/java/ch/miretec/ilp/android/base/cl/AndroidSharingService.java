/*
 * Android subclass of ILPSharingService that adds no behaviour of its own.
 */
package ch.miretec.ilp.android.base.cl;

import ch.miretec.ilp.book.cl.ILPSharingService;

public class AndroidSharingService extends ILPSharingService {
}
