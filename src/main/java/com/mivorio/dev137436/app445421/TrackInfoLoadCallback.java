/*
 * Copies a track info lookup result and the item's title and description into the owner's fields,
 * then binds them and replaces dialog 3 with dialog 2.
 */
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
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		Radio87736.endTrackInfoLoad(owner);
		
		owner.trackInfoTitle= item.title;
		// A null result leaves artist, album and year empty, not null.
		if (info != null) {
			owner.trackInfoArtist= info.artist;
			owner.trackInfoAlbum= info.album;
			owner.trackInfoYear= info.year;
		} else {
			owner.trackInfoArtist= owner.trackInfoAlbum= owner.trackInfoYear= "";
		}
		owner.trackInfoShoutcast= "";
		owner.trackInfoDescription= item.description;
		Radio87736.bindTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are bound.
		Radio87736.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
