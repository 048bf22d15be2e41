package com.mivorio.dev137436.app445421;

final class TrackInfoLoadCallback implements TrackInfoListener {
	final Radio87736 owner;
	final AudioItem item;
	TrackInfoLoadCallback(final Radio87736 owner, final AudioItem item) {
		this.owner= owner;
		this.item= item;
	}
	/** Shows the track info dialog with the received details. */
	@Override
	public final void onTrackInfo(final TrackInfo tti) {
		final Radio87736 o= owner;
		o.removeDialog(3);
		Radio87736.endTrackInfoLoad(o);
		
		o.trackInfoTitle= item.title;
		if (tti != null) {
			o.trackInfoArtist= tti.artist;
			o.trackInfoAlbum= tti.album;
			o.trackInfoYear= tti.year;
		} else {
			// Without track info, artist, album and year become empty strings, so no earlier
			// values are bound.
			o.trackInfoArtist= o.trackInfoAlbum= o.trackInfoYear= "";
		}
		o.trackInfoShoutcast= "";
		o.trackInfoDescription= item.description;
		Radio87736.bindTrackInfoViews(o);
		o.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are set, unlike the fallback runnable.
		Radio87736.prepareTrackInfoDialog(o);
		o.showDialog(2);
	}

}
