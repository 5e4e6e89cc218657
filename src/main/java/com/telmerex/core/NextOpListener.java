/*
 * Handles the server's answer to a next-operation request made by SdkController.sync. Both
 * callbacks clear nextOpRunning so that a later sync can start. onCommand dispatches on the
 * command: NOP either ends the run or schedules a delayed retry, SYNCHRONISE reloads and syncs the
 * wallet apps, and EXCHANGE_SE_DATA starts an SE data exchange. If a sync(true) request fails as
 * unauthorised, it is repeated through sync(false), whose listener does not retry again.
 */
package com.telmerex.core;

import android.os.Handler;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.StatusCodes;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.server.exceptions.ServerParamException;
import com.telmerex.listener.CommandListener;
import com.telmerex.model.CommandType;

final class NextOpListener implements CommandListener {

	private boolean retryOnUnauthorized;
	private SdkController owner;

	NextOpListener(final SdkController owner, boolean retry) {
		this.owner = owner;
		this.retryOnUnauthorized = retry;
	}

	@Override
	public final void fail(int resultCode, String error) {
		owner.nextOpRunning = false;

		boolean problemSolved = false;

		if (resultCode == StatusCodes.UNAUTHORISED_CODE && retryOnUnauthorized) {
			problemSolved = true;
		}

		if (problemSolved) {
			try {
				owner.sync(false);
			} catch (ServerParamException e1) {
				owner.synchroniseListener.synchronisationFailed(resultCode, error);
			}
		} else {
			owner.synchroniseListener.synchronisationFailed(resultCode,
					error);
		}
	}

	@Override
	public final void onCommand(final CommandType nextOperation) {
		nextOperation.getValue();

		// Only the first command of a run is kept, and the NOP case below compares against it. For
		// example, if a run starts with SYNCHRONISE and a NOP arrives later, polling is retried
		// with backoff instead of completing at once.
		if (owner.nextOperation == null) {
			owner.nextOperation = nextOperation;
		}

		// synchronisationStarted is announced only for requests made by sync(false), because their
		// retry flag is false.
		if (retryOnUnauthorized == false) {
			owner.synchroniseListener.synchronisationStarted();
		}

		switch (nextOperation) {
		case NOP: {
			if (!owner.nextOperation.equals(CommandType.NOP)) {
				// Retries 1, 2 and 3 wait 1 s, 2 s and 4 s; the fourth keeps the 8 s default. When
				// retryCount is already 4, the next NOP takes the else branch and completes the
				// run.
				if (owner.retryCount < 4) {
					owner.retryCount++;

					// new Handler() binds to the calling thread's Looper, so this callback has to
					// arrive on a thread that has one.
					Handler restartSync = new Handler();

					long delay = 1000 * 8;

					// Back off before asking the server again
					switch (owner.retryCount) {
					case 1: {
						delay = 1000;

						break;
					}
					case 2: {
						delay = 1000 * 2;

						break;
					}
					case 3: {
						delay = 1000 * 4;

						break;
					}
					default: {

					}
					}

					restartSync.postDelayed(new RetrySyncTask(owner), delay);

				} else {
					// Ending a run clears the session cookie, the retry counter and the first
					// command, so the next run starts from a clean state.
					owner.synchroniseListener.synchronisationComplete();
					owner.serverConnection.setSessionCookie(null);
					owner.retryCount = 0;
					owner.nextOperation = null;
				}
			} else {
				owner.synchroniseListener.synchronisationComplete();
				owner.serverConnection.setSessionCookie(null);
				owner.retryCount = 0;
				owner.nextOperation = null;
			}
			break;
		}
		case SYNCHRONISE: {
			// No reset is needed for ServerParamException, because syncWalletApps clears
			// walletAppsSyncing before rethrowing it. The store and data failures occur before the
			// flag is set by this call, but they still clear it so later syncs are not blocked.
			try {
				owner.loadWalletApplications(true);
			} catch (ServerParamException e) {
			} catch (PersistentStoreException e) {
				owner.walletAppsSyncing = false;
			} catch (DataIncompatibleException e) {
				owner.walletAppsSyncing = false;
			}
			break;
		}
		case EXCHANGE_SE_DATA: {
			owner.exchangeSeData(true);
			break;
		}
		default: {

			break;
		}
		}

		// This reset happens before any posted RetrySyncTask runs, so the delayed sync(true) is
		// not blocked by nextOpRunning.
		owner.nextOpRunning = false;
	}
}
