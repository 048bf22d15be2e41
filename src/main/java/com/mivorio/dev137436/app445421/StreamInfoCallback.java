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
	 * Keeps the station's uri when its page is missing or bad.
	 */
	@Override
	public final void onError(String uri, int code) {
		// Only a missing or bad page keeps the uri in owner.lastBadHtml; other errors are ignored.
		if (code == StreamInfoTask.NO_PAGE || code == StreamInfoTask.BAD_PAGE) {
			owner.lastBadHtml= uri;
		}
	}
}
