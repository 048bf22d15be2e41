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
 * Acts as the click listener for the control buttons and as the adapter's row click and row menu
 * listener, so all three kinds of events come back to this one instance and share its playlist and
 * service fields.
 */
public class Radio87736 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the audio
     * service's current track, off the main thread. It reads and writes the activity's playlist,
     * cacheService and audioService fields from the worker thread, and onPostExecute repaints the
     * list only when doInBackground reports that at least one entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The owning activity; every playlist, cache and service access in this task goes through
         * it.
         */
        Radio87736 activity;

        private CacheSyncTask(Radio87736 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Cancelled runs and runs that changed nothing skip the repaint. The result is the
            // boxed value of the primitive changed flag, so unboxing it here cannot meet a null.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // With no playlist or no bound cache service nothing is touched and false comes back,
            // so no repaint follows.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both cache settings are read once per run, so a setting changed while the loop
                // is running only takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With an audio service the pass also writes the current track's playback state;
                // without one only the cached flags are reconciled, in the else branch below.
                if (this.activity.audioService != null) {
                    // playingThis is true only when the service holds this same playlist.
                    // Otherwise currentItem is AudioItem.empty() instead of the service's track,
                    // and playback marks on this list's rows are demoted rather than refreshed.
                    boolean playingThis = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is tested on every step, so cancel(true) from onStop ends the
                    // loop early and the partial changes made so far stay in the cache service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            // Only entries the cache service has already loaded are reconciled;
                            // tracks without an entry can still get the current-track status
                            // written further down.
                            if (this.activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached entry keeps its flag only while caching is enabled and
                                // its file is still on disk; otherwise the flag is cleared.
                                // Example: turning caching off in settings clears every cached
                                // flag in this list on the next run, even though the files may
                                // still exist.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED track that is downloadable and
                                // not a stream starts downloading. Otherwise a PLAYING or
                                // STREAMING mark is turned to STOPPED whenever the service is not
                                // on this playlist or the track is not its current one, so stale
                                // play marks clear after the service moves on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track from this playlist is marked STREAMING
                            // or PLAYING while playing and PAUSED while paused, and counts as a
                            // change.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the changed flag,
                                    // so a stopped current track causes no repaint by itself.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags are reconciled, by the same
                    // disk and setting rules as above, and no playback state is written.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        // A cached entry whose file still exists and whose caching
                                        // is enabled needs no change.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // true asks onPostExecute to notify the adapter so the rows show the new cache and
            // playback marks.
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback of another playlist leaves this screen's
     * controls and title untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio87736.this.isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries a PlaybackState name. Enum valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the STATE
            // extra is missing.
            if ("com.mivorio.dev137436.app445421.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's now-playing text, switches to the pause
                    // button, ends any paused blink and resets the seek bar and time to zero for
                    // the coming track.
                    case Preparing:
                        if (Radio87736.this.audioService != null) {
                            Radio87736.this.setTrackTitle(Radio87736.this.audioService.getNowPlayingText());
                        }
                        Radio87736.this.updatePlayPauseButtons(true);
                        // The time view is forced VISIBLE after stopping the blink, because the
                        // blink may have stopped on its INVISIBLE phase.
                        if (Radio87736.this.blinkRunner != null && Radio87736.this.currentTimeView != null) {
                            Radio87736.this.blinkRunner.stop();
                            Radio87736.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio87736.this.seekBar != null) {
                            Radio87736.this.seekBar.setProgress(0);
                        }
                        Radio87736.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped looks the seek bar up again, since onStop clears that field, then
                    // resets progress and time to zero and brings the play button back.
                    case Stopped:
                        if (Radio87736.this.seekBar == null) {
                            Radio87736.this.seekBar = Radio87736.this.findViewById(R.id.seekbar);
                        }
                        if (Radio87736.this.seekBar != null) {
                            Radio87736.this.seekBar.setProgress(0);
                        }
                        Radio87736.this.setCurrentTimeText("0:00");
                        Radio87736.this.updatePlayPauseButtons(false);
                        if (Radio87736.this.blinkRunner != null && Radio87736.this.currentTimeView != null) {
                            Radio87736.this.blinkRunner.stop();
                            Radio87736.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless statusText is null or already the no-track
                        // string, so that message stays visible after a stop.
                        if (Radio87736.this.statusText != null
                                && !Radio87736.this.statusText.equals(Radio87736.this.getString(R.string.no_track))) {
                            Radio87736.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which also starts the once-a-second
                    // progress updates while the service plays, then shows the pause button and a
                    // steady time view.
                    case Playing:
                        Radio87736.this.refreshPlaybackUi();
                        Radio87736.this.updatePlayPauseButtons(true);
                        if (Radio87736.this.blinkRunner != null && Radio87736.this.currentTimeView != null) {
                            Radio87736.this.blinkRunner.stop();
                            Radio87736.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink, so the frozen time
                    // flashes as the paused cue.
                    case Paused:
                        Radio87736.this.updatePlayPauseButtons(false);
                        if (Radio87736.this.blinkRunner != null) {
                            Radio87736.this.blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows so per-row playback marks follow the
                // service.
                RecyclerView.Adapter adapter = Radio87736.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app445421.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, drives the seek bar and the time text
                // formatted by TimeFormat.format; without a seek bar only the time text changes.
                if (Radio87736.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app445421.extra.SEEK_POSITION", 0);
                    Radio87736.this.seekBar.setProgress(position);
                    Radio87736.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                Radio87736.this.setCurrentTimeText(TimeFormat.format(intent.getIntExtra("com.mivorio.dev137436.app445421.extra.SEEK_POSITION", 0)));
            } else if ("com.mivorio.dev137436.app445421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty now-playing text shows the no-track string. Otherwise, when
                // the service is stopped and the title currently shows something other than
                // no-track, the text is blanked so a stopped player keeps an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio87736.this.getString(R.string.no_track);
                } else if (Radio87736.this.audioService != null
                        && Radio87736.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio87736.this.statusText != null
                        && !Radio87736.this.statusText.equals(Radio87736.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio87736.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app445421.broadcast.ERROR".equals(action)) {
                // A broadcast without an error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio87736.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces
     * this.playlist, a load that found no usable file triggers an expansion from the resource
     * arrays, and an expansion error stops the refresh spinner; other actions and statuses change
     * nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchService is computed before this.playlist is replaced: it is true when the
                // service has no playlist or holds the one this screen showed so far, so the
                // service follows the reloaded copy instead of keeping the old object.
                boolean switchService = Radio87736.this.audioService != null && (Radio87736.this.audioService.getPlaylist() == null || Radio87736.this.audioService.getPlaylist().isSame(Radio87736.this.playlist));
                // Repeat is reset to OFF on every reload, while shuffle comes from getShuffleMode,
                // which prefers the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87736.this.getShuffleMode();
                // The manager hands over the new playlist through its static getCurrentPlaylist;
                // when that is null, nothing on this screen changes.
                Playlist currentPlaylist = Radio87736_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio87736.this.playlist = currentPlaylist;
                    Radio87736.this.playlist.repeatMode = repeatMode;
                    Radio87736.this.playlist.shuffleMode = shuffleMode;
                    // The new playlist is passed to the service, the list is rebuilt and then the
                    // playlist is written back to the JSON file through the manager.
                    Radio87736.this.syncServicePlaylist(Radio87736.this.playlist);
                    Radio87736.this.updateList();
                    // Only the LOADED path saves here; expanded playlists are written by the
                    // manager because expandPlaylist sends SAVE_AFTER_EXPANDING.
                    Radio87736.this.savePlaylistFile();
                    if (switchService) {
                        Radio87736.this.audioService.setPlaylist(Radio87736.this.playlist);
                        // Player type 3 is the value this activity sets every time it hands a
                        // playlist to the service, matching the PLAYER_TYPE extra in its intents.
                        Radio87736.this.audioService.playerType = 3;
                    }
                    Radio87736.this.refreshPlaybackUi();
                    // After a reload, a service paused on this playlist gets its time blink
                    // restarted so the paused cue still shows.
                    if (Radio87736.this.audioService != null && Radio87736.this.isPlayingThisPlaylist()
                            && Radio87736.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Radio87736.this.blinkRunner != null) {
                        Radio87736.this.blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding the resource
                // arrays; the answer comes back as PLAYLIST_EXPANDED.
                Radio87736.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchService = Radio87736.this.audioService != null && (Radio87736.this.audioService.getPlaylist() == null || Radio87736.this.audioService.getPlaylist().isSame(Radio87736.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87736.this.getShuffleMode();
                Playlist currentPlaylist = Radio87736_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio87736.this.playlist = currentPlaylist;
                    Radio87736.this.playlist.repeatMode = repeatMode;
                    Radio87736.this.playlist.shuffleMode = shuffleMode;
                    Radio87736.this.syncServicePlaylist(Radio87736.this.playlist);
                    Radio87736.this.updateList();
                    if (switchService) {
                        Radio87736.this.audioService.setPlaylist(Radio87736.this.playlist);
                        Radio87736.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                Radio87736.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect, stopping the spinner started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio87736.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch colour, used as the controls' background.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; it is null until the first
     * bind completes, so each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Callers that find it null fall back to starting AudioCacheService
     * with a DOWNLOAD or DELETE intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, written in onSaveInstanceState while the dialog
     * shows and reapplied by bindTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a lookup runs. onPrepareDialog reads it to
     * start the lookup and onSaveInstanceState stores it so a recreated activity knows a lookup
     * was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes each write visible to other threads at once. isNewBadHtml compares a uri
     * against it to decide whether a stream's info page is queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks needing expansion; the playlist then goes through
     * the manager service and its JSON file instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, track 0 plays once both the playlist and the audio
     * service are available.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before onCreateOptionsMenu runs and when no refresh action is shown;
     * startRefreshAnimation then only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController adController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with AccentColors.getDefault, and share texts
     * use its label when no track text exists.
     */
    int accentColor;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm; -1 means none.
     */
    private int pendingType;
    /**
     * Track index for pendingType; -1 means none.
     */
    private int pendingIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playbackType;
    private Toast toast;
    /**
     * Colour that tints the play, pause and stop icons and the title and time text; starts as
     * white with alpha 0xdf until applyToolbarColor runs.
     */
    private int textColor;
    private int activeTextColor;
    /**
     * Set once the audio service connects; cleared in onStop and on disconnect.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called so onStart does not bind twice while a bind is pending;
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBinding;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    private boolean blinkVisible;
    /**
     * Handler() binds to the looper of the thread constructing the activity, the main thread, so
     * runnables posted from lookups run there and can touch views.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. Consumed by
     * onServiceConnected or updateList, whichever first sees both the playlist and the service.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Flips the time view between shown and hidden while paused.
     */
    private DelayedRunner blinkRunner;
    /**
     * Updates seek bar and time from the service and re-posts itself every second while the
     * service plays.
     */
    private Runnable progressRunnable;

    public Radio87736() {
        // -1 in these fields means unset.
        this.accentColor = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.playbackType = PlaybackType.STREAM;
        this.toast = null;
        this.textColor = 0xdfffffff;
        this.activeTextColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = false;
        this.shareActionVisible = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the screen adopts the service's copy of this playlist when the service
        // already holds an equal non-empty one, otherwise hands its own playlist to the service;
        // then any pending auto-play runs.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service instance is taken from the binder's serviceRef.
                Radio87736.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio87736.this.serviceBound = true;
                // The UI is refreshed first so the controls match the service before the playlist
                // reconciliation below.
                Radio87736.this.refreshPlaybackUi();
                if (Radio87736.this.audioService != null && Radio87736.this.isPlayingThisPlaylist()
                        && Radio87736.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio87736.this.blinkRunner != null) {
                        Radio87736.this.blinkRunner.start();
                    }
                }
                if (Radio87736.this.playlist != null && Radio87736.this.audioService != null) {
                    Playlist servicePlaylist = Radio87736.this.audioService.getPlaylist();
                    // A non-empty service playlist that isSame as ours replaces our instance, so
                    // screen, adapter and service share one object and one current index. An empty
                    // or missing service playlist is replaced with ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio87736.this.playlist.isSame(servicePlaylist)) {
                            Radio87736.this.playlist = servicePlaylist;
                            Radio87736.this.audioService.playerType = 3;
                            Radio87736.this.audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter) Radio87736.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio87736.this.audioService.setPlaylist(Radio87736.this.playlist);
                        Radio87736.this.audioService.playerType = 3;
                        Radio87736.this.audioService.setAutoResume(false);
                    }
                    // A requested track wins over autoPlayFirst and clears both flags, so nothing
                    // plays twice. Example: launched with AutoPlayTrack 2, track 2 plays here and
                    // autoPlayTrack goes back to -1.
                    if (Radio87736.this.autoPlayTrack >= 0) {
                        Radio87736.this.playTrack(Radio87736.this.autoPlayTrack);
                        Radio87736.this.autoPlayTrack = -1;
                        Radio87736.this.autoPlayFirst = false;
                        return;
                    }
                    if (Radio87736.this.autoPlayFirst) {
                        Radio87736.this.playTrack(0);
                        Radio87736.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy.
                Radio87736.this.serviceBound = false;
            }
        };
        // On connect the cache is first switched to audio_cache.dat, then this screen's own
        // Radio87736_cache.dat is requested, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio87736.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio87736.this.cacheBound = true;
                Radio87736.this.cacheService.switchCache("audio_cache.dat");
                Radio87736.this.cacheService.requestLoad("Radio87736_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio87736.this.cacheBound = false;
                Radio87736.this.adController = null;
            }
        };
        // Each run flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // view's space, so the controls do not shift while blinking.
        this.blinkRunner = new DelayedRunner(new Runnable() {
            @Override
            public final void run() {
                if (Radio87736.this.currentTimeView != null) {
                    Radio87736.this.currentTimeView.setVisibility(Radio87736.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio87736.this.blinkVisible = !Radio87736.this.blinkVisible;
                }
            }
        });
        // Shows the service position. A position of -1 means none: the time reads 0:00 and the
        // seek bar gets -1, which ProgressBar clamps to its minimum. The runnable reposts itself
        // only while the service plays, so a pause or stop ends the chain.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio87736.this.audioService != null) {
                    int position;
                    if (Radio87736.this.seekBar != null) {
                        position = Radio87736.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Radio87736.this.seekBar.setProgress(position);
                            Radio87736.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Radio87736.this.seekBar.setProgress(position);
                            Radio87736.this.setCurrentTimeText("0:00");
                        }
                        if (Radio87736.this.audioService.isPlaying()) {
                            Radio87736.this.seekBar.postDelayed(Radio87736.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated and the chain continues
                    // through the time view.
                    position = Radio87736.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Radio87736.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Radio87736.this.setCurrentTimeText("0:00");
                    }
                    if (Radio87736.this.audioService.isPlaying()) {
                        Radio87736.this.currentTimeView.postDelayed(Radio87736.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    private boolean cacheFileExists(String fileName) {
        // A missing cache service and null or empty names count as absent; otherwise the name is
        // looked up as a file inside the cache service's directory.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; with no service playlist the new
        // one is handed over directly below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index mapping runs only when the service holds a playlist other than the one
                // this screen showed but equal to the new one; a service on an unrelated playlist
                // returns early and keeps its own.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept if it still points at the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist, first as an item, then by uri. Example: a reload that moved the
                    // playing track from row 4 to row 2 yields index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any index outside the new playlist leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state in every branch that
                // reaches here.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        // A null track gives empty text. With a title, artist, album and year are appended in
        // parentheses, leaving missing parts out. Examples: title T, artist A, year Y gives "T (A,
        // Y)"; title T and album B only gives "T (B)"; title alone stays "T". Web links get their
        // uri after a space. With no title the uri alone is used.
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = track.isWebLink() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // The text, empty when the track is null or has neither title nor uri, becomes the format
        // argument of the listening_to string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the ringtone, notification or alarm action (type 1, 2 or 3) for track index once
     * external storage may be written. The pending pair is stored first so a rationale dialog or a
     * permission request can resume it. type is also the request code, which
     * onRequestPermissionsResult maps back to the action.
     */
    private void saveToStorage(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // With the permission already held, control skips straight to the sound action below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and the request is sent
            // only on OK. Cancel, any other button and back all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio87736.this.pendingType = -1;
                                Radio87736.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87736.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio87736.this.pendingType);
                                return;
                            default:
                                Radio87736.this.pendingType = -1;
                                Radio87736.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87736.this.pendingType = -1;
                        Radio87736.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // No rationale due: the system dialog is shown at once, and the pending pair stays set
            // until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 3 maps to the alarm sound type. The pending pair is cleared once
        // the action has started.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type starts nothing but still clears the pending pair.
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to load the JSON file if it is newer than maxAge milliseconds; callers
        // pass 86400000, one day, or 0. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED answers.
        Intent startIntent = new Intent("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.action.LOAD", null, this, Radio87736_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87736_playlist.json");
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // Lookup state is cleared first, so a save during the handoff does not record a finished
        // lookup as still running.
        endTrackInfoLoad(this);
        if (this.handler != null) {
            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // thread calls this.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown.
                    Radio87736.this.removeDialog(3);
                    // Stats other than the shared none() value add the stream's song title under
                    // the track title and a block of status, listener, peak, max and bitrate
                    // lines. Artist, album and year are blanked either way, so bindTrackInfoViews
                    // hides those sections for this path.
                    if (stats != null && stats != ShoutcastStats.none()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: track title Jazz and song title Blue give Jazz, two line
                        // separators, then Blue; an empty song title leaves just Jazz.
                        Radio87736.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + stats.getSongTitle() : item.title;
                        shoutcastText = new StringBuilder()
                                .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSep)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
                    } else {
                        Radio87736.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Radio87736.this.trackInfoShoutcast = shoutcastText;
                    Radio87736.this.trackInfoArtist = "";
                    Radio87736.this.trackInfoAlbum = "";
                    Radio87736.this.trackInfoYear = "";
                    Radio87736.this.trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top, then showingTrackInfo lets
                    // onPrepareDialog fill its views.
                    prepareTrackInfoDialog(Radio87736.this);
                    Radio87736.this.showingTrackInfo = true;
                    Radio87736.this.showDialog(2);
                    Radio87736.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Marks the track info lookup as finished, so onSaveInstanceState stops storing it.
     */
    static void endTrackInfoLoad(Radio87736 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * A new track info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Radio87736 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode goes onto both the screen's and the service's playlist, then is stored under
        // PLAYLIST_MODE so getShuffleMode and later playlist builds use it; commit writes
        // synchronously.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        // A null or empty message shows no toast; the options-menu callers pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through setRepeatMode, the screen's playlist directly, and the
        // name is stored under REPEAT_MODE. Reloads in PlaylistManagerReceiver still reset the
        // playlist to OFF.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE for OK and
     * BUTTON_NEGATIVE for Cancel. Back or a tap outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; otherwise play shows. GONE frees the slot for the other button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily because the controls come from the ViewStub inflated in
        // onCreate.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // True for any non-null uri other than the last failed one, so a stream whose info page
        // failed last time is not queried again; a null uri gives false.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void requestWriteSettings(int type, int index) {
        // Stores the pending pair, then asks through a dialog. OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult resumes the action
        // through saveToStorage if the permission was granted; Cancel, back or any other button
        // clear the pair.
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio87736.this.pendingType = -1;
                        Radio87736.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app445421"));
                        Radio87736.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio87736.this.pendingType = -1;
                        Radio87736.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio87736.this.pendingType = -1;
                Radio87736.this.pendingIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast object is reused, so a new message replaces the shown text instead of
            // queuing another toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means take the text colour from the toolbar theme attribute; if that attribute
        // resolves to nothing, textColor keeps its previous value. Example: the constructor's
        // 0xdfffffff stays when the theme has no toolbar style.
        if (color == -1) {
            int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getStyle(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // The active colour starts as textColor and is replaced by the theme style's active colour
        // when the style exists.
        this.activeTextColor = this.textColor;
        int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeTextColor = ThemeAttrs.getActiveTextColor(ThemeAttrs.getStyle(this, themeResId), this.textColor);
        }
        ImageView playButtonView = findViewById(R.id.play);
        if (playButtonView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with textColor.
            playButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopButtonView = findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * soundType must be a ringtone, notification or alarm type; getSoundTypeName throws
     * IllegalArgumentException for anything
     * else. The checks run in order: storage mounted, playlist present, valid index, not a stream,
     * and a phone radio for ringtones.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    // A stream cannot be saved as a sound, and a ringtone also needs a phone
                    // radio. Otherwise SetRingtoneService gets the track, the playlist's audio
                    // folder and the sound type; its results come back as broadcasts to
                    // SetRingtoneReceiver.
                    if (track.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The current index changes before the checks below, so it moves even when no playback
            // starts.
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Nothing plays unless the adapter has an item at that index and the service is known.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            // The play intent uses the service's own play action and class and carries the track
            // index.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi look the view up again and set the
            // service's now-playing text, because it only sets the title when titleView is null.
            this.titleView = null;
            // When not bound yet, binding with the play intent defers the UI refresh to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still has it.
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager is seeded with a playlist built from this screen's settings (shuffle from
        // preferences, repeat OFF) without tracks added here, then receives the four resource
        // array ids to fill it. SAVE_AFTER_EXPANDING makes it write the JSON file afterwards. The
        // spinner starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent startIntent = new Intent("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87736_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio87736/radio_playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        Radio87736_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87736_track_files);
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87736_track_titles);
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87736_track_descriptions);
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87736_track_types);
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87736_playlist.json");
        startIntent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    private void updateList() {
        // The adapter is created once, with this activity as its three listeners and the radio row
        // layout, and later only receives the new playlist.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87736));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The stored scroll position is restored after the data is bound, so the row exists when
        // scrolled to.
        restoreListScroll();
        // Auto-play needs both a playlist and the service; if either is missing the flags stay for
        // onServiceConnected. Playback starts only when the service is stopped, or paused on
        // another playlist, so a track already playing or paused from this list is not restarted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was not started.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes. This named file is separate from getPreferences(),
     * which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app445421.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name wins; valueOf throws for a name that is not a ShuffleMode. Without one,
        // the mode falls back to the playlist's when a playlist exists, then to the service's,
        // then to SEQUENTIAL.
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no position was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible; 0 is
     * stored
     * instead, so restoreListScroll always gets a usable position. Player state and current track
     * are stored only when a playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // playerState must be non-null here, since its name is written.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The service must hold a playlist that isSame as ours; a missing service or playlist
        // gives false.
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission comes with installation, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as a phone. PHONE_TYPE_NONE means there is no phone
     * radio, and ringtones are then refused.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; if the menu is not built
        // yet the request is remembered in startProgressWhenReady and replayed by
        // onCreateOptionsMenu.
        boolean deferred = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        }
        this.startProgressWhenReady = deferred;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view and drops any deferred start, so a menu built later shows no
        // spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is on this playlist. With a current track it sets the
        // title when titleView was cleared, shows the position or 0:00, and starts the progress
        // chain while playing; the buttons then follow isPlaying.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        // The playlist reaches the manager through setCurrentPlaylist before the SAVE intent is
        // sent.
        Intent intent = new Intent("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.action.SAVE", null, this, Radio87736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", "Radio87736_playlist.json");
        Radio87736_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each item's group id selects the action in onContextItemSelected and its item id carries
        // the track position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
        // positions or no playlist give an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only for an existing track; a null item gets the generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87736_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by requestWriteSettings.
        // Once granted, a stored action continues to the storage permission check; otherwise it is
        // dropped. A pair already cleared to -1 runs nothing.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    saveToStorage(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go to the service; otherwise
                // only the playlist's current index moves and the list repaints, and with no
                // playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the current
                // mode reads as OFF, so ONE_TRACK comes next.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // itemId carries the track position set by onCreateTrackMenu; -1 goes straight to the
        // superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need write-settings: when granted, saveToStorage checks
                    // storage permission; otherwise requestWriteSettings asks and onActivityResult
                    // resumes later. A disabled menu type does nothing but still returns true.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // Shares buildNowPlayingText's text as plain text; an empty result falls back
                    // to listening_to with the accent colour's label.
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                String text = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AccentColors.getLabel(this, this.accentColor)) : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            // The track is stored before showDialog(3) because onPrepareDialog
                            // starts the lookup from trackInfoItem.
                            this.trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        // Downloads a downloadable non-stream track and plays it when done. A
                        // PendingIntent for the PLAY action, carrying track index, player type,
                        // playlist id, manager prefix, title and a nested PendingIntent that
                        // reloads the playlist file, is given to the cache service as the autoplay
                        // intent.
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            // Each PendingIntent gets a fresh request code from RequestIds.next,
                            // so the play and load intents do not overwrite each other or earlier
                            // ones.
                            int requestCode = RequestIds.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app445421.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_MANAGER_PREFIX", Radio87736_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app445421.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio87736_PlaylistManager.createLoadIntent(this, "Radio87736_playlist.json");
                            // FLAG_IMMUTABLE stops the receiving side from changing the intents'
                            // extras.
                            playIntent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (service != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent starts AudioCacheService with the same uri and
                                // autoplay intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(track.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        // Download only, without autoplay, through the bound service or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.cacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only on the track the service is currently
                    // playing from this playlist.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the saved progress of the track's cache key to 0. When it is the
                    // service's current track from this playlist the service is also stopped and
                    // reset, which counts as a change even without a cache service.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.stopAndReset();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getCacheKey(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getCacheKey(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        // Deletes the cached file, through the bound service or a DELETE intent to
                        // AudioCacheService.
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app445421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; handled groups return true even when
                    // their own checks did nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo;
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87736_activity_title);
        // The controls come from a ViewStub, so the buttons can be found only after it is
        // inflated.
        ViewStub radioControls = findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout. If inflation
            // yields nothing, the stub is hidden.
            radioControls.setInflatedId(View.NO_ID);
            if (radioControls.inflate() == null) {
                radioControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the next line calls it without a null
        // check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }
        // After recreation the track info fields and title come back. A saved trackInfoItem also
        // counts as showing track info, which changes the load age passed below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading, no new request is sent; a fresh start only works
        // out whether the list is expandable, and the spinner resumes if an expansion is running.
        if (Radio87736_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Radio87736_track_types, R.array.Radio87736_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio87736_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Radio87736_track_types, R.array.Radio87736_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved file up to one day old (86400000 ms) is accepted; with the track info
                // dialog showing or being restored, max age 0 is passed instead.
                loadPlaylistFile(!this.showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in place from the four resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio87736/radio_playlist_1";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio87736_track_files, R.array.Radio87736_track_titles, R.array.Radio87736_track_descriptions, R.array.Radio87736_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.className = getClass().getName();
                this.playlist = playlistBuilder.build();
                updateList();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
        // The display's rotation at creation; -1 stays when there is no display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 takes the text colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog during a lookup.
        // Managed dialogs are created once and then reused; onPrepareDialog refills them every
        // time they are shown.
        switch (id) {
            case 2:
                // The inflated view is kept so bindTrackInfoViews and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not refilled
                        // or restored afterwards.
                        Radio87736.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87736.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, clears its state and
                        // removes the dialog so the next request creates it again.
                        if (Radio87736.this.trackInfoTask != null) {
                            Radio87736.this.trackInfoTask.cancel(true);
                            Radio87736.this.trackInfoTask = null;
                            Radio87736.this.trackInfoItem = null;
                            Radio87736.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Without a refresh action the item is removed and refreshMenuItem cleared, so animation
        // requests fall back to the deferred flag.
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its fields cleared, and the service reference is
        // dropped before the superclass finishes.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This menu item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing, because the new playlist rebinds
                // the adapter and restoreListScroll reads the position back.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // With a current service track, the text is listening_to with the service's
                // now-playing text, skipped when that is the no-track string, plus the uri for web
                // links. Otherwise the playlist's current track goes through buildNowPlayingText,
                // and empty text falls back to the accent colour label.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AccentColors.getLabel(this, this.accentColor)) : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state every time the screen leaves the foreground.
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    static void bindTrackInfoViews(final Radio87736 activity) {
        // Nothing happens before dialog 2 has inflated its view.
        if (activity.trackInfoView != null) {
            TextView titleText = activity.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleText.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
            }
            View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = activity.trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider, text) is hidden with GONE when its value
            // is null or empty, and shown otherwise.
            if (activity.trackInfoArtist == null || activity.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(activity.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = activity.trackInfoView.findViewById(R.id.album_text);
            if (activity.trackInfoAlbum == null || activity.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(activity.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = activity.trackInfoView.findViewById(R.id.year_text);
            if (activity.trackInfoYear == null || activity.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(activity.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = activity.trackInfoView.findViewById(R.id.shoutcast_text);
            if (activity.trackInfoShoutcast == null || activity.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(activity.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = activity.trackInfoView.findViewById(R.id.description_text);
            if (activity.trackInfoDescription == null || activity.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(activity.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied by posting to the ScrollView so it runs
                    // after layout; it is only restored when a description is shown.
                    final ScrollView scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, activity.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Views are filled only while the info should be shown.
                if (this.showingTrackInfo) {
                    bindTrackInfoViews(this);
                }
                return;
            case 3:
                // Dialog 3 starts a lookup for trackInfoItem. Streams query their info page unless
                // this uri failed last time, in which case TrackInfoFallbackRunnable handles it
                // without a query.
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.trackInfoItem = item;
                            // A failed query keeps a bad or missing page in lastBadHtml and
                            // shows the item without stats.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                            return;
                        }
                        this.handler.post(new TrackInfoFallbackRunnable(this, item));
                        return;
                    }
                    this.trackInfoItem = item;
                    // For non-stream tracks the tags read from the file are shown; a file whose
                    // tags cannot be read shows its title and description only.
                    if (item.isAsset()) {
                        FileInfoTask fileInfoTask = new FileInfoTask(new TrackInfoLoadCallback(this, item));
                        this.trackInfoTask = fileInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.audioFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            fileInfoTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio87736.this.removeDialog(3);
                                        Toast.makeText(Radio87736.this, R.string.track_info_no_file, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other non-stream tracks are read by uri with MediaMetaDataTask.
                    MediaMetaDataTask mediaMetaDataTask = new MediaMetaDataTask(new TrackInfoLoadCallback(this, item));
                    this.trackInfoTask = mediaMetaDataTask;
                    mediaMetaDataTask.execute(item.uri);
                    return;
                }
                // Without a trackInfoItem, TrackInfoErrorRunnable handles the open progress
                // dialog.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values from saveToStorage, and 3 maps to the alarm
     * sound type. grantResults can be empty when the request was interrupted, which counts as a
     * denial. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingIndex is the track index stored by saveToStorage before the request
                    // was sent.
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, returning to the screen re-runs the manager: an EXPANDED status
        // expands again and a SAVED one reloads the file with a one-day max age; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Radio87736_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running lookup saves its item; onCreate reads it back and treats it as showing
        // track info.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's live scroll offset is saved only while it shows; otherwise no offset is
        // written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getPlaybackType(this);
        // Binding happens once: serviceBinding blocks a second bindService while the first is
        // pending or connected.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START intent carries player type 3, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app445421.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app445421.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every start and stop pair balances.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app445421.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app445421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app445421.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app445421.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app445421.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app445421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app445421.Radio87736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls for a service that may already be bound from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is busy with it.
        if (this.playlistExpandable && !Radio87736_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound or still binding, so a bind that never completed is undone too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next refreshPlaybackUi looks them up again and resets
        // the title.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch and the controls keep their background; the text colour is applied
        // either way.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
