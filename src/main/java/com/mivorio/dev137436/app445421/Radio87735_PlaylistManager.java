package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * <p>An {@link IntentService} subclass for handling asynchronous playlist requests
  * (load, expand, save, cancel) in a service on a separate handler thread.</p>
  *
  * <p>When a task has been completed, a status is broadcast locally using an {@code Intent}.</p>
  * 
  * <p>Broadcast actions are:</p>
  * <ul>
  *     <li>{@code PLAYLIST_LOADED} - A playlist has been loaded; carries the filename and the playlist id</li>
  *     <li>{@code PLAYLIST_NOT_LOADED} - No playlist could be loaded; carries the status name and the filename</li>
  *     <li>{@code PLAYLIST_EXPANDED} - A playlist has been expanded; carries the playlist id</li>
  *     <li>{@code PLAYLIST_SAVED} - A playlist has been saved; carries the filename</li>
  *     <li>{@code ERROR} - Any error or cancellation; carries the status name and, if known,
  *         the filename and the playlist id</li>
  * </ul>
  *
  * @see Playlist
  */
public class Radio87735_PlaylistManager extends IntentService {
    /**
     * The current status of this service.
     */
    private volatile   PlaylistStatus status     = PlaylistStatus.UNKNOWN;
    /**
     * A member to keep any background thread playlist loader accessible always.
     */
    private volatile   Playlist.PlaylistLoader loader;
    /**
     * A member to keep any background thread playlist expander accessible always.
     */
    private volatile   Playlist.PlaylistBuilder  expander;
    /**
     * A member to keep track of whether processing has been cancelled.<br>
     * This is initially set to {@code false}; should the process be cancelled at some
     * point, it is set to {@code true}.
     */
    private volatile   boolean          cancelled;

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private            LocalBroadcastManager broadcastManager;
    /**
     * The currently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    public Radio87735_PlaylistManager() {
        super("Radio87735_PlaylistManager");
    }

    /** Creates an intent that causes the service to load a playlist 
      * from the given file, ignoring the file's age.
      * @see #load(String filename, long maxAgeMillis) 
      */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.LOAD", null, context, Radio87735_PlaylistManager.class);
        retVal.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", filename);
        // 0 makes load ignore the modification time.
        retVal.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return retVal;
    }
    
    /**
      * Loads a specified file's contents into a new playlist.
      *
      * @param filename The name of the playlist file to load.
      * 
      * @param maxAgeMillis The maximum number of milliseconds 
      * difference from the file's modification time and now. In case the
      * file is older (or its modification time lies in the future),
      * the {@code PlaylistStatus} will change to
      * {@link PlaylistStatus#STALE STALE} and {@code null} is
      * returned.<br>
      * If {@code 0} or less is specified as {@code maxAgeMillis}, the file's last
      * modified date is ignored.
      *
      * @return The read playlist, or {@code null} if it could not be loaded
      */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist retVal = null;

        // Create a new playlist loader that does this
        loader = new Playlist.PlaylistLoader();

        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from another
        // thread while load blocks.
        if (loader != null) {
            PlaylistStatus saveStatus;

            try {
                // now is taken before reading, so the read time does not count towards the age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // If the loader was cancelled or interrupted, null is returned; a failed loader
                // sets ERROR_LOADING, a cancelled one leaves the status as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maxAgeMillis skips this check. With 86,400,000 (24 h), a file
                    // modified 25 h before now has age 90,000,000 and is stale. A modification
                    // time after now gives a negative age and is stale as well.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        // Stale files return null without notifying AudioService; the caller then
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        return retVal;
                    }
                    retVal = loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified on the worker thread, before loadedPlaylist is
                    // replaced and before PLAYLIST_LOADED is sent.
                    AudioService.onPlaylistLoaded(retVal);
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return retVal;
            } catch (FileNotFoundException fnfe) {
                /*
                 * In this case the file does not exist.
                 */
                saveStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                /*
                 * Any other kind of load error
                 */
                ioe.printStackTrace();
                saveStatus = PlaylistStatus.ERROR_LOADING;
            }

            // The status set here becomes the STATUS extra of PLAYLIST_NOT_LOADED.
            this.setStatus(saveStatus);
        } // if (loader != null)

        return retVal;
    } // private Playlist load(String filename, long maxAgeMillis)

    /**
      * Loads the saved {@link PlaylistStatus status} 
      * of the playlist manager service.
      *
      * @param context A context wrapper of the caller
      * @return The loaded playlist manager service status, which defaults to
      * {@link PlaylistStatus#UNKNOWN} in case one has not been saved yet.
      */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        // Must use the same preferences name and key as saveStatus. valueOf throws
        // IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager", android.content.Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
            retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return retVal;
    }

    /**
      * Returns the prefix used by this playlist manager.
      */
    public static String getPrefixString() {
        // Action and broadcast names start with this prefix; extra keys do not.
        return "com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.";
    }

    /**
      * Sets the currently loaded playlist.
      *
      * @param playlist
      */ 
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
      * Saves a specified playlist to a file with the given filename.
      *
      * @param playlist The playlist to save.
      * @param filename The name of the playlist file to save to.
      */
    private void save(Playlist playlist, String filename) {
        // A null filename is left out of the ERROR broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is stored before writing, so isSaving reports true during the write and onDestroy
        // leaves the loader alone.
        PlaylistStatus saveStatus = PlaylistStatus.SAVING;
        setStatus(saveStatus);
        // Create a new playlist loader that does this
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
            return;
        
        try {
            loader.save(this, filename);

            // SAVED and PLAYLIST_SAVED follow only a save that threw no IOException.
            saveStatus = PlaylistStatus.SAVED;
            this.setStatus(saveStatus);
            this.broadcastSaved(filename);
            return;
        } catch (IOException ioe) {
            /*
             * Any kind of save error
             */
            ioe.printStackTrace();
            saveStatus = PlaylistStatus.ERROR_SAVING;
        }

        this.setStatus(saveStatus);
        this.broadcastError(filename, null);
    } // private void save(Playlist playlist, String filename)

    /**
     * Saves the current playlist manager service status to permanent storage.
     * Synonymous with calling {@code saveStatus("STATUS", aStatus)}
     * @see #saveStatus(String key, PlaylistStatus aStatus)
     * 
     * @param aStatus The status to save.
     */
    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        // The field is set first; broadcastError and onDestroy read it, while readStatus reads the
        // stored copy.
        this.saveStatus("STATUS", aStatus);
    }

    /**
     * Broadcasts that a playlist has been saved, with the filename as extra.
     * 
     * @param filename The filename used for saving to.
     */
    private void broadcastSaved(String filename) {
        Intent msg = new Intent();

        msg.setAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    } 

    /**
     * Saves a status to the shared preferences of this service.
     *
     * @param key The {@code String} key to save the status for.
     * @param aStatus The status to save.
     */
    private void saveStatus(String key, PlaylistStatus aStatus) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager", android.content.Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, aStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows; a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    } 

    /**
      * Broadcasts an error with this service's current status.
      */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // setStatus must run before this so the extra carries the failure status.
        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.STATUS", 
                    this.status.name());

        if (filename != null)
            msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", filename); 

        if (playlistId != null)
            msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.PLAYLIST_ID", playlistId); 

        broadcastManager.sendBroadcast(msg);
    } // private void broadcastError(String filename, String playlistId)

    /**
      * Retrieves the currently loaded playlist.
      * @return A reference to the current playlist, or {@code null}.
      */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
      * Checks whether a playlist is currently being expanded.
      *
      * @param context A wrapper of the caller
      * @return {@code true} if the saved status is
      * {@link PlaylistStatus#EXPANDING EXPANDING}.
      */ 
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it reflects the last status written even when the service is
        // not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
      * Checks whether a playlist is currently being loaded.
      *
      * @param context A wrapper of the caller
      * @return {@code true} if the saved status either is
      * {@link PlaylistStatus#LOADING LOADING} 
      * or {@link PlaylistStatus#EXPANDING EXPANDING}.
      */ 
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);

        return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
    }

    /**
      * Checks whether a playlist is currently being saved.
      *
      * @param context A wrapper of the caller
      * @return {@code true} if the saved status either is
      * {@link PlaylistStatus#SAVING SAVING} 
      * or {@link PlaylistStatus#EXPANDING EXPANDING}.
      */ 
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);

        return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
    }

    /**
      * Initializes the local broadcast manager.
      */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
      * Stops any playlist loading or expansion in background when the
      * service is being destroyed.
      */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save in progress runs to
        // its end.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist retVal;

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.LOAD".equals(action)) {
                PlaylistStatus saveStatus = PlaylistStatus.LOADING;

                this.setStatus(saveStatus);

                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME");
                // The 24 h default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always puts 0L, so its intents ignore the file's age.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                // An empty filename is still put into the ERROR broadcast; a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    retVal = this.load(filename, maxAgeMillis);

                    // Give up if loading or expanding has been cancelled
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
                                          this.expander != null && this.expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist loaded despite
                        // a cancel is dropped and loadedPlaylist is unchanged.
                        saveStatus = PlaylistStatus.CANCELLED_LOADING;
                        this.setStatus(saveStatus);
                        this.broadcastError(filename, null);
                    } else if (retVal != null) {
                        Intent msg = new Intent();

                        msg.setAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getLoadedPlaylist get the
                        // new playlist.
                        Radio87735_PlaylistManager.loadedPlaylist = retVal;
                        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", filename);
                        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.PLAYLIST_ID", retVal.id);
                        broadcastManager.sendBroadcast(msg);
                    } else {
                        Intent msg = new Intent();

                        msg.setAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.STATUS", 
                                    this.status.name());
                        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME", filename); 
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    saveStatus = PlaylistStatus.ERROR_LOADING;
                    this.setStatus(saveStatus);
                    this.broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.EXPAND".equals(action)) {
                PlaylistStatus saveStatus = PlaylistStatus.EXPANDING;

                this.setStatus(saveStatus);

                // Expansion starts from the playlist a LOAD stored.
                retVal = Radio87735_PlaylistManager.loadedPlaylist;

                if (retVal != null) {
                    String playlistId = retVal.id;

                    // Resource ids of the string arrays holding the files, titles, descriptions and
                    // track types of the playlist that is to be expanded
                    final int filesResID = intent.getIntExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResID = intent.getIntExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and save then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist unless cancelled
                    if (this.cancelled) {
                        saveStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        this.setStatus(saveStatus);
                        this.broadcastError(null, retVal.id);
                        // Returning skips the expansion step and the result checks below, so the
                        // request gets one ERROR.
                        return;
                    } else if (retVal != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Create a new expander and configure its playlist builder data
                            this.expander = new Playlist.PlaylistBuilder(retVal.id, retVal.name);

                            if (this.expander != null) {
                                // A missing extra yields id 0, for which getStringArray throws
                                // Resources.NotFoundException.
                                final String [] files        = res.getStringArray(filesResID);
                                final String [] titles       = res.getStringArray(titlesResID);
                                final String [] descriptions = res.getStringArray(descriptionsResID);
                                final String [] types        = res.getStringArray(typesResID);

                                this.expander.author = retVal.author;
                                this.expander.link = retVal.link;
                                this.expander.description = retVal.description;
                                this.expander.imageUrl = retVal.imageUrl;

                                // Building runs on the worker thread; the expander field lets
                                // CANCEL or onDestroy stop it meanwhile.
                                retVal = this.expander.addTracks(files, titles, descriptions, types).build();
                            } else
                                retVal = null;
                        } else
                            retVal = null;
                    }

                    // Give up as quickly as possible, if the user tried to cancel expanding
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancellation is checked before the result, so a built playlist is
                        // discarded if the expander was cancelled.
                        saveStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        this.setStatus(saveStatus);
                        this.broadcastError(null, playlistId);
                    } else if (retVal != null)  {
                        saveStatus = PlaylistStatus.EXPANDED;
                        this.setStatus(saveStatus);

                        // AudioService gets the expanded playlist, before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(retVal);

                        Intent msg = new Intent();

                        msg.setAction("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio87735_PlaylistManager.loadedPlaylist = retVal;
                        msg.putExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.PLAYLIST_ID", retVal.id);
                        broadcastManager.sendBroadcast(msg);

                        // Saving follows the EXPANDED broadcast and sends its own PLAYLIST_SAVED
                        // or ERROR; the status moves on to SAVING.
                        if (save)
                            this.save(retVal, filename);
                    } else {
                        saveStatus = PlaylistStatus.ERROR_EXPANDING;
                        this.setStatus(saveStatus);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist the error carries neither filename nor id.
                    saveStatus = PlaylistStatus.ERROR_EXPANDING;

                    this.setStatus(saveStatus);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.SAVE".equals(action)) {
                PlaylistStatus saveStatus = PlaylistStatus.SAVING;

                this.setStatus(saveStatus);

                // A null loadedPlaylist makes save report ERROR_SAVING.
                save(Radio87735_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app445421.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests immediately, before any queued work
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, so cancelled, loader and expander are volatile. cancelled is only ever set
            // to true, so once set it stays set for the life of this service instance.
            if ("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                // Stop the service
                stopSelf();
            }
        }

        // The super call must still run; it queues the intent, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
