/*
 * A Runnable posted after the NOP backoff delay. It resumes polling through sync(true) and drops
 * any ServerParamException.
 */
package com.telmerex.core;

import com.elrevia.server.exceptions.ServerParamException;

final class RetrySyncTask implements Runnable {

	private SdkController owner;

	RetrySyncTask(final SdkController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			owner.sync(true);
		} catch (ServerParamException paramException) {

		}
	}

}
