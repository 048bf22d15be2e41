/*
 * Runs a radio screen that lists the station tracks in a RecyclerView and controls playback
 * through a bound AudioService. Buttons, list taps and the long-press menu turn into command
 * intents whose actions come from the service. Local broadcasts from the service flow back into
 * the title, time, progress and play or pause views. The track list is either built directly from
 * resource arrays or loaded, expanded and saved by Radio87735_PlaylistManager, whose results also
 * arrive as broadcasts. Shuffle and repeat modes are kept in shared preferences. onStart binds and
 * registers receivers, and onStop reverses both, so the activity only reacts to playback while
 * started.
 */
package com.mivorio.dev137436.app445421;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click handler for the control buttons and its own track click and
 * long-press menu listener for AudioListAdapter, so every user action enters through a method of
 * this class.
 */
public class Radio87735 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable, which passes it this activity
	 * and the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	// Toggles for what the long-press menu shows
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	// Toggle for showing share command on options menu instead of context
	private boolean shareAsAction = false;

	/**
	 * These three codes go from requestStorageForSound to ActivityCompat and come back in
	 * onRequestPermissionsResult, where they pick the RingtoneManager type. They must stay
	 * different from REQUEST_PERMISSION_WRITE_SETTINGS, which returns through onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * -1 means no accent has been chosen yet. onCreate then replaces it with
	 * AccentColors.getDefault, and the share paths use its label when they have no track text.
	 */
	int accentColor = -1;

	/**
	 * Last text given to setTitleText, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string by the broadcast receiver.
	 */
	private String statusText;
	/**
	 * A single Toast is created once and reused, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int themeColor = 0xdfffffff;
	/**
	 * Flipped on every run of blinkHelper, so the time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Together with pendingPermItem this holds the request code and track position through the
	 * rationale dialog, the permission prompt and the system settings screen. -1 means nothing is
	 * pending, and every path that finishes or cancels puts both back to -1.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItem = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Every use checks it for
	 * null, because commands can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding means bindService has been called and serviceBound means the connection has
	 * arrived. onStart only binds when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	private AdController cacheStatusListener;

	/**
	 * True when the track resources contain tracks that Radio87735_PlaylistManager has to expand.
	 * It decides whether the list is loaded, refreshed and saved through that service or built
	 * directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * The list this screen shows. It can be swapped for the service's own instance when both
	 * describe the same playlist, so both sides then share one object.
	 */
	private Playlist playlist;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar progressBar;

	private TextView titleView, timeView;
    private int displayRotation = -1;
	/**
	 * Track position taken from the "AutoPlayTrack" intent extra, where -1 means none.
	 * onServiceConnected or refreshTrackList consumes it at most once and then resets it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Asks for playback from track 0 when no index is given. onCreate sets it false, and each
	 * consumer clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	private int textColor = 0xdfffffff;

	/**
	 * Dispatches on the view id. Transport buttons only send intents to the service, and shuffle
	 * and repeat indicators change the stored modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewID = view.getId();
			if (viewID == R.id.play) {
				// playButton click
				if (audioService != null) {
					// The playlist is handed to the service before the play intent is sent, so the
					// track index in that intent refers to this list and not to whatever the
					// service played last.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// With no playlist the request falls back to index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewID == R.id.pause) {
				// pauseButton click
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.stop) {
				// stopButton click
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}else if (viewID == R.id.prev) {
				// prevButton
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.next) {
				// nextButton
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.indicator_shuffle) {
				// Reads the effective mode, where a stored preference wins, and flips it. A stored
				// SHUFFLE becomes SEQUENTIAL, is written back and is announced with the
				// shuffle-off toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat) {
				// The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
				// playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers dismissal by back or an outside touch, where no button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing and its playlist is this one. Playback
		// started from another list therefore leaves the Play button showing here. The buttons are
		// looked up lazily because the cached fields can be empty after onCreate.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				// Playing
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml, the last address whose station page
	 * could not be read. A uri equal to lastBadHtml gives false, so its status query is skipped.
	 */
	private boolean isNewFailure(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Request the permission from the user to WRITE_EXTERNAL_STORAGE if it's not yet granted.
	 *
	 * @param requestCode id to use as request code
	 * @param itemId context menu item id
	 */
	private void requestStorageForSound(final int requestCode, final int itemId) {
		// The pending code and item are stored first, because the dialog callbacks and
		// onRequestPermissionsResult read them later instead of these parameters.
		pendingPermRequest = requestCode;
		pendingPermItem = itemId;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK
								ActivityCompat.requestPermissions(Radio87735.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							// BUTTON_NEGATIVE deliberately falls through to default, so Cancel and
							// any other button clear the pending state the same way.
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
							default:
								pendingPermRequest = -1;
								pendingPermItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed; just request the permission
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission previously granted
			switch (requestCode) {
				case REQUEST_PERMISSION_RINGTONE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_ALARM:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermItem = -1;
		}
	}

	/**
	 * Request the permission from the user to WRITE_SETTINGS.
	 *
	 * @param requestCode id to use as request code
	 * @param itemId context menu item id
	 */
	private void requestWriteSettings(final int requestCode, final int itemId) {
		// WRITE_SETTINGS cannot be granted by a runtime prompt, so OK opens the system page for
		// this package. Its result comes back in onActivityResult under
		// REQUEST_PERMISSION_WRITE_SETTINGS, which continues with the stored request and item.
		pendingPermRequest = requestCode;
		pendingPermItem = itemId;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app445421"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel
					default:
						pendingPermRequest = -1;
						pendingPermItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancel
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Builds the multi-line station status shown in the track info dialog.
	 *
	 * @param stats Current status of the Shoutcast station
	 * @return status text
	 */
	private String shoutcastInfoToString(final ShoutcastStats stats) {
		// A nonzero streamStatus counts as online. Five lines, which are status, current and
		// unique listeners, peak, maximum and bitrate, are joined with the platform line
		// separator.
		String eol = System.getProperty("line.separator");
		String result = getString(stats.streamStatus != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline);
		result += eol + getString(R.string.metadata_current_listeners,
				stats.currentListeners, stats.uniqueListeners);
		result += eol + getString(R.string.metadata_peak_listeners, stats.peakListeners);
		result += eol + getString(R.string.metadata_max_listeners, stats.maxListeners);
		result += eol + getString(R.string.metadata_bitrate, stats.bitrate);
		return result;
	}

	/**
	 * Fills the track info fields from the item and the optional station status.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
		String shoutcastText;
		// ShoutcastStats.none() is compared by reference as the marker for no station data. Only
		// real stats add the song title, which sits below the item title after a blank line when
		// it is not empty.
		if (stats != null && stats != ShoutcastStats.none()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ?
					item.title + eol + eol + stats.getSongTitle() :
					item.title;
			shoutcastText = shoutcastInfoToString(stats);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so that onPrepareDialog hides those sections for this
		// track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that built it. Lookup
	 * callbacks use it to change dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track whose details are being looked up. It survives recreation under "GettingTrackInfo",
	 * and onPrepareDialog reads it to choose the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Lookup in progress. The progress dialog's cancel, the empty-track path and onDestroy cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold the text that onPrepareDialog shows in the info dialog, and
	 * onSaveInstanceState saves them so a rotated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The task and pending track are cleared at once, so a cancel arriving later finds nothing to
	 * stop. Dialog changes are posted to the handler, which swaps the progress dialog for the
	 * filled info dialog with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailure(item.uri);
				}
			});
		}
	}

	/**
	 * False when either the service or the playlist is missing. Otherwise it relies on
	 * Playlist.isSame to decide whether the service's list is this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist fromService = audioService.getPlaylist();
			result = playlist.isSame(fromService);
		}
		return result;
	}

	/**
	 * Scroll to the position where the user left off.
	 */
	private void restoreListPosition() {
		// Reads the position written by saveListPosition from this activity's own preferences and
		// defaults to 0, so a first visit starts at the top.
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Keep track of the list position and the player state.
	 */
	private void saveListPosition() {
		// Stores the first fully visible row. NO_POSITION, which occurs when no row is completely
		// shown, is saved as 0. Without a layout manager nothing at all is written.
		int firstVisible = 0;
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position != RecyclerView.NO_POSITION) firstVisible = position;
		} else {
			return;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					// The player state name and current index are saved together with the scroll
					// position. commit writes synchronously before the pause continues.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Show a toast with the given message.
	 *
	 * @param message Text to show in toast.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * @return Shuffle mode to use: the one stored by setShuffleMode, else the playlist's or the
	 * service's (default is SEQUENTIAL)
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// A stored name wins over any live object and must be a ShuffleMode constant, since
		// valueOf throws on anything else. Without one, the playlist's mode is used, then the
		// service's, and finally SEQUENTIAL.
		String stored = getPrefs().getString(PREFERENCES_PLAYLIST_MODE, null);
		Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				// No playlist or audioService yet
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * A shared preferences file named by PREFERENCES_NAME, unlike the per-activity file
	 * getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Set the shuffle mode (does NOT advance!)
	 *
	 * @param shuffleMode Shuffle mode to set
	 * @param message Optional Toast message (ignored if empty/null)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist and the service's playlist can be different objects, so both are
		// updated to keep shuffling consistent whichever one drives playback. The stored name lets
		// getShuffleMode return this mode before either object exists.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist fromService = null;
		if (audioService != null) {
			fromService = audioService.getPlaylist();
		}
		if (fromService != null) {
			fromService.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode for both the playlist and the audio service.
	 *
	 * @param repeatMode Repeat mode to set
	 * @param message Optional Toast message (ignored if empty/null)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is told through its own setter, while the local playlist field is set
		// directly. The mode name is then stored under PREFERENCES_REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * @param text Text for the title area
	 */
	private void setTitleText(final String text) {
		// statusText is updated even when the view cannot be found, so the saved instance state
		// still carries the latest title.
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * @param text Text for the time area
	 */
	private void setTimeText(final String text) {
		if (timeView == null) {
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Start playing the given track.
	 *
	 * @param trackIndex Index of audio item in the playing list
	 */
	private void playTrack(int trackIndex) {
		// The current index is set before anything else so that the service, which takes this
		// playlist, starts at the chosen row. Nothing else happens unless the adapter returns an
		// item for the position and the service is present.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-resume is switched off for playback started from this screen.
			audioService.setAutoResume(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updatePlaybackUi only writes the title while titleView is null. Clearing it here
			// makes the next update show the new track's text, and setTitleText then looks the
			// view up again.
			titleView = null;
			// When not yet bound, the same intent is used to bind. onServiceConnected then
			// refreshes the UI, so the update is only called directly when a connection already
			// exists.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String describeSoundType(int type) {
		String result = "";
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		result = getString(resId);
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound.
	 */
	private void setAsSound(int trackIndex, int type) {
		// The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
		// and a phone for ringtones. Only after all of them is the work handed to
		// SetRingtoneService with the item, the playlist's audio folder and the type.
		boolean storageMounted = isStorageMounted();
		if (!storageMounted) {
			String typeString = describeSoundType(type);
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG)
					.show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String typeString = describeSoundType(type);
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, typeString),
								Toast.LENGTH_LONG).show();
					} else {
						boolean allowRingtone = hasCellularPhone();
						if (!allowRingtone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Assumes a phone when TelephonyManager is unavailable. PHONE_TYPE_NONE, as on a device
	 * without a cellular radio, gives false, and ringtone entries are then refused or left out of
	 * the menu.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		// Get the service that will tell us the phone type
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Does nothing unless the service is playing this playlist. A position of -1 is shown as
	 * "0:00". While playing, it schedules progressRunnable one second later, and that runnable
	 * keeps rescheduling itself.
	 */
	private void updatePlaybackUi() {
		if ( audioService != null && isPlayingThisPlaylist()) {
			boolean hasTrack = audioService.hasCurrentTrack();
			if (hasTrack) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Start track timer that updates progress bar and elapsed time text
					if (timeView != null) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * refreshSpinning is set first so that if the menu item does not exist yet,
	 * onCreateOptionsMenu starts the animation once it does. When the item already exists it
	 * expands at once and the flag is cleared.
	 */
	private void startRefreshAnimation() {
		refreshSpinning = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * Connection callbacks for AudioService, which is reached through the ServiceBinder reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// After the reference is stored, the UI is refreshed and, if playback of this list is
			// paused, the time starts blinking.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playingState = audioService.getState();
				if (playingState == AudioService.PlaybackState.Paused) {
					// Start blinking the time display
					startBlinking();
				}
			}
			// The two playlists are reconciled. A service without tracks takes this list. A
			// service already on the same list gives its instance to the activity and adapter. A
			// different non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist fromService = audioService.getPlaylist();
				if (fromService == null || fromService.size() == 0) {
					// No track list yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (playlist.isSame(fromService)) {
					// Adopting the service's object means later changes, such as the current
					// index, are seen by both sides.
					playlist = fromService;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
					if (adapter != null) adapter.setPlaylist(fromService);
				}
				// An explicit index wins over the plain auto-play request. Both are cleared
				// afterwards, so reconnecting later does not start the track again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only serviceBound is cleared. The audioService reference and serviceBinding stay as they
		// were, so onStop still unbinds.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service switches to its cache file first and is then asked to load
	 * this screen's own file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Radio87735_cache.dat");
		}

		// Clears the bound flag and drops cacheStatusListener.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Each time DelayedRunner runs this, it shows or hides the time view according to timeBlinkOn
	 * and then flips the flag for the next run.
	 */
	private DelayedRunner blinkHelper = new DelayedRunner(new Runnable() {
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// Toggle for next time timer is called
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position every 1000 ms while it is playing and posts itself again on the
	 * progress bar, or on the time view when there is no bar. Once playback stops the chain ends
	 * by itself.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormat.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormat.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts the blink runner.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stops only when the time view is known, and forces it visible so a paused blink never leaves
	 * the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeView != null) {
			blinkHelper.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private AudioCacheService cacheService;

	/**
	 * The adapter is created on the first call with this activity as context, click listener and
	 * menu listener. Later calls only swap the playlist into it. The saved scroll position is then
	 * restored.
	 */
	private void refreshTrackList() {
		if (trackList == null) return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this,
					this, this,
					playlist,
					R.layout.audio_list_row_radio87735));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if ( playlist != null && audioService != null) {
			// Auto-play only starts when the service is stopped, or paused on a different list, so
			// it never cuts into playback in progress. The request is cleared either way. A
			// service playing another list therefore drops it.
			if (autoPlayIndex >= 0) {
				boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingPlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isPlayingPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns the lowercase "radio" followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share appears as an action icon only when shareAsAction is set and is removed otherwise.
	 * Refresh is kept only when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep reference to the Refresh menu item so we can start an Animation
		if (refreshNeeded) {
			// The refresh item is kept so the animation can expand it, and a spin requested before
			// the menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			// Prevent "Refresh" in overflow menu
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items and passes every other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are only applied when a playlist exists. Otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// Shuffle choices leave result false, so after being applied the item is also passed
			// to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so the reload can
				// return to the same rows.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.share:
				// The share text comes from the service's now-playing text, with the stream
				// address added for web links. Without a current track, the selected playlist item
				// is described. With neither, the accent label fills the "listening to" string.
				String tracksSharedText = "";
				// Share title of currently playing track
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					AudioItem trackInfo = null;
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						tracksSharedText = getString(R.string.listening_to,
								nowPlayingText);
					}
					trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isWebLink()) {
						// Add the stream URL
						if (tracksSharedText.length() > 0) {
							// Space between title and link
							tracksSharedText += " ";
						}
						tracksSharedText += trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Playlist exists and something is selected
					tracksSharedText = describeTrack(playlist.getCurrentItem());
				}
				String message = tracksSharedText;
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls layout is inflated before the buttons are looked up,
		// the saved state is read before the playlist is loaded, and the intent is read before
		// auto-play can run.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87735_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Reference controls for desired layout before inflating
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is assumed to exist in audio_main and is used without a null check. Fixed
		// size tells it that changes to the rows do not resize the list view itself.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AccentColors.getDefault(this);
		}

		boolean retrievingTrackInfo = false;
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState, including "LastBad7Html"
			// and "StartProgressWhenActionReady".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in flight when the activity was recreated forces a fresh playlist
			// load below.
			if (pendingTrack != null) retrievingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent for a track to start playback
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an explicit track index from the intent can trigger auto-play from this path.
		autoPlayPending = false;
		// When the manager is not already loading, this screen decides how to get its list. If it
		// is loading, the list will arrive through the PLAYLIST_LOADED broadcast instead.
		if (!Radio87735_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Radio87735_track_types,
					R.array.Radio87735_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload immediately while the track info is being shown or fetched
				long maxAge = 0;
				if (!showingTrackInfo && !retrievingTrackInfo) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// A list that needs no expansion is built straight from the resource arrays, under
				// the same name expandPlaylist uses, and shown at once.
				String name = "Radio87735/radio_playlist_0";
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = name;
				builder = builder.addTracks(this, R.array.Radio87735_track_files,
						R.array.Radio87735_track_titles,
						R.array.Radio87735_track_descriptions,
						R.array.Radio87735_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// After recreation playlistExpandable and refreshNeeded were restored from the bundle.
			// Only a fresh start works them out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Radio87735_track_types,
						R.array.Radio87735_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio87735_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdBanner.load(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Ids for showDialog and removeDialog. removeDialog discards the instance, so onCreateDialog
	 * runs again the next time either is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private View trackInfoView;

	/**
	 * Builds the two dialogs. The progress dialog's cancel stops the lookup. The info dialog's
	 * view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
	 * children. OK or cancel on the info dialog clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// Show get station info in progress dialog
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				result = builder.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title is shown as track_has_no_title.
						String displayedTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(displayedTitle);
					}
					// Artist, album, year, station and description each show their heading,
					// divider and text only when that text is non-empty, and hide all three
					// otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if ( scrollView != null ) {
								// Scrolling is posted so that it runs after the dialog has laid
								// out its content. Otherwise the restored offset would be clamped
								// against an empty view.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Streams query the station status unless their address already failed, in
					// which case the dialog shows the item data at once. Other tracks read their
					// tags from a bundled asset or from the uri.
					if (track.type.isStream()) {
						if (isNewFailure(track.uri)) {
							// Query the station status
							final StreamInfoTask.Listener listener =
									new StreamInfoTask.Listener() {

										public void onStats(final ShoutcastStats result) {
											showTrackInfo(track, result);
										}

										public void onError(String uri, int code) {
											// Only a missing or unreadable page records the
											// address, so later lookups for it skip the query.
											// Other error codes are not recorded.
											if (code == StreamInfoTask.NO_PAGE || code == StreamInfoTask.BAD_PAGE) lastBadHtml = uri;
										}

									};
							pendingTrack = track;
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(track.uri);
						} else {
							showTrackInfo(track, ShoutcastStats.none());
						}
					} else {
						pendingTrack = track;
						final TrackInfoListener listener =
								new TrackInfoListener() {
									public void onTrackInfo(TrackInfo info) {
										trackInfoTask = null;
										pendingTrack = null;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// A null result falls back to the item's own title and
										// description.
										if (info == null) {
											fillTrackInfo(track, null);
										} else {
											// An empty tag title falls back to the item title,
											// while artist, album and year are taken as the tags
											// give them.
											trackInfoTitle = info.title != null && info.title.length() > 0 ?
													info.title : track.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								};
						if (track.isAsset()) {
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							trackInfoTask = fileInfoTask;
							try {
								String localPath = track.uri;
								String assetPath = localPath;
								// Bundled files are read from the assets folder
								String assetFolder = playlist != null ? playlist.audioFolder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + localPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								fileInfoTask.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the dialog is still shown with
								// the item data, posted through the handler like the normal path.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											fillTrackInfo(track, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							MediaMetaDataTask mediaMetaDataTask = new MediaMetaDataTask(listener);
							trackInfoTask = mediaMetaDataTask;
							mediaMetaDataTask.execute(track.uri);
						}
					}
				} else {
					// Without a pending track there is nothing to look up. The dismissal is posted
					// so that it runs after showDialog has finished.
					if (handler != null) {
						// Nothing to look up, so dismiss this dialog
						handler.post(new Runnable() {
							public void run() {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrack = null;
								}
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * File name and keys for the shared preferences behind getPrefs.
	 */
	private final String PREFERENCES_NAME = "com.mivorio.dev137436.app445421.AudioActivity";
	private final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Address whose station page last failed, saved as "LastBad7Html". volatile makes a write on
	 * any thread visible to later reads.
	 */
	private volatile String lastBadHtml;

	/**
	 * Asks the manager to load the saved playlist file, subject to the given maximum age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.LOAD", null, this,
				Radio87735_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87735_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * An empty container with this screen's name, modes and class is stored in the manager's
	 * static slot before the service starts. The intent carries only resource ids, so the manager
	 * fills the container itself and is asked to save the result.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.EXPAND", null,
				context, Radio87735_PlaylistManager.class);
		String name = "Radio87735/radio_playlist_0";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = name;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Playlist container = builder.build();
		Radio87735_PlaylistManager.setLoadedPlaylist(container);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio87735_track_files);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio87735_track_titles);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87735_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87735_track_types);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87735_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * An item without a title is described by its uri. Otherwise the album, artist and year follow
	 * in brackets, in that order. Title "Song" with artist "Band" and year "1999" gives "Song
	 * (Band, 1999)". Web links add the uri, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() == 0) {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					result = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					result = title + " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				if (audioItem.isWebLink()) {
					// Add stream URL
					if (result.length() > 0) result += " ";
					result += audioItem.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * False without a cache service or a file name, so callers treat those cases as a missing
	 * file.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Before Android M, WRITE_SETTINGS is granted at install, so the check always passes there.
	 */
	private boolean canWriteSystemSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Request code for the system settings screen, kept apart from the runtime permission codes 1
	 * to 3.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermRequest = -1;
		pendingPermItem = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whether the setting was granted is read from canWriteSystemSettings, not from
		// resultCode. If it was, the stored request continues to the storage permission step.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				// Continue with the storage permission
				if (pendingPermRequest != -1 && pendingPermItem != -1) {
					requestStorageForSound(pendingPermRequest, pendingPermItem);
				}
			} else {
				// Denied
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * In this menu the group says what to do and the item id is the track position. An id of -1
	 * goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int category = item.getGroupId();
		// In this menu the item id is the track position, because onCreateTrackMenu adds every
		// entry with the position as its id.
		if (category == TRACK_CONTEXT_ITEM_GROUP) {
			// Track details
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (category) {
			case RINGTONE_TYPE_CONTEXT_ITEM_GROUP:
				if (ringtoneAllowed) {
					// Setting a sound needs system settings access first and storage access
					// second. Without the first, the settings page is opened, and onActivityResult
					// resumes from there.
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_PERMISSION_RINGTONE, itemIndex);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_RINGTONE, itemIndex);
					}
				}
				break;
			case NOTIFICATION_TYPE_CONTEXT_ITEM_GROUP:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, itemIndex);
					}
				}
				break;
			case ALARM_TYPE_CONTEXT_ITEM_GROUP:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(REQUEST_PERMISSION_ALARM, itemIndex);
					} else {
						requestWriteSettings(REQUEST_PERMISSION_ALARM, itemIndex);
					}
				}
				break;
			case SHARE_TYPE_CONTEXT_ITEM_GROUP:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AccentColors.getLabel(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Downloads a non-stream track and plays it afterwards. The play intent carries the
			// position, player type, playlist id, manager prefix, optional title and a pending
			// reload intent, and the whole is wrapped in a PendingIntent the cache service fires
			// when the file is ready.
			case 11:
				// Download the track and play it once it is downloaded
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						// Each PendingIntent gets its own RequestIds.next() code. Two with the
						// same code and matching intents would otherwise be treated as one.
						int requestCode = RequestIds.next();
						Playlist current = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev137436.app445421.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
						if (current != null) {
							playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_MANAGER_PREFIX",
								Radio87735_PlaylistManager.getPrefixString());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev137436.app445421.extra.TITLE", title);
						}
						Intent loadIntent = Radio87735_PlaylistManager.createLoadIntent(this,
								"Radio87735_playlist.json");
						playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoPlayIntent != null) {
							// The bound cache service is called directly. Without it, a DOWNLOAD
							// intent carrying the same PendingIntent starts the service instead.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						// A download without auto-play, sent directly or through a DOWNLOAD intent
						// with AUTOPLAY false.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service and does nothing without one.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service is on this list and the chosen row is its
			// current track, so other rows cannot stop unrelated playback.
			case 16:
				// Pause track
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop track
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the stored progress of a track to 0. If it is the current track, playback is
			// stopped and reset first. The list is redrawn only when the cache service recorded
			// the change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						// This track is the current one, so stop it first
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopAndReset();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getCacheKey(itemIndex), 0);
							changed = true;
						}
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getCacheKey(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Deletes a downloaded file directly when the cache service is bound, or
						// through a DELETE intent otherwise.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_CONTEXT_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					if (hasCellularPhone()) {
						menu.add(RINGTONE_TYPE_CONTEXT_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(NOTIFICATION_TYPE_CONTEXT_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(ALARM_TYPE_CONTEXT_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(SHARE_TYPE_CONTEXT_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Group ids that must stay distinct from each other and from the numbered groups
	 * onContextItemSelected handles.
	 */
	private static final int TRACK_CONTEXT_ITEM_GROUP = 6;
	private static final int RINGTONE_TYPE_CONTEXT_ITEM_GROUP = 1;
	private static final int ALARM_TYPE_CONTEXT_ITEM_GROUP = 3;
	private static final int NOTIFICATION_TYPE_CONTEXT_ITEM_GROUP = 2;
	private static final int SHARE_TYPE_CONTEXT_ITEM_GROUP = 4;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87735_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so the next restoreListPosition can return to
		// it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The track being looked up is saved so onCreate can restart the lookup after recreation.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is read from the dialog only while it is showing. Otherwise the
		// key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Remember the scroll position of the track info dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlaybackType(this);

		// Binding is requested once, and the guard on both flags prevents a second bind while the
		// first is still pending. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app445421.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered on LocalBroadcastManager only when the field is empty, so it
		// receives broadcasts from inside this app. onStop clears the fields so the next start
		// registers again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app445421.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app445421.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app445421.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app445421.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app445421.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app445421.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the UI now in case the service is already connected.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is handed to the manager for saving unless the manager is already
		// saving.
		if ( playlistExpandable && !Radio87735_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding is released whether or not it has connected yet. Clearing both flags lets
		// onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so that they are looked up again, and the title rewritten,
		// after the next start.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.SAVE", null, this,
				Radio87735_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87735_playlist.json");
		Radio87735_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textOrIconColor) {
		// -1 means no swatch color, so the controls keep their background while the text color is
		// still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textOrIconColor);
	}

    /** Called when leaving the activity */
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled and the service reference dropped before the
		// superclass finishes destroying the activity.
		if (trackInfoTask != null) {
			// Cancel the lookup as the activity is finished
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    	// Only expandable lists are revisited: an EXPANDED status expands again, a SAVED status
    	// reloads when older than one day, and any other status does nothing.
    	if ( playlistExpandable ) {
			AdBanner.refresh();
    		PlaylistStatus status = Radio87735_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAge);
			}
    	}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same container used in onCreate.
		AdBanner.load(this, findViewById(R.id.contentAdLayout));
	}

	private void applyThemeColor(int color) {
		// -1 takes the text color from the toolbar theme style. If the attribute does not resolve,
		// textColor keeps its previous value. themeColor is then derived from it, and the play,
		// pause and stop icons and the title and time text are tinted with textColor.
		if (color == -1) {
			int resId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.getStyle(this, resId));
				this.textColor = color;
			}
		} else {
			this.textColor = color;
		}
		this.themeColor = this.textColor;
		int resId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.themeColor = ThemeAttrs.getActiveTextColor(ThemeAttrs.getStyle(this, resId), this.textColor);
		}
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		view = findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Makes the service use the given playlist, keeping the current track selected.
	 */
	private void syncServicePlaylist(Playlist container) {
		if (audioService != null && container != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isSame(playlist)) {
					if (!current.isSame(container)) {
						return;
					}
					// The service's own index is kept when it still points at the item it is
					// playing. Otherwise the item is searched in the container, first as an item
					// and then by uri. An index of 4 whose row now holds another item becomes 2 if
					// the playing item is found there.
					int trackIndex = current.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = container.indexOf(currentItem);
							// Fall back to looking the track up by its address
							if (trackIndex == -1) {
								trackIndex = container.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (container.isValidIndex(trackIndex)) {
						container.setCurrentIndex(trackIndex);
					}
				}
				// The container takes the service's playback state before replacing the service's
				// list.
				container.playerState = audioService.getState();
			}
			audioService.setPlaylist(container);
			audioService.playerType = 3;
		}
	}

	/**
	 * Turns playback broadcasts into UI updates. Everything is ignored unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app445421.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name, since valueOf throws for
					// anything else.
					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(newState);
					switch (playbackState) {
						// Preparing shows Pause at once and clears the progress. Stopped resets it
						// and blanks the title unless it already reads no_track. Playing restarts
						// the timer through updatePlaybackUi. Paused starts the blink. The list
						// then redraws to show the row state.
						case Preparing:
							if (Radio87735.this.audioService != null) {
								setTitleText(Radio87735.this.audioService.getNowPlayingText());
							}
							// Change button to Pause immediately
							updatePlayPauseButtons(true);
							stopBlinking();
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							// Change button to Play
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							// Change button to Pause
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Change button to Play
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev137436.app445421.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// A missing position extra reads as 0.
						int position =
								intent.getIntExtra("com.mivorio.dev137436.app445421.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						int position =
								intent.getIntExtra("com.mivorio.dev137436.app445421.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(position));
					}
				} else if ("com.mivorio.dev137436.app445421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText =
							intent.getStringExtra("com.mivorio.dev137436.app445421.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Text arriving while the service is stopped and
					// the title is not no_track is blanked instead.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
					}
					setTitleText(newText);
				} else if ("com.mivorio.dev137436.app445421.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				} else if ("com.mivorio.dev137436.app445421.broadcast.ERROR".equals(action)) {
					// An error message replaces the title. A null message leaves it as it is.
					String error = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.ERROR_MESSAGE");
					if (error != null) setTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's load, expand and error results and installs the new list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays the old list is decided before the list is replaced,
				// because the check compares against the current field. A service with no list
				// counts as playing it.
				boolean isPlayingPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					isPlayingPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist container = Radio87735_PlaylistManager.getLoadedPlaylist();
				if (container != null) {
					// The loaded list starts with repeat OFF and the effective shuffle mode. It is
					// then synced with the service, shown, saved, and handed to the service if
					// that was playing the old list.
					playlist = container;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking the time display
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but without saving, since the expand request already
				// asked the manager to save, and the spinner stops here.
				boolean isPlayingPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					isPlayingPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist container = Radio87735_PlaylistManager.getLoadedPlaylist();
				if (container != null) {
					playlist = container;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING has an
					// effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * onStop cancels this task if it exists.
	 */
	private TrackCacheTask cacheTask;

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with what the
	 * service is playing. It returns true when any record changed, and onPostExecute then redraws
	 * the list. The activity field must be set before execute, since doInBackground reads
	 * everything through it.
	 */
	final class TrackCacheTask extends AsyncTask {
		Radio87735 activity;
		@Override
		protected final Object doInBackground( final Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updatesDownloadState = false;
			if (playlist != null && activity.cacheService != null) {
				boolean keepDownloads = CacheSettings.isEnabled();
				boolean fetchQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as the current
					// one for the matches test.
					AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updatesDownloadState = false;
					// The loop checks isCancelled on each item, so a cancel stops the walk early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(current);
							if (activity.cacheService.isLoaded(path)) {
								// Refresh cache item state
								CacheItem cacheStatus = activity.cacheService.getItem(path);
								if (cacheStatus.cached) {
									// A cached flag is cleared when downloads are disabled or the
									// file is gone. A DOWNLOADED record without the flag gets it
									// when the file is kept and present, and is reset to NONE
									// otherwise.
									if (!(keepDownloads && activity.cacheFileExists(cacheStatus.fileName))) {
										activity.cacheService.setItemFlag(path, false);
										updatesDownloadState = true;
									}
								} else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloads && activity.cacheFileExists(cacheStatus.fileName)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										// Reset
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									updatesDownloadState = true;
								}
								CacheItem.CacheState state = cacheStatus.state;
								// With auto-download on, queued non-stream items are downloaded.
								// Items still marked playing or streaming that are not the
								// service's current track become STOPPED.
								if (fetchQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentItem)) {
									// This item is no longer playing
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									updatesDownloadState = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service. A stopped service skips the update through continue.
							if (isPlayingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState currentCacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										currentCacheState = CacheItem.CacheState.STREAMING;
									} else {
										currentCacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									currentCacheState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(path, currentCacheState);
								updatesDownloadState = true;
							}
						}
					}
				} else {
					// No audio service: only check the downloaded files
					int count = activity.playlist.size();
					updatesDownloadState = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.cacheService.isLoaded(path)) {
								CacheItem cacheStatus = activity.cacheService.getItem(path);
								if (cacheStatus.cached) {
									if (keepDownloads && activity.cacheFileExists(cacheStatus.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(path, false);
								} else {
									if (cacheStatus.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity.cacheFileExists(cacheStatus.fileName)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										// Reset
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}
								updatesDownloadState = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return updatesDownloadState;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// onPostExecute runs on the UI thread, where the adapter may be touched. The list
			// redraws only when the task was not cancelled, something changed and the list still
			// exists.
			final Boolean downloadsFinished = (Boolean) result;
			if (!isCancelled() && downloadsFinished && activity.trackList != null) {
				// Redraw the list to show the updated cache states
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

}
