/*
 * Connector for the no-cloud setting; always reports the cloud service unavailable.
 */
package ch.miretec.ilp.android.base.cl;

import ch.miretec.ilp.book.cl.DefaultCloudConnector;

public class AndroidNoCloudConnector extends DefaultCloudConnector {

	@Override
	public boolean isCloudServiceAvailable() {

		return false;
	}
}
