/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls a separately
 * running AudioService through intents and a bound connection. The playlist comes from one of two
 * places. It is either built here from four parallel string-array resources, or, when it is
 * expandable, loaded or expanded by the Audio228135_PlaylistManager service, whose results arrive
 * as broadcasts that replace the playlist and hand it to the audio service. Audio service
 * broadcasts update the title, seek bar, play/pause buttons and a blinking time label, and a
 * one-second polling runnable moves the seek bar during playback. Shuffle and repeat modes live in
 * a named preferences file and are pushed into both the activity's playlist and the service's
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both, so
 * broadcasts are handled only between those two calls.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Audio player activity showing a playlist of tracks.
 */
public class Audio228135 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener
{
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list index,
     * player state and current track are written to the activity's own getPreferences file
     * instead, so the two groups of keys live in different files.
     */
    private static final String PREF_NAME = "com.jalsaro.sholawatwafiqazizahoffline.AudioActivity";

    /**
     * Keys in the PREF_NAME file. Their values are enum constant names written with name() and
     * read back with valueOf(). Renaming a Playlist.RepeatMode or ShuffleMode constant therefore
     * makes a previously stored value throw when it is loaded.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity-private preferences written by savePlaybackState. refreshAdapter reads
     * PREF_LIST_INDEX back to scroll the list to where the user left it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Per-screen file names. The playlist file name is passed to the playlist manager on load,
     * expand and save. The cache file name is switched into the shared cache service when
     * cacheConnection connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio228135_playlist.json";
    private static final String CACHE_FILENAME = "Audio228135_cache.dat";
    /**
     * Maximum playlist age given to loadPlaylist on a normal creation and on restart: 24 ×
     * 3,600,000 ms = 86,400,000 ms.
     */
    private static final long REFRESH_AGE_24_HOURS = 86400000L;

    /**
     * Static, so every instance shares one helper; isParentReachable is the only user.
     */
    private static AndromoActivity.ParentHelper andromoHelper = new AndromoActivity.ParentHelper();

    // For getting metadata
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task that is currently running for the track info dialog. It is kept so the
     * progress dialog's cancel listener and onDestroy can cancel it; showTrackInfo clears it once
     * a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced the empty metadata instance;
     * isDifferentFromLastBad uses it to skip asking that stream again. It is declared volatile so
     * a write on one thread is seen by reads on another, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. An item saved under
     * STATE_GETTING_TRACK_INFO sets getTrackInfoOnResume on the next creation, which changes the
     * refresh age passed to loadPlaylist.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Keys for the status line and the refresh and expandable flags. They are restored in onCreate
     * so a recreated activity keeps its title text and resumes the refresh progress state.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_REFRESH_BUTTON_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys for the track info dialog content and its scroll offset. When the dialog is open during
     * recreation, onPrepareDialog refills it with the same text at the same position.
     */
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids for the managed dialogs. showDialog creates them through onCreateDialog and then calls
     * onPrepareDialog, which fills one dialog and starts work for the other. removeDialog discards
     * the instance, so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Track info dialog content. showTrackInfo fills it, onPrepareDialog renders it and
     * onSaveInstanceState keeps it. A null or empty field hides its heading, divider and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it. While it is
     * true, onPrepareDialog fills the sections and onSaveInstanceState records the scroll
     * position; onCreate also uses it to pick refresh age 0.
     */
    boolean showingTrackInfo;

    /**
     * Assigned in onCreate before any other method reads them. The adapter's playlist is swapped
     * in place by refreshAdapter and by the player connection rather than by creating a new
     * adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background color given to the control bar when the toolbar swatch reports a color other than
     * white.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view. Receivers compare it with the no_track string to decide
     * whether a stopped player should blank the title, and it is saved so recreation restores it.
     */
    private String statusText;

    // Color to tint images. Set when toolbar swatch is ready.
    private int normalColor = 0xdfffffff;
    /**
     * Starting tints, used until applyThemeColors runs at the end of onCreate. normalColor tints
     * the active controls. themeTintColor is the alternate tint used by the shuffle and repeat
     * indicators when their mode is off.
     */
    private int themeTintColor = 0xdfffffff;

    // Playlist
    private Playlist playlist;
    /**
     * The playlist shown in the list. After the service connects, this field may be replaced by
     * the service's own Playlist object when both represent the same playlist; from then on,
     * changes made here reach the playlist the service is using.
     */
    private PlaylistSource playlistSource;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI widgets
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Options menu
    private boolean playlistExpandable;
    /**
     * startProgressWhenReady means showRefreshMenuItem ran before the options menu existed, so
     * onCreateOptionsMenu must start the progress. needRefreshAction keeps the Refresh item in the
     * menu. needsRefresh asks refreshAdapter or onServiceConnected to start track 0, and each
     * clears it once handled.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean needsRefresh;

    // Rotation
    private int displayRotation = -1;

    // Handler for posting dialog updates
    private final Handler handler = new Handler();

    // Android components
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily by setTimeCurrentText and setTimeTotalText. timeCurrentView is also the
     * view that the blink runnable toggles.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    // Ringtone and alarm menu
    private static final int menuGroupRingtones = 1;
    /**
     * Context menu group ids. Each menu item's id carries the playlist position, and
     * onContextItemSelected dispatches on the group id, so each of these values must stay
     * distinct.
     */
    private static final int menuGroupNotificationSound = 2;
    private static final int menuGroupAlarmSound = 3;
    private static final int menuGroupShare = 4;

    // Track Info config
    private static final int menuGroupTrackInfo = 6;

    // Cache menu
    private static final int menuGroupCacheAdd = 11;
    private static final int menuGroupCacheDownload = 12;
    private static final int menuGroupCacheStop = 13;

    // Context menu track selection
    private static final int menuGroupTrackSelectContextMenu = 14;

    // Playlist context menu
    private static final int menuGroupPlayTrackContextMenu = 15;

    // Player context menu
    private static final int menuGroupAudioPause = 16;
    /**
     * The player and cache groups are handled in onContextItemSelected, and each acts on the
     * playlist item at the position stored in the menu item id.
     */
    private static final int menuGroupAudioStop = 17;
    private static final int menuGroupAudioReset = 18;
    private static final int menuGroupCacheDelete = 19;

    /**
     * The permission chain's pending request. The type is one of the REQUEST_EXTERNAL_STORAGE
     * codes and the item id is a playlist position; -1 in either means nothing is pending. Both
     * survive the trip through the system settings screen and the permission dialog, and they are
     * reset once the request finishes or is declined.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Each code serves both as the pending type and as the request code given to
     * requestPermissions, so onRequestPermissionsResult can tell which action to finish.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONES = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATIONS = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARMS = 3;

    /**
     * serviceBound becomes true only when playerConnection connects, while serviceBindRequested
     * becomes true as soon as bindService is called. onStart checks both to avoid binding twice,
     * and onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Ringtone and alarm
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches, checked when the context menu is built and checked again when a choice is
     * handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Context menu
    private boolean shareEnabled = true;

    /** Whether the Share options menu item is shown. */
    private boolean shareMenuEnabled = true;

    // Audio/cache services
    private AudioService audioService;
    /**
     * Filled from the local binders in the two ServiceConnections. audioService is also cleared in
     * onDestroy, and may stay non-null after the service disconnects.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so each is
     * registered at most once per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current play time while paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        // Each run flips the time label between visible and invisible, with blinkVisible holding
        // the state to apply next. It does nothing until the time view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility for the next blink step. It starts false, so the first step hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Re-fetched by updateSeekBar and nulled in onStop, so the reference does not outlive a
     * stop/start cycle. trackTitleView is also nulled by playTrack so that the next updateSeekBar
     * refreshes the title from the service.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles audio service broadcasts. Every action is ignored unless the service's playlist
         * is this activity's playlist, so playback started from another screen does not touch
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.jalsaro.sholawatwafiqazizahoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.STATE");

                    // The STATE extra must be the name of an AudioService.PlaybackState constant;
                    // valueOf throws for any other string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);

                            // Stop blinking play time until playback time starts updating.
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;

                        // When playback starts, updateSeekBar sets the max and position and
                        // restarts the one-second progress polling. Blinking stops because the
                        // time is moving again.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking play time until playback time starts updating.
                            stopBlinking();

                            break;
                        }

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset to zero along with the time label.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeCurrentText("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking play time.
                            stopBlinking();
                            // Blanks the title unless it already shows the no_track text, so that
                            // message stays visible after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Refresh list item status icons.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Redraws every row so each row's playing, paused or stopped icon follows the
                    // new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.jalsaro.sholawatwafiqazizahoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar to the position reported by the service. The seek bar's own
                    // listener ignores this change because it does not come from touch.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }

                } else if ("com.jalsaro.sholawatwafiqazizahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes no_track. A real text is blanked while the
                    // service is stopped unless the title already shows no_track, which matches
                    // the Stopped case above.
                    String text = intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.jalsaro.sholawatwafiqazizahoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing.

                } else if ("com.jalsaro.sholawatwafiqazizahoffline.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the current title as it is.
                    String text = intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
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
            String action = intent.getAction();

            if ("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the Audio228135_PlaylistManager service. A loaded or expanded playlist
     * replaces the activity's playlist, takes the stored shuffle and repeat modes, is synced with
     * the audio service and is redisplayed. A failed load falls back to expanding the playlist
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // playlist shown until now. It is true when the service has no playlist or holds
                // the same one.
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSame(playlist));
                // The stored modes override whatever the loaded playlist carried, so the user's
                // last choice survives a reload.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes its result through a static shared slot rather than through
                // the intent. A null slot leaves the current playlist untouched.
                Playlist loadedPlaylist = Audio228135_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters here. syncServicePlaylist carries the service's current
                    // track and playback state into the new object before the adapter redraws it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back to the playlist file with the restored
                    // modes applied.
                    savePlaylistToFile();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Also restarts progress polling when the service is already playing this
                    // playlist.
                    updateSeekBar();

                    // Start blinking the play time since audio service is already paused.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED but does not save to file here,
                // because the expand request already sets SAVE_AFTER_EXPANDING.
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio228135_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the refresh progress started by expandPlaylist, whether or not a playlist
                // was produced.
                hideRefreshMenuItem();

            } else if ("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing

            } else if ("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // ends the refresh progress; any other error leaves the menu as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Off the main thread, reconciles the cache service's per-track state with the files on
     * storage and with what the audio service is doing. The activity field must be set before
     * execute. The result is a Boolean that says whether any cache entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio228135 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean updateAdapter = false;

            // With no playlist or no bound cache service there is nothing to check, and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read-only media still counts as available, because only file existence is
                // checked below.
                String externalState = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(externalState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState));
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();

                if (activity.audioService != null) {
                    // This is the item that the audio service is currently playing or preparing
                    // to play
                    boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playingPlaylist is false, which keeps the PLAYING, STREAMING and PAUSED
                    // marking below from running.
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.getItemCount();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        // URIs are compared after AudioItem.normalizeUri and without regard to
                        // case. A null uri on either side makes the match false.
                        boolean sameTrack =
                                (currentItem != null && item.uri != null && currentItem.uri != null)
                                        && (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // A track marked downloaded is set back to not downloaded when its
                            // file is gone or storage is not mounted. For example, with the card
                            // unmounted every downloaded entry in the list flips to not
                            // downloaded.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;

                                if (externalStorageAvailable) {
                                    fileExists = ((activity.audioCacheService != null)
                                            && (fromUri != null)
                                            && (fromUri.length() > 0)
                                            && (new File(activity.audioCacheService.getPath(fromUri)).exists()));
                                }

                                // If the audio file has been deleted, mark it as not downloaded
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updateAdapter = true;
                                }
                            }
                            CacheItem.CacheState status = cacheItem.state;

                            // If network is available and the item is queued for
                            // downloading, download it.
                            if (networkAvailable && status == CacheItem.CacheState.QUEUED) {

                                // Can't download a track that's not streamable
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // A queued track is downloaded only when the network is up and
                                    // the item is downloadable and not a live stream. The third
                                    // argument is false here, while the context menu's
                                    // add-to-cache choice passes true.
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !sameTrack)) {
                                // A track still marked PLAYING or STREAMING that is not the
                                // service's current track on this playlist is reset to STOPPED,
                                // clearing state left over from an earlier track.
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updateAdapter = true;
                            }

                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state, and a stopped service leaves it unchanged. This step
                        // sits outside the contains check, so it also runs for a track without a
                        // cache entry.
                        if ((playingPlaylist) && (sameTrack)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    updateAdapter = true;
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    updateAdapter = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file check runs and play
                    // states are left alone.
                    int itemCount = activity.playlist.getItemCount();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = false;

                                if (externalStorageAvailable) {
                                    fileExists = ((activity.audioCacheService != null)
                                            && (fromUri != null)
                                            && (fromUri.length() > 0)
                                            && (new File(activity.audioCacheService.getPath(fromUri)).exists()));
                                }

                                // If the audio file has been deleted, mark it as not downloaded
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return (updateAdapter);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean) result;

            // A cancelled task skips the redraw. onStop cancels the task and drops its reference.
            if (!isCancelled()) {
                if (updateAdapter) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private PlaylistCacheTask playlistCacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder, so this connection works only with a service in
            // the same process that returns that binder type.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service to this activity's cache file.
            // Each audio screen keeps its own cache file. If the service holds another screen's
            // file, it saves that one first and records this one as pending. An empty pending name
            // means no switch is needed.
            if (CACHE_FILENAME.length() > 0) {
                if (audioCacheService.cacheFileName != null && audioCacheService.cacheFileName.length() != 0) {
                    if (!CACHE_FILENAME.equals(audioCacheService.cacheFileName)) {
                        audioCacheService.pendingLoadFile = CACHE_FILENAME;
                        audioCacheService.saveCache(audioCacheService.cacheFileName);
                    } else {
                        audioCacheService.pendingLoadFile = "";
                    }
                } else {
                    // No cache file is loaded in the service yet, so this screen's file is loaded
                    // right away and no pending switch is recorded.
                    audioCacheService.loadCache(CACHE_FILENAME);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Also drops playlistSource, which stays null until it is assigned again.
            cacheServiceBound = false;
            playlistSource = null;
        }
    };

    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheServiceBound;

    // Handle play, stop, and pause buttons
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called on the main thread after bindService from onStart or playTrack connects. It
            // first updates the controls, then reconciles the playlists, then starts a pending
            // first track, and finally redraws the indicators from the stored modes.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Position, duration and buttons are shown only when the service already holds this
            // playlist; otherwise the bar is disabled.
            updateSeekBar();

            // Start blinking play time when activity starts and audio service is already paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A fresh service with an empty playlist receives this one, with resume turned off. A
            // service already playing the same playlist keeps its own object, which the activity
            // and the adapter then adopt so both share one current index and shuffle order. A
            // service playing a different playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If audio service has no playlist, assign the current one,
                    // which may have been created or loaded.
                    if (servicePlaylist == null || servicePlaylist.getItemCount() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    } else {
                        // If the service is playing the same playlist, use the service's copy.
                        if (playlist.isSame(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            // Rebuild adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // needsRefresh is cleared after track 0 starts, so this auto-start happens
                    // once.
                    if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }
            // The indicators come from the stored modes rather than from the service, so they show
            // the user's choice even when the service is playing another playlist.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private Toast toast = null;
    private int accentColor = -1;

    // Track info dialog content
    private View trackInfoView;

    /**
     * Returns the event name for logging events that depend on the service type.
     *
     * @return Returns the event name for logging events that depend on the service type.
     */
    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, which gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label for the specified ringtone type.
     *
     * @param type Type of ringtone. 1=ringtone, 2=notification, 4=alarm
     * @return String containing the ringtone type name.
     */
    private String getRingtoneTypeLabel(int type) {
        // Any type other than the three RINGTONE_TYPE constants throws IllegalArgumentException;
        // the callers shown pass only those constants.
        String result = "";

        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RINGTONE_TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RINGTONE_TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return (result);
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is kept for onSaveInstanceState even when the
        // view is not found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Display a toast notification, reusing the same toast.
     *
     * @param text The text to be displayed.
     */
    private void showToast(String text) {
        // A null or empty text shows nothing. One Toast is created lazily and reused, so a new
        // message replaces the one on screen instead of queuing behind it.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ask the playlist manager service to load the saved playlist.
     *
     * @param maxAge Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Starts the manager service with the file name and the maximum age. The outcome comes
        // back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
        // passes 0 when a track info dialog is pending or showing and REFRESH_AGE_24_HOURS
        // otherwise; onRestart always passes the 24-hour value.
        Intent intent = new Intent("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.LOAD",
                null, this, Audio228135_PlaylistManager.class);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expand the playlist from the track resources using the playlist manager service.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio228135_PlaylistManager.class);

        // An empty shell playlist carrying this screen's name, the stored modes and the activity
        // class is put in the manager's shared slot before startService, so it is already there
        // when the EXPAND request is handled.
        String playlistName = "Audio228135/playlist_709965_245788_228135";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio228135.this);
        builder.name = playlistName;
        builder.syncMode = Playlist.SyncMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio228135_PlaylistManager.setSharedPlaylist(builder.build());

        // The intent carries resource array ids rather than the arrays themselves. The four arrays
        // are parallel, with one entry per track, as onCreate also expects.
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio228135_track_files);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio228135_track_titles);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio228135_track_descriptions);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio228135_track_types);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh progress, which ends on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // status, or in onStop.
        showRefreshMenuItem();
    }

    /**
     * Refresh the contents of the RecyclerView adapter with the current contents
     * of the Playlist object. If the adapter is null, a new adapter is created.
     * Otherwise, the contents of the current adapter is updated.
     * <p>
     * The last saved list position is read from preferences and scrolled to.
     * If needsRefresh is set, the first track may be started and the flag is cleared.
     * </p>
     */
    private void refreshAdapter() {
        // Without a RecyclerView nothing happens, including the needsRefresh auto-play.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Construct a new adapter from the playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                // Change the contents of the existing adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the list position from settings.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The position comes from the activity's own preferences file written by
            // savePlaybackState, and is 0 when nothing was saved.
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);

                // Scroll to the last known position of the list.
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Play the first track if the service is stopped, or paused on another playlist.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());

                // If the service is stopped, track 0 plays. If it is paused on another playlist,
                // this playlist takes over with track 0. If it is playing another playlist, or is
                // paused or playing this one, nothing changes. needsRefresh is cleared in every
                // case.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The stored value defaults to OFF when the key is unset. valueOf never returns null, so
        // the fallback chain below runs only if getSharedPreferences returns null; a stored name
        // that matches no constant throws instead.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else  if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same lookup as loadRepeatMode, with SEQUENTIAL as the default for an unset key.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else  if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * Save the list position and playback state.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            // Save the item to return to when the activity is re-opened.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    // The player state and current index are written only when a playlist exists.
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Test if audio service is playing the current playlist.
     *
     * @return true if the audio service is playing the current playlist,
     * false if not.
     */
    private boolean isPlayingPlaylist() {
        // False while no service is connected or before a playlist exists. The receivers and seek
        // controls use it to ignore playback started from another screen.
        return ((audioService != null)
                && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Test if the app may write system settings.
     *
     * @return true if writing settings is allowed.
     */
    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so it is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ask user for permission to write to system settings.
     *
     * @param type   application-defined code for selected menu item
     * @param itemId item selected from context menu item
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        // The pending values are stored first, so onActivityResult can resume the same request
        // when the settings screen returns.
        pendingType = type;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalsaro.sholawatwafiqazizahoffline"));
                        // Opens the system write-settings page for this package. Request code 50
                        // is the one that onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Declining, or any button other than Yes, discards the pending request.
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        // Dismissing with back or by touching outside discards the pending request, the same as
        // No.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Ask user for permission to write to external storage so the ringtone or sound
     * can be copied there.
     *
     * @param type   application-defined code for selected menu item
     * @param itemId item selected from context menu
     */
    private void requestStoragePermissionFor(int type, int itemId) {
        // Storage step of the chain. For example, choosing the alarm sound on row 5 with the
        // permission already granted calls setAsRingtone(5, RINGTONE_TYPE_ALARM) at once and
        // clears the pending values. Without the permission, the type becomes the request code and
        // the row waits in pendingItemId for onRequestPermissionsResult.
        pendingType = type;
        pendingItemId = itemId;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // If permission not granted, request it.
        if (!permissionGranted) {
            // When the system wants a rationale, a yes/no dialog comes first. Only Yes sends the
            // request, using pendingType as the request code; No or a cancel clears the pending
            // values.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If permission rationale required, warn the user.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio228135.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);

            } else {
                // If permission rationale not required, request permission.
                // Result is sent to onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio228135.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // If permission is already granted, save the selected content.
        } else {
            // Maps the request code to a ringtone type: 1 → 1, 2 → 2, 3 → 4. An unknown code does
            // nothing but still clears the pending values.
            switch (type) {
                case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONES: {
                    setAsRingtone(itemId, RINGTONE_TYPE_RINGTONE);
                    break;
                }

                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATIONS: {
                    setAsRingtone(itemId, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_EXTERNAL_STORAGE_FOR_ALARMS: {
                    setAsRingtone(itemId, RINGTONE_TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Changes playlist mode (for shuffle).
     * <p>
     * This method changes the playlist mode for the current playlist and
     * for the audio service's current playlist. In addition, it updates the
     * shuffle indicator to reflect the new mode.
     * </p>
     *
     * @param mode    The playlist mode
     * @param message Status message to display. If null, no status message is displayed.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the activity's playlist and then to the service's playlist. After
        // that it updates the indicator, stores the mode, and shows the optional message.
        Playlist servicePlaylist = null;

        // Change playlist object loaded from file.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the mode of the audio service's playlist, too.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the activity's order has 10 entries and the service playlist has 10 items,
                // the order is copied, so both follow the same sequence. With 12 service items,
                // the service playlist shuffles on its own. When both fields refer to the same
                // object, the copy just replaces the order with an equal list.
                boolean shuffleAlreadyCalled = false;

                // Copy the activity's shuffle order to the service playlist when the
                // service playlist is empty or has the same number of items. Otherwise,
                // shuffle the service playlist on its own.
                if ((playlist != null)
                        && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null)
                        || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size()
                        == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder =
                            new ArrayList<Integer>(playlist.shuffleOrder);
                    shuffleAlreadyCalled = true;
                }

                if (!shuffleAlreadyCalled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator.
        updateShuffleIndicator(mode);

        // Save the playlist mode so it can be restored when activity restarts.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Stored under PREF_PLAYLIST_MODE in the PREF_NAME file, where loadShuffleMode, onClick
        // and onPrepareOptionsMenu read it back.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode indicator.
     *
     * @param repeatMode The playlist repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // OFF, and any value not listed, shows the plain repeat icon in the alternate tint.
            // ONE_TRACK shows the repeat-one icon in normalColor.
            switch (repeatMode) {
                default:
                case OFF: {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    // This filter is replaced by the setColorFilter call that follows, so
                    // ALL_TRACKS ends with the plain repeat icon in normalColor and differs from
                    // OFF by tint only.
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );

                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the repeat mode for the current playlist and the audio service, and
     * update the repeat indicator.
     *
     * @param repeatMode The playlist repeat mode.
     * @param message    A status message to display. If null, no status message is displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service's mode goes through its setter and the activity playlist's through the
        // field. The indicator and the stored preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode so it can be restored when activity restarts.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Display a yes/no confirmation dialog.
     *
     * @param message           A message to display
     * @param buttonListener    Listens for accept or decline
     * @param cancelListener    Listens for when the dialog gets cancelled
     */
    private void showConfirmDialog
    (
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // The same listener serves both buttons and tells them apart by the which argument. Back
        // or a touch outside goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, buttonListener)
                .setNegativeButton(android.R.string.no, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play and pause buttons.
     *
     * @param playing true if music is playing, false if not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while this screen's playlist
        // is playing; play shows in every other case, including playback of another playlist.
        boolean showPauseButton = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Test if the track whose information is being obtained is different from
     * the last item whose information failed to be obtained.
     *
     * @param htmlFileName Name of the track
     * @return true if the last track was different, false if not
     */
    private boolean isDifferentFromLastBad(String htmlFileName) {
        // A null name returns false, so no lookup is made for an item without a uri. For example,
        // once a stream's lookup comes back empty, its uri is stored in lastBadHtml. Asking for
        // track info on that uri again then shows empty metadata right away, while any other uri
        // gets a fresh lookup.
        boolean result = false;

        if (htmlFileName != null) {
            result = (!htmlFileName.equals(lastBadHtml));
        }
        return (result);
    }

    /**
     * Stop blinking the current play time and show it.
     */
    private void stopBlinking() {
        // Removes the pending blink callback and resets the running flag so startBlinking can post
        // again. It also leaves the time visible, so the label is not stuck hidden partway through
        // a blink.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current play time if it isn't blinking yet.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            // The running flag keeps repeated Paused broadcasts from posting the blink runnable
            // more than once.
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.delay);
                blinkHelper.running = true;
            }
        }
    }

    /**
     * Bring a newly loaded playlist in line with the audio service: keep the service's
     * current track selected and its playback state, then give the playlist to the service.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Matches the current track of a newly loaded playlist to the service before handing it
        // over. If the service's own index points at its current item, that index is copied as it
        // stands; for example, a service at index 2 makes index 2 current in the new playlist.
        // Otherwise the current item is searched for in the new list. For example, a service with
        // index -1 playing c.mp3, which is at position 4 of the new list, gives current index 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist equals the activity's playlist field, no index work
                // is done and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing over the new one.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // Look for the same item first.
                            if (newPlaylist.items != null) {
                                // The search first matches with AudioItem.equals, then by uri
                                // without regard to case. If neither finds the item, the index
                                // stays -1.
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            // Otherwise look for an item with the same URI.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is still -1, or is out of range, leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state into the new playlist so it reports what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist at all; the new playlist is then
            // simply assigned.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Set the contents of the Track Info dialog after the dialog has been created.
     *
     * @param id     Dialog ID.
     * @param dialog Dialog box instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The framework calls this on every showDialog, including after recreation, so the dialog
        // content is filled here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View infoLayout;
        ScrollView scrollView;
        String line;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped unless showTrackInfo has run and onCreateDialog has inflated the view.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text. Each section below
                        // instead hides its heading, divider line and text together when its value
                        // is null or empty.
                        line = trackInfoTitle;
                        if ((line != null) && (line.length() > 0)) {
                            textView.setText(line);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    infoLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    line = trackInfoArtist;
                    if ((line != null) && (line.length() > 0)) {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (infoLineView != null) {
                            infoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(line);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.GONE);
                        }
                        if (infoLineView != null) {
                            infoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    infoLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    line = trackInfoAlbum;
                    if ((line != null) && (line.length() > 0)) {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(line);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    infoLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    line = trackInfoYear;
                    if ((line != null) && (line.length() > 0)) {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(line);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    infoLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    line = trackInfoShoutcast;
                    if ((line != null) && (line.length() > 0)) {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(line);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    infoLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    line = trackInfoDescription;
                    if ((line != null) && (line.length() > 0)) {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(line);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description restores a scroll offset. The scroll is posted
                            // so it runs after layout, when the ScrollView knows its content
                            // height. trackInfoScrollY comes from onSaveInstanceState, or is 0 for
                            // a fresh dialog.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (infoLayout != null) {
                            infoLayout.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starting the lookup here means each showDialog for this id launches one metadata
            // task for pendingTrackInfoItem. The result reaches showTrackInfo, which removes this
            // dialog and opens the info dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // Live streams are queried by uri through MetadataTask. Other items go through
                    // an asset task or a network track-info task.
                    boolean isNetworkItem = item.type.isLiveStream();

                    // Get metadata from the live stream
                    if (isNetworkItem) {
                        // A stream whose last lookup came back empty skips the network and goes
                        // straight to showTrackInfo with empty metadata.
                        boolean getMetadata = isDifferentFromLastBad(item.uri);

                        if (getMetadata) {
                            pendingTrackInfoItem = item;
                            MetadataTaskListener listener = new MetadataTaskListener() {
                                @Override
                                public void onRequestComplete(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {
                        // Get metadata from the file
                        pendingTrackInfoItem = item;

                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onRequestComplete(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // For an asset, the uri is prefixed with the playlist folder when
                                // one is set. For example, folder audio and uri a.mp3 give
                                // audio/a.mp3, and with no folder the name stays a.mp3.
                                String fileName = item.uri;
                                String folderName = playlist.folder;

                                if ((folderName != null) && (!"".equals(folderName))) {
                                    fileName = folderName + "/" + fileName;
                                }

                                assetTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // File does not exist so exit without returning any results
                                e.printStackTrace();
                                // When the asset cannot be opened, the task and the pending item
                                // are dropped, and the toast and dialog removal are posted so they
                                // run after the current showDialog call has finished.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.toast_no_metadata_could_be_retrieved));
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        } else {
                            NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(listener);
                            trackInfoTask = networkTask;
                            networkTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, failure is reported and the progress dialog is closed,
                    // again through a post that runs after showDialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.toast_no_metadata_could_be_retrieved));
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Display the item's track Info.
     *
     * @param item     Item whose details are being shown
     * @param metadata Track metadata
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Reset the pending item
        trackInfoTask = null;
        // Cleared before posting, so a cancel of the progress dialog from this point finds no task
        // to cancel, and onSaveInstanceState no longer saves the item.
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posted to the handler created with the activity, so all view and dialog work runs on
            // that thread whichever thread the listener calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are not on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Title
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        // Metadata counts as present only when it is non-null and is not the same
                        // object that TrackMetadata.empty() returns; the check above compares
                        // references.
                        String separator = System.getProperty("line.separator");

                        // For example, item title T with stream title S gives T, a blank line,
                        // then S. An empty stream title leaves just T.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero onlineStatus counts as online. The resulting block has five
                        // lines, each ended by the platform line separator except the last: online
                        // or offline, current and unique listeners, peak, max, and bitrate.
                        boolean isOnline = (metadata.onlineStatus != 0);

                        // Display online/offline
                        String shoutcastText =
                                ((isOnline) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + separator;

                        // Display current listeners, unique listeners, peak listeners, max listeners.
                        shoutcastText += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) + separator;

                        shoutcastText += (getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                        ) + separator;

                        shoutcastText += (getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                        ) + separator;

                        // Create a line showing the bit rate.
                        shoutcastText += getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = shoutcastText;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset to empty, which hides those sections in
                    // onPrepareDialog. The description comes from the playlist item, not from the
                    // metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the sections and
                    // onSaveInstanceState keeps them.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // Records a live stream that produced the empty instance, so
                    // isDifferentFromLastBad skips the next request for it.
                    if (item.type.isLiveStream() && metadata == TrackMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Change the shuffle icon in the "Shuffle" button based on the playlist mode.
     *
     * @param playlistMode The playlist mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SEQUENTIAL, and any value not listed, sets the shuffle icon in the alternate tint.
        // SHUFFLE keeps the current icon and switches it to normalColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Indicate whether the device has phone capability. A missing telephony service
     * counts as capable.
     *
     * @return false if the phone type is none, true otherwise.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true; // Assume the phone is capable.

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return (phoneCapable);
    }

    /**
     * Show the refresh menu item's progress state. If the options menu doesn't exist
     * yet, set a flag so onCreateOptionsMenu() does it.
     */
    private void showRefreshMenuItem()
    {
        // Expanding the action view shows the refresh progress. With no menu yet, the flag makes
        // onCreateOptionsMenu do it once the menu exists.
        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Post a flag so onCreateOptionsMenu can display the progress wheel.
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the refresh menu item's progress state.
     */
    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when there is no menu, so a later onCreateOptionsMenu does not
        // start the progress again.
        startProgressWhenReady = false;
    }

    /**
     * Update the seekbar position, current track play time, and total track play time.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled while the service is missing or playing another playlist, so it
            // cannot seek a track started from another screen.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Until the player is prepared the bar stays at 0. Once it is prepared, the max
                // becomes the track duration, in the same units that the progress value later
                // passes to seekTo.
                if (audioService.isPrepared()) {

                    // Set seekBar max so we can move it.
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after playTrack or onStop, so the title is refreshed
                    // from the service's now-playing text at that point.
                    if (trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    // Set current seek bar position based on what the player is playing.
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and it is shown as 0 and 0:00.
                    // The duration below follows the same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }

                    // Set total time code for track display.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotalText(TimeFormatter.format(totalTime));
                    } else {
                        setTimeTotalText("0:00");
                    }

                    // Start updating the seek bar.
                    if (audioService.isPlaying()) {
                        // Posts the first progress tick one second later; progressUpdater then
                        // reposts itself while playback continues.
                        final int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set a listener to service user changes to the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while this playlist is playing.
                        // Programmatic setProgress calls from the receiver and from
                        // progressUpdater arrive with fromTouch false and are ignored. The time
                        // label follows the drag.
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Reached only when audioService is non-null, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTimeCurrentText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTimeTotalText(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * One-second polling loop for the seek bar and the time label. It stops rescheduling once the
     * service is not playing, and a later Playing broadcast restarts it through updateSeekBar. It
     * also stops when the seek bar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackCurrentPosition = audioService.getCurrentPosition();

                    // A -1 position is labelled 0:00.
                    if (trackCurrentPosition != -1) {
                        seekBar.setProgress(trackCurrentPosition);
                        setTimeCurrentText(TimeFormatter.format(trackCurrentPosition));
                    } else {
                        seekBar.setProgress(trackCurrentPosition);
                        setTimeCurrentText("0:00");
                    }

                    // Only bother repeating if it's still playing.
                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Save the playlist to file.
     */
    private void savePlaylistToFile() {
        // The playlist travels through the manager's static shared slot and the intent carries
        // only the file name, so the slot is filled before startService.
        Intent intent = new Intent("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.SAVE",
                null, Audio228135.this, Audio228135_PlaylistManager.class);
        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio228135_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Plays the row at the given position. It marks the row current in the activity playlist,
     * gives the playlist to the service with resume off, and sends the play action with
     * TRACK_INDEX set to the position; tapping row 2, for example, sends TRACK_INDEX 2. Nothing is
     * sent when the row has no item or no service reference exists.
     */
    private void playTrack(int position) {

        // Set the playlist's current track position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item at the specified playlist position.
        AudioItem item = null;
        // The item is read from the adapter's playlist, so a position outside it, or a missing
        // adapter, plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }

        if (item != null && audioService != null) {
            // Switch the service to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            // Start playing.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next updateSeekBar fetch the now-playing text.
            trackTitleView = null;
            // audioService can be non-null while unbound, for example after the service
            // disconnected. Binding reconnects it, and the play intent is reused as the bind
            // intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if ((position >= 0)) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {

        // Each added item uses the playlist position as its item id, which onContextItemSelected
        // reads back with getItemId, while the group id selects the action. Invalid positions
        // produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(menuGroupTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Enable the "Set as Ringtone" menu item only if a phone is there and the
            // option is enabled.
            if (ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(menuGroupRingtones, position, 0, R.string.audio_context_menu_ringtone);
            }

            // The notification, alarm and share entries depend only on their switches, not on
            // phone capability.
            if (notificationEnabled) {
                contextMenu.add(menuGroupNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(menuGroupAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(menuGroupShare, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio228135_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (andromoHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. Whether access was granted is
     * checked again with canWriteSettings instead of being taken from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access in place, the pending request moves on to the
                // storage-permission step.
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermissionFor(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // The item id is the playlist position set in onCreateContextMenu. An id of -1 sends the
        // item straight to the superclass.
        int position = menuItem.getItemId();

        if (position != -1) {
            result = true;
            String text;

            switch (menuItem.getGroupId()) {

                // Context menu group for track selection
                case (menuGroupTrackSelectContextMenu): {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Context menu group for playing track
                case (menuGroupPlayTrackContextMenu): {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Ringtone, notification and alarm share one chain: the write-settings permission
                // first if it is missing, then the storage permission, then setAsRingtone.
                case (menuGroupRingtones): {
                    if (ringtoneEnabled) {
                        // If settings may be written, check storage permission next.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONES,
                                    position);

                            // Need to get permissions to write settings, first.
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONES,
                                    position);
                        }
                    }
                    break;
                }

                case (menuGroupNotificationSound): {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATIONS,
                                    position);

                            // Need to get permissions to write settings, first.
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATIONS,
                                    position);
                        }
                    }
                    break;
                }

                case (menuGroupAlarmSound): {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_EXTERNAL_STORAGE_FOR_ALARMS, position);

                            // Need to get permissions to write settings, first.
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARMS,
                                    position);
                        }
                    }
                    break;
                }

                // Shares plain text built from the item with ACTION_SEND. A missing playlist or
                // item shows an error toast instead.
                case (menuGroupShare): {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        boolean shareOK = false;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                // An empty text falls back to the listening_to string filled with
                                // ResourceUtils.getLabel's value.
                                text = buildNowPlayingText(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceUtils.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                shareOK = true;

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareOK) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Get Track Info
                case (menuGroupTrackInfo): {
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the actual lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // Metadata is read in an AsyncTask while a progress dialog is shown.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Add-to-cache calls download with the third argument true. With no bound cache
                // service, it starts the cache service with a DOWNLOAD intent and AUTOPLAY true
                // instead. The download group below is the same except that it passes false.
                case (menuGroupCacheAdd): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Can't download a track that's not streamable
                        if ((item != null)
                                && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case (menuGroupCacheDownload): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Can't download a track that's not streamable.
                        if ((item != null)
                                && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case (menuGroupCacheDelete): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // Delete goes straight to the bound cache service, or through a DELETE
                            // intent when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.jalsaro.sholawatwafiqazizahoffline.extra.FROM_URI",
                                        item.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Stop cancels only a download that is in progress, by sending CANCEL to
                // FileDownloader through the cache service's context; any other state is left
                // alone. It requires a bound cache service.
                case (menuGroupCacheStop): {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String uri = item.uri;

                            if ((audioCacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheState cacheStatus = audioCacheService.cache.getStatus(uri);

                                // Tell download service to cancel a running download.
                                if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.action.CANCEL",
                                            null,
                                            audioCacheService.getApplicationContext(),
                                            FileDownloader.class
                                    );
                                    intent.putExtra(
                                            "com.jalsaro.sholawatwafiqazizahoffline.extra.FROM_URI", uri
                                    );
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Pause and Stop act only when this playlist is in the service and the row is its
                // current track; otherwise the choice does nothing.
                case (menuGroupAudioPause): {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio228135.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case (menuGroupAudioStop): {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset on the current track seeks to 0 and clears its stored cache position. On
                // any other track only the stored position is cleared, which needs a bound cache
                // service. The list is redrawn so the rows show the change.
                case (menuGroupAudioReset): {
                    if (audioService != null && playlist != null) {
                        boolean changedFilePlayPosition = false;

                        // Reset the play position of the track.
                        if (playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlayPosition(playlist.getCacheKey(position), 0);
                            }
                            changedFilePlayPosition = true;

                            // Otherwise, only change the stored play position.
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlayPosition(playlist.getCacheKey(position), 0);
                                changedFilePlayPosition = true;
                            }
                        }

                        if (changedFilePlayPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass, which decides the result.
                default: {
                    result = super.onContextItemSelected(menuItem);
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return (result);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls and wires the buttons, sets up the list and restores any saved
        // state. It then obtains the playlist in one of three ways, and finally sets the volume
        // stream, ads and colors. Binding the service and registering the receivers are left to
        // onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio228135_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps whatever id the inflated root declares instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // onClick dispatches on the view id for every button wired here.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Next
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Shuffle indicator
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Repeat indicator
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // recyclerView and layoutManager are set here, before refreshAdapter or the receivers read
        // them.
        recyclerView.setHasFixedSize(true);

        // Linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Accent color
        if (accentColor == -1) {
            accentColor = ResourceUtils.getAccentColor(this);
        }

        // Set when the saved state holds an item whose track info was still being fetched.
        boolean getTrackInfoOnResume = false;

        // Present only after recreation. A first start leaves the track-info strings null and the
        // flags false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // Track information
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingTrackInfoItem != null) {
                getTrackInfoOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);

            // Status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // Puts the restored text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Flag which indicates whether to show progress when the options menu is ready.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_BUTTON_READY);

            // Flag
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        needsRefresh = false;

        // Get the playlist from resources if one isn't currently being loaded by the
        // Audio228135_PlaylistManager service.
        boolean loadingPlaylist = Audio228135_PlaylistManager.isLoading(this);

        // If the manager is already loading, the activity waits for its broadcast. If the playlist
        // is expandable, the manager is asked to load the saved file. Otherwise the playlist is
        // built here from resources.
        if (!loadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this);

            // Playlist is expandable
            if (playlistExpandable) {
                needRefreshAction = true;

                // Get metadata if not showing information dialog.
                boolean skipMetadata = (getTrackInfoOnResume) || (showingTrackInfo);
                // Recreated with the info dialog open, the age is 0; a normal start uses
                // 86,400,000 ms.
                long refreshAge = skipMetadata ? 0 : REFRESH_AGE_24_HOURS;

                loadPlaylist(refreshAge);
            } else {
                // Get playlist from resources.
                String playlistName = "Audio228135/playlist_709965_245788_228135";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio228135.this);
                builder.name = playlistName;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources res = getResources();
                // Four parallel arrays with one entry per track. Each types entry must name an
                // AudioItem.AudioItemType constant, or valueOf throws.
                String[] fileNames = res.getStringArray(R.array.Audio228135_track_files);
                String[] titles = res.getStringArray(R.array.Audio228135_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio228135_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio228135_track_types);

                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                // Only build items if the resource arrays are valid.
                if (fileNames != null && titles != null && descriptions != null
                        && types != null
                        && (fileNames.length == titles.length)
                        && (fileNames.length == descriptions.length)
                        && (fileNames.length == types.length)) {

                    // Items are built only when all four arrays exist and have the same length.
                    // For example, 5 files, 5 titles, 5 descriptions and 4 types give no items,
                    // and the playlist is still marked BUILT.
                    builder.items = new ArrayList<AudioItem>(fileNames.length);

                    int trackCount = fileNames.length;
                    int counter = 0;

                    // Create a list of AudioItem objects from the resources and add them to the playlist.

                    while ((counter < trackCount)
                            && (builder.buildState != Playlist.PlaylistBuilder.BuildState.CANCELLED)) {
                        String fileName = fileNames[counter];
                        AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(types[counter]);

                        AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                        itemBuilder.fileName = fileName;
                        itemBuilder.title = titles[counter];
                        itemBuilder.description = descriptions[counter];
                        itemBuilder.type = trackType;
                        AudioItem item = itemBuilder.build();

                        builder.items.add(item);
                        counter += 1;
                    }
                    // The build time and the BUILT state are set only when the loop was not
                    // cancelled.
                    if (builder.buildState != Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                        builder.lastBuildTime = System.currentTimeMillis(); // Update the last build date/time
                        builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILT;
                    }

                } else {
                    builder.lastBuildTime = System.currentTimeMillis(); // Update the last build date/time
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILT;
                }
                // The stored modes are applied to the built playlist, which refreshAdapter then
                // shows.
                builder.syncMode = Playlist.SyncMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = this.getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }

        } else {
            // The playlist is being loaded by the Audio228135_PlaylistManager service.
            if (savedInstanceState == null) {
                // On a first start while the manager is loading, the flags are derived here; after
                // recreation the restored values are kept.
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            // Update option menu refresh icon to show loading progress.
            if (Audio228135_PlaylistManager.isExpanding(this)) {
                // While the manager is expanding, the refresh progress is shown, and
                // PlaylistManagerReceiver ends it.
                showRefreshMenuItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the orientation on initial run.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tint from the toolbar theme until the swatch
        // callback supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case Audio228135.DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                result = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so
                                // onPrepareDialog and onSaveInstanceState stop treating it as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case Audio228135.DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the running lookup and removes the dialog, so the next
                        // showDialog creates a fresh one. With no task running, the cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return (result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Display share menu?
        if (shareMenuEnabled) {
            // Share is shown as an always-visible action with its icon, or removed when
            // shareMenuEnabled is false.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the Refresh menu item so the action view's state can be modified.
        if (needRefreshAction) {
            // The refresh item reference is kept only when the playlist can be refreshed.
            // Otherwise the item is removed and the reference nulled, so showRefreshMenuItem only
            // records the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress state if it was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshMenuItem();

            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * The final call you receive before your
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped here; the binding itself was released in onStop.
        audioService = null;
    }

    /**
     * Respond to a menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // Saving first records the list position, which refreshAdapter scrolls back to
                // once the expanded playlist arrives.
                savePlaybackState();
                result = true;
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Stop is sent only when a service reference exists, and the item counts as handled
            // either way.
            case R.id.stop: {
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio228135.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // The shuffle choices show no toast and leave result false, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat choices need a playlist. Without one, result stays false and the item
                // goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                // The text comes from the first source that applies. That is the service's
                // now-playing text when the service is prepared (skipping the no_track text), plus
                // the current item's uri for web items. Failing that it is the activity playlist's
                // current item, and failing both a generic listening_to message.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        String noTrack = getString(R.string.no_track);

                        // For example, now-playing text Track A on a web item gives the
                        // listening_to text for Track A, a space, and the item's uri.
                        if (!(nowPlayingText.equals(noTrack))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Construct a "generic" message
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ResourceUtils.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            default: {
                break;
            }
        }
        // Items left unhandled, or handled with result false, go to the superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Handle clicks.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play gives this screen's playlist to the service and starts at the playlist's
            // current index, or at 0 without a playlist. PLAYER_TYPE 0 is sent, the same value
            // onStart uses.
            if (id == R.id.play) {
                if ((audioService != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = (playlist != null) ? (playlist.getCurrentIndex()) : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio228135.this, audioService.getClass());
                    intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio228135.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio228135.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Prev and Next drive the service only while it plays this playlist. Otherwise
                // they just move the playlist's current index and redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode rather than the playlist field, and shows a
                // toast naming the new state.
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);

                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, storing each step and announcing it
                // with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                String message = "";

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The activity is no longer resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position and player state survive the activity being
        // stopped or killed.
        savePlaybackState();
        // Cleared here; it is set again only if the framework asks to retain the instance for a
        // configuration change after this pause.
        retainedForConfigChange = false;
    }

    /**
     * Prepare the option menu before it is displayed.
     *
     * @param menu The option menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio item for the stored shuffle and repeat modes each time the menu opens,
        // so the checks follow changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode playMode = loadShuffleMode();
                int menuItemToChange = (playMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on);

                MenuItem menuItem = subMenu.findItem(menuItemToChange);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Defaults to Off.
                int menuItemToChange = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        menuItemToChange = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        menuItemToChange = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuItemToChange = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem menuItem = subMenu.findItem(menuItemToChange);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                 String permissions[], int[] grantResults) {
        // The request code is the pending type set by requestStoragePermissionFor, and
        // pendingItemId names the row. A denied or empty result does nothing.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONES: {

                // If request is granted, export and set as ringtone.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATIONS: {

                // If request is granted, export and set as notification sound.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_EXTERNAL_STORAGE_FOR_ALARMS: {

                // If request is granted, export and set as alarm sound.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, including results for unrelated
        // request codes.
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Called after onStop() when the current activity
     * is being re-displayed to the user (the user has navigated back to it).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced. An EXPANDED status reruns the expansion, a
        // SAVED status reloads the file with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio228135_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_AGE_24_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as kept for a configuration change; onPause clears the mark.
        retainedForConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Save the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A track whose info was still being fetched is saved, so onCreate knows a lookup was
        // pending when it picks the refresh age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        // Track information
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);

        // The scroll offset is read live from the dialog view only while it is shown. Otherwise
        // the key is omitted, and onCreate restores 0.
        if ((showingTrackInfo)
                && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);

        // Progress state of the refresh menu item
        outState.putBoolean(STATE_REFRESH_BUTTON_READY, startProgressWhenReady);

        // Flag
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Status text
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound.
        if (!serviceBound) {
            // serviceBindRequested blocks a second bind while the first is still connecting;
            // onStop resets both flags.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.jalsaro.sholawatwafiqazizahoffline.audio.action.START", null,
                        Audio228135.this, AudioService.class);
                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered here and unregistered in onStop, and the null checks keep a
        // repeated onStart from registering it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsaro.sholawatwafiqazizahoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the seek bar, times and buttons up to date when the service is already connected.
        updateSeekBar();
    }

    /**
     * The activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to file on stop unless the manager is already saving
        // it.
        if (playlistExpandable && (!Audio228135_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (serviceBound || serviceBindRequested) {
            // Unbinding does not stop a service that was started with startService, so playback
            // continues after this screen stops.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so the next start looks them up again, and any refresh progress is
        // ended.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColorRGB, int vibrantTitleColorRGB) {

        // If vibrant color found, use it as the audio controls background.
        if (vibrantColorRGB != Color.WHITE) {
            // White counts as no vibrant color; in that case the control bar keeps its background.
            toolbarColor = vibrantColorRGB;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantTitleColorRGB);
    }

    /**
     * Tint the audio controls. If no color is given, derive it from the toolbar theme.
     *
     * @param vibrantTitleColorRGB Title color from the toolbar color swatch, or -1
     */
    private void applyThemeColors(int vibrantTitleColorRGB) {
        // Picks normalColor: the given title color, or for -1 the contrast color of the toolbar
        // theme's color. If that theme attribute is unset, normalColor keeps its previous value.
        if (vibrantTitleColorRGB == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                int color = ThemeUtils.getThemeColor(this, toolbarTheme);

                normalColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            normalColor = vibrantTitleColorRGB;
        }
        themeTintColor = normalColor;

        int primaryTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (primaryTextTheme != 0) {
            int color = ThemeUtils.getThemeColor(this, primaryTextTheme);

            // themeTintColor is derived from the theme color and normalColor, and stays equal to
            // normalColor when the attribute is unset. It tints the shuffle and repeat indicators;
            // normalColor tints everything else.
            themeTintColor = ThemeUtils.getTintColor(color, normalColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        }

        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
                textView.setTextColor(normalColor);

        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
                textView.setTextColor(normalColor);

        }

        // Apply the tint
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        }

        // Apply the tint
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        }

        // Apply the tint
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in themeTintColor here, and updateShuffleIndicator and
        // updateRepeatIndicator switch them to normalColor when a mode is on.
        if (view != null) {
                view.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
                view.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ask SetRingtoneService to set the selected track as ringtone, notification
     * or alarm sound.
     *
     * @param itemId playlist position of the track
     * @param type   ringtone type (1=ringtone, 2=notification, 4=alarm)
     */
    private void setAsRingtone(int itemId, int type) {
        // Requires mounted external storage; the failure toast names the chosen type through
        // getRingtoneTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid position leaves the item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {

                    // Don't allow streams to be set
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be set as any of the three types.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();

                        // Don't allow devices without phone capability to set a ringtone.
                    } else if ((!isPhoneCapable()) && (type == RINGTONE_TYPE_RINGTONE)) {
                        // Only the ringtone type needs phone capability; notification and alarm
                        // sounds are allowed on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService.
                        // SetRingtoneReceiver is registered for that service's RINGTONE_SET and
                        // ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if ((item.title != null)
                    && (item.title.length() > 0)) {

                // For example, title T with album B, artist A and year Y gives T (B, A, Y). With
                // only an artist and a year it gives T (A, Y), and with none of the three just T.
                text = item.title;

                // Album, artist, year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null)
                        && (album.length() > 0));
                boolean hasArtist = ((artist != null)
                        && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Show URL
                if (item.isWebUrl()) {
                    // Web items append their uri after a space.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {

                // Show URL
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    // Without a title, the uri stands alone; with neither a title nor a uri, the
                    // text is empty.
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when the text is empty.
        text = getString(R.string.listening_to, text);
        return (text);
    }
}
