/*
 * Holds one playlist track in public mutable fields and travels between components as a
 * Parcelable. Whether two items are the same track is decided by matches, which compares only
 * type, uri and title, so items that differ only in description or tags still count as the same.
 * writeToParcel writes the seven strings in a fixed order, and CREATOR reads them back in that
 * order.
 */
package com.mivorio.dev137436.app445421;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file at a web address, a live stream, or a station
 * playlist (.pls or .m3u) that expands into the streams it lists.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	/**
	 * One shared instance: every call to empty() returns this same object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** Two items are the same when both are null or they match. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object. A null a with a non-null b gives false, and
		// a non-null a with a null b gives false through matches.
		return a == b || a != null && a.matches(b);
	}

	/** True for an item with the same type, address and title. */
	public boolean matches(AudioItem item) {
		// For example, two FILE items with the same uri and title match even when only one of them
		// has an artist.
		return item != null && type == item.type && equal(uri, item.uri) && equal(title, item.title);
	}

	public boolean isWebLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file at a web address can be downloaded into the cache; assets and streams cannot. */
	public boolean isDownloadable() {
		return type == Type.FILE && isWebLink();
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// type is written by its enum name, and a null type throws NullPointerException here.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor's arguments follow the write order uri, title, description. type is
			// passed as null and set only after the three tag strings are read, because it was
			// written last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
