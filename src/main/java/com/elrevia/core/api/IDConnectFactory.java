/*
 * Builds the manager object that apps use. Both overloads construct an IDConnectCore with the same
 * arguments, so the controller is initialized and the server URL applied during this call, and an
 * SeConnectionException from that setup reaches the caller. Activity is a Context, so the two
 * overloads give the same result; a caller holding an Activity gets the first overload.
 */
package com.elrevia.core.api;

import android.app.Activity;
import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.IDConnectCore;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;

import java.util.List;

public class IDConnectFactory {

	/*
	 * Activity of your app
	 */
	public static IDConnectManager createIDConnectManager(final Activity act, final SynchroniseListener syncListener, final String walletId, final String serverURL, final PushTypes pushType, final List<ProfileIDs> profileId, final BLEListener bleListener,
			final SeUIListener seUIListener) throws SeConnectionException {
		return new IDConnectCore(act, syncListener, walletId, serverURL, pushType, profileId, bleListener, seUIListener);
	}

	public static IDConnectManager createIDConnectManager(final Context context, final SynchroniseListener syncListener, final String walletId, final String serverURL, final PushTypes pushType, final List<ProfileIDs> profileId, final BLEListener bleListener,
			final SeUIListener seUIListener) throws SeConnectionException {
		// Any Context works here, since the core constructor takes only a Context.
		return new IDConnectCore(context, syncListener, walletId, serverURL, pushType, profileId, bleListener, seUIListener);
	}
}
