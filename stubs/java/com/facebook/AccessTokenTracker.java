/*
 * Stand-in for Facebook's SDK access token tracker: once started, it is told each change of the
 * current access token until it is stopped.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
	/** The started trackers. */
	public static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void startTracking() {
		if (!tracking.contains(this)) {
			tracking.add(this);
		}
	}

	public void stopTracking() {
		tracking.remove(this);
	}
}
