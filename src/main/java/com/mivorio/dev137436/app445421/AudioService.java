/*
 * Runs playback on the main thread. Start commands drive a state machine of Stopped, Preparing,
 * Playing and Paused, and every change goes through setState, which copies the state into the
 * playlist and broadcasts it. startTrack always builds a new MediaPlayer for the playlist's
 * current item, and the player's prepared, completion and error callbacks move the state on. A
 * PLAY naming a playlist the service does not hold waits in the waiting fields until a playlist
 * manager hands that playlist over through the static callbacks, which post to the main thread.
 */
package com.mivorio.dev137436.app445421;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. It plays the current track of the playlist that it holds with a MediaPlayer
 * (every source prepared asynchronously), moves on when a track completes by the playlist's repeat
 * and shuffle modes, and tells the screens what happens through local broadcasts (category
 * DEFAULT): STATE_CHANGED (STATE, PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app445421.audio.action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app445421.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app445421.broadcast.";

	/** The running service, which the playlist managers reach from their worker threads. */
	private static volatile AudioService running;

	/** The kind of player the screen asked for; sent with every STATE_CHANGED. */
	public int playerType;

	/**
	 * deliver posts through this main-looper handler, so playlists from the managers' threads are
	 * handled on the thread that owns the player and the fields.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	/**
	 * Null until a playlist is set or a waiting PLAY is delivered; play, previous, next and
	 * completion all check it.
	 */
	private Playlist playlist;
	/** The item that was last started, which stays while the playlist's cursor moves elsewhere. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** The position where playback paused; -1 while none is known. */
	private int position = -1;
	private String nowPlayingText = "";
	private boolean autoResume = true;
	/**
	 * Set when a passing focus loss pauses playback, and read on the next AUDIOFOCUS_GAIN to
	 * decide whether to resume.
	 */
	private boolean resumeOnFocusGain;
	/** A PLAY of the download path that waits until its playlist manager has loaded the playlist. */
	private String waitingPlaylistId;
	/**
	 * Read only while waitingPlaylistId is non-null.
	 */
	private int waitingIndex;
	private String waitingTitle;
	/**
	 * Registered only while a PLAY waits and names a manager prefix; stopWaiting unregisters it.
	 */
	private BroadcastReceiver notLoadedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Published last, once both managers exist, so deliver never reaches a service that is
		// only partly set up.
		running = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so playlists delivered from now on are no longer posted to this instance.
		running = null;
		stopWaiting();
		releasePlayer();
		// Focus is abandoned directly, not through stop, so the destroyed service broadcasts no
		// final STATE_CHANGED.
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding can change the player type as well; an intent without the extra keeps the
		// current one.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
			// Unbound, a stopped player has nothing left to do.
			stopSelf(startId);
		} else if (getPreviousAction().equals(action)) {
			// previous and next return false when there is nothing to move to, and then no track
			// is restarted.
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * A playlist manager has loaded a playlist (called on its worker thread). A PLAY that waits
	 * for this playlist is played with it.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/**
	 * A playlist manager has expanded a playlist anew and hands over the expanded list (called on
	 * its worker thread). A PLAY that waits for this playlist is played with it.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private static void deliver(final Playlist playlist) {
		// running is read once into a local, so the posted runnable uses the instance seen here.
		// The id check inside drops any playlist that no PLAY is waiting for, including one
		// arriving after stopWaiting or after a newer PLAY changed waitingPlaylistId.
		final AudioService service = running;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
						// The index is read before stopWaiting. An index outside the delivered
						// playlist, such as 5 in a three-track list, keeps the playlist set but
						// starts nothing.
						int index = service.waitingIndex;
						service.stopWaiting();
						service.setPlaylist(playlist);
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
							service.startTrack();
						}
					}
				}
			});
		}
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isStream();
	}

	/** @return the playing position in milliseconds, or -1 while none is known */
	public int getCurrentPosition() {
		// player is non-null whenever the state is Playing, because only onPrepared and resume set
		// Playing, and stop and startTrack replace or release the player before any other state is
		// set.
		return state == PlaybackState.Playing ? player.getCurrentPosition() : position;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Reports SEQUENTIAL when there is no playlist.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Without a playlist the mode is dropped; it is not kept for a later playlist.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Whether playback paused by a passing loss of the audio focus (a call, say) resumes after it. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** Stops playback and forgets the current track, as before its file is removed. */
	public void stopAndReset() {
		stop();
		currentItem = null;
		setNowPlayingText("");
	}

	private void play(Intent intent) {
		stopWaiting();
		// Without TRACK_INDEX, the playlist's current index is used, or -1 when there is no
		// playlist.
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A PLAYLIST_ID different from the held playlist's id defers the play. Nothing is stopped,
		// and the current track goes on until the new playlist arrives.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitForPlaylist(intent, playlistId, index);
		} else if (playlist != null && playlist.isValidIndex(index)) {
			// sameTrack is computed before setCurrentIndex. When the indexed item matches the last
			// started one and playback is not stopped, a Paused player resumes and a Playing or
			// Preparing one is left alone rather than restarted.
			boolean sameTrack = state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem);
			playlist.setCurrentIndex(index);
			if (!sameTrack) {
				startTrack();
			} else if (state == PlaybackState.Paused) {
				resume();
			}
		}
	}

	/**
	 * The service does not hold the playlist that the download path's PLAY names: it asks that
	 * playlist's manager to load it (onPlaylistLoaded then plays the track) and gives up with an
	 * ERROR when the manager reports that it could not.
	 */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// play has already called stopWaiting, so at most one wait and one receiver exist at a
		// time.
		waitingPlaylistId = playlistId;
		waitingIndex = index;
		waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		if (managerPrefix != null) {
			notLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent msg) {
					// Any PLAYLIST_NOT_LOADED from this manager ends the wait, whichever playlist
					// it concerns. The message uses the title, or the playlist id when no title
					// was given.
					String title = waitingTitle != null ? waitingTitle : waitingPlaylistId;
					stopWaiting();
					sendError(getString(R.string.audio_error_playlist_not_loaded, title));
				}
			};
			// The action is the manager's prefix followed by "broadcast.PLAYLIST_NOT_LOADED"; a
			// prefix "x." gives "x.broadcast.PLAYLIST_NOT_LOADED".
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(notLoadedReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		// Without a load intent, nothing asks for the playlist. The wait ends only when a manager
		// delivers it, reports failure, or a later command clears it.
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				stopWaiting();
				sendError(getString(R.string.audio_error_playlist_not_loaded, playlistId));
			}
		}
	}

	/**
	 * Can be called when nothing waits; then it only clears the id. The index and title are left
	 * as they are, but they are read only while an id is set.
	 */
	private void stopWaiting() {
		waitingPlaylistId = null;
		if (notLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(notLoadedReceiver);
			notLoadedReceiver = null;
		}
	}

	/** Plays the playlist's current track from its start. */
	private void startTrack() {
		// Callers first make sure the playlist has a valid current index, through previous, next
		// or isValidIndex.
		AudioItem item = playlist.getCurrentItem();
		// The old player is released before anything else, so its callbacks can no longer fire for
		// a track that is no longer current.
		releasePlayer();
		currentItem = item;
		position = -1;
		// TRACK_CHANGED goes out before the state moves to Preparing, so screens learn of the new
		// track first.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		setNowPlayingText(item.title);
		// Focus is requested at every track start; onAudioFocusChange handles later losses.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while the player plays with the screen off; this needs the WAKE_LOCK
		// permission.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is broadcast before the data source is set, so a failure below shows as
		// Preparing followed by Stopped.
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's audioFolder in the app's assets.
				// openFd works only on assets stored uncompressed and otherwise throws an
				// IOException, which ends in fail.
				AssetFileDescriptor fd = getAssets().openFd(new File(playlist.audioFolder, item.uri).getPath());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player no longer needs the caller's descriptor once setDataSource has
				// returned, so it is closed right away.
				fd.close();
			} else {
				// Every type other than ASSET is handed to the player as a uri string, and the
				// player fetches it itself.
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A failed setup ends in fail, which stops playback and broadcasts ERROR with the
			// exception's message.
			fail(e.getMessage());
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			// The position is read after pausing, so it matches where playback halted, and it is
			// broadcast so screens can show it.
			position = player.getCurrentPosition();
			setState(PlaybackState.Paused);
			broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	private void resume() {
		if (state == PlaybackState.Paused) {
			// Focus is requested again, because a passing loss may have given it to another app.
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		// Through stopWaiting, a STOP also cancels a PLAY still waiting for its playlist.
		stopWaiting();
		releasePlayer();
		position = -1;
		// Cleared so that a later focus gain does not try to resume after a stop.
		resumeOnFocusGain = false;
		audioManager.abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Playback ends with an ERROR broadcast, sent after Stopped so that the screens show it. */
	private void fail(String reason) {
		// stop does not clear currentItem, so the failed track stays current and its title is
		// still known.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		sendError(getString(R.string.audio_error_playing, title, reason));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation ends. A player released before then is never
		// started.
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next with COMPLETED applies the repeat and shuffle modes. When it reports no next track,
		// playback stops and the finished track stays current.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// On AUDIOFOCUS_GAIN, the flag is used once and then cleared, whether or not it resumed
		// playback.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnFocusGain) {
				resume();
			}
			resumeOnFocusGain = false;
		} else if (focusChange < 0) {
			// Only a passing loss lets playback resume; a lasting one (another player) does not.
			resumeOnFocusGain = autoResume && state == PlaybackState.Playing && focusChange != AudioManager.AUDIOFOCUS_LOSS;
			// Every loss pauses, even LOSS_TRANSIENT_CAN_DUCK. The flag is computed before the
			// pause because pause changes the state it reads.
			pause();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps its own copy of the state, so code that holds only the playlist
			// sees it too.
			playlist.playerState = newState;
		}
		// Sent on every call, even when the state has not changed.
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private void setNowPlayingText(String text) {
		// null becomes "", so getNowPlayingText never returns null.
		nowPlayingText = text != null ? text : "";
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
	}

	private void sendError(String message) {
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private static Intent broadcast(String name) {
		Intent msg = new Intent(BROADCAST_PREFIX + name);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		return msg;
	}
}
