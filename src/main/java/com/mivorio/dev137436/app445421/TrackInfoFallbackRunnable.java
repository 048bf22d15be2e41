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
		final Radio87736 o= owner;
		o.removeDialog(3);
		Radio87736.endTrackInfoLoad(o);
		// The dialog is prepared before the fields are set.
		Radio87736.prepareTrackInfoDialog(o);

		o.trackInfoTitle= item.title;
		// Only title and description come from the item; every other field is cleared.
		o.trackInfoArtist= o.trackInfoAlbum= o.trackInfoYear= o.trackInfoShoutcast= "";
		o.trackInfoDescription= item.description;

		Radio87736.bindTrackInfoViews(o);
		o.showingTrackInfo = true;
		o.showDialog(2);
	}
}
