/*
 * Holds four tags copied once from a MediaMetadataRetriever into final fields.
 */
package com.mivorio.dev137436.app445421;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file does not have is null. */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a key the file lacks. The constructor does not release
		// the retriever, so the caller keeps ownership of it.
		title= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
