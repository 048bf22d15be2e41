package com.mivorio.dev137436.app445421;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio87736 owner;

	TrackInfoErrorRunnable(final Radio87736 owner) {
		this.owner= owner;
	}

	/**
	 * Closes the download dialog and tells the user that the track
	 * info could not be retrieved.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is removed; no track info fields change and dialog 2 is not shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
