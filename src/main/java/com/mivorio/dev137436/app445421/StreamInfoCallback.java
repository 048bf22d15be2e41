package com.mivorio.dev137436.app445421;

final class StreamInfoCallback implements StreamInfoTask.Listener {
final Radio87736 owner;
	final AudioItem item;
	StreamInfoCallback(final Radio87736 owner, final AudioItem item) {
		this.owner= owner;
		this.item= item;
	}
	/**
	 * Passes the received stream statistics to the owner.
	 * 
	 * @param stats
	 */
	@Override
	public final void onStats(final ShoutcastStats stats) {
		owner.showTrackInfo(item, stats);
	}
	/**
	 * Keeps the received text for the error codes -3 and -1.
	 */
	@Override
	public final void onError(String str, int errCode) {
		// Only error codes -3 and -1 keep the text in owner.lastBadHtml; other errors are ignored.
		if (errCode == -3 || errCode == -1) {
			owner.lastBadHtml= str;
		}
	}
}
