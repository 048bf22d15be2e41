/*
 * Closes dialog 3 and opens dialog 2 showing only the item's own title and description, after
 * clearing the owner's artist, album, year and shoutcast fields.
 */
package com.mivorio.dev137436.app445421;

final class TrackInfoFallbackRunnable implements Runnable {

	final Radio87736 owner;
	final AudioItem item;
	TrackInfoFallbackRunnable(final Radio87736 owner, final AudioItem item) {
		this.owner= owner;
		this.item= item;
	}

	/** Shows the track info dialog with the item's title and description only. */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio87736.endTrackInfoLoad(owner);
		Radio87736.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle= item.title;
		// All fields are set before bindTrackInfoViews is called with the owner.
		owner.trackInfoArtist= owner.trackInfoAlbum= owner.trackInfoYear= owner.trackInfoShoutcast= "";
		owner.trackInfoDescription= item.description;

		Radio87736.bindTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
