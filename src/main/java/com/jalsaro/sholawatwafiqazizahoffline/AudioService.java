/*
 * Owns one PlayerControls at a time and moves it through Preparing, Playing, Paused and Stopped.
 * It is driven by start intents routed in onStartCommand and by MediaPlayer and audio-focus
 * callbacks. Tracks come from the Playlist or a single URL. Pausing, stopping, switching tracks
 * and completing save the play position through the bound AudioCacheService, which also supplies
 * downloaded files in place of streaming. All broadcasts are limited to this package, and
 * updateNotification keeps the service in the foreground only while playing; subclasses can
 * override the action names, notification id and the playback hooks.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or one URL, through MediaPlayer. Started with the actions
 * below; bound clients get the service itself through a LocalBinder. Every change is broadcast
 * (category DEFAULT) for the player screen. While playing, the service is in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing covers the gap between opening a source and onPrepared; isPrepared treats only
     * Playing and Paused as ready.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * NoFocusCanDuck means playback may go on more quietly, at DUCK_VOLUME.
     */
    public enum AudioFocusState {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    public static final String ACTION_PLAY = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.STOP";
    public static final String ACTION_SKIP = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.REWIND";
    public static final String ACTION_NEXT = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.PREVIOUS";
    // Plays the URL in the intent's data; its title comes in EXTRA_TITLE.
    public static final String ACTION_URL = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.jalsaro.sholawatwafiqazizahoffline.audio.action.PLAY_IF_PAUSED";

    public static final String STATE_CHANGED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.broadcast.POSITION_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String TRACK_CHANGED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.broadcast.TRACK_CHANGED";
    public static final String ERROR_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.jalsaro.sholawatwafiqazizahoffline.extra.TRACK_INDEX";
    public static final String EXTRA_TITLE = "com.jalsaro.sholawatwafiqazizahoffline.extra.TITLE";
    public static final String EXTRA_STATE = "com.jalsaro.sholawatwafiqazizahoffline.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.jalsaro.sholawatwafiqazizahoffline.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.jalsaro.sholawatwafiqazizahoffline.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalsaro.sholawatwafiqazizahoffline.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Volume factor from 0 to 1 used while ducking; AUDIOFOCUS_GAIN restores 1.0.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Written only through setPlaybackState in this class, so each change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    // The player of the current source; null while nothing is loaded.
    PlayerControls player;
    /**
     * Remembers whether focus is already held, so updateFocusState does not request it again.
     */
    AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocus;

    // Where, in ms, the next playback starts.
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    // The current item came from playFromUrl, not from the playlist.
    private boolean playingUrl;
    /**
     * Set by playItem; true only when the source is opened from the item's uri rather than from an
     * asset or a cached file.
     */
    private boolean streaming;
    /**
     * Off by default; playback then starts at startPosition, or at the start of the track.
     */
    private boolean resumeEnabled;
    /**
     * Set only when a focus loss paused the track, so AUDIOFOCUS_GAIN resumes only pauses the user
     * did not ask for.
     */
    private boolean resumeOnFocusGain;
    /**
     * Text shown in the notification; onPrepared sets it to the track title.
     */
    private String notificationText = "";

    // The cache service gives downloaded files and the play positions kept for resuming.
    private AudioCacheService cacheService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding it made.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The LocalBinder hands over the service object itself, so its methods are called
            // directly. Until this runs, cacheService is null: web files stream instead of playing
            // from the cache, and play positions are neither saved nor restored.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is the focus listener, so focus changes arrive in onAudioFocusChange.
        audioFocus = new AudioFocusHelper(this, this);

        // From Android O a notification needs a channel; IMPORTANCE_LOW posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
        // The connection is asynchronous, so a track opened right after creation may still find
        // cacheService null.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player without saving its position, unlike stop.
        releasePlayer();
        audioFocus.abandonFocus();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this same instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action) || ACTION_NEXT.equals(action)) {
                // SKIP and NEXT are handled alike.
                skip();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playFromUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start intent arrives.
        return START_NOT_STICKY;
    }

    // Kind of service; each subclass has its own.
    int getSessionType() {
        return 0;
    }

    // Notification id while in the foreground; each subclass has its own.
    int getForegroundId() {
        return 1;
    }

    /**
     * updateNotification builds its buttons from these getters, so a subclass that overrides them
     * routes the buttons to its own actions.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Empty hooks for subclasses; each is called from the method that makes the matching change.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Called from seekTo with the formatted time and the position in ms.
     */
    protected void onProgressUpdate(String progressText, long newProgress) {
    }

    /**
     * Called with the uri only after the source opened without throwing.
     */
    protected void onSourceChanged(String source) {
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Leaves the player alone; the new list takes effect at the next startPlayback, skip, previous
     * or completion.
     */
    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // The item loaded in the player (or last loaded), or null.
    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // When enabled, a track starts where it was last left.
    public final void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public final PlaybackState getState() {
        return playbackState;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged; EXTRA_STATE carries the enum
     * name.
     */
    public final void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = newBroadcast(STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_STATE, state.name());
        sendBroadcast(intent);
    }

    public final boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    // The player holds a prepared source.
    public final boolean isPrepared() {
        // Preparing is excluded, so duration, position and seeking are unavailable until
        // onPrepared.
        return (player != null) && (isPlaying() || isPaused());
    }

    // The current source is a URL, not a local file.
    public final boolean isStreaming() {
        return streaming;
    }

    public final int getDuration() {
        // Returns -1 while nothing is prepared, including during Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public final int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public final String getCurrentTitle() {
        // Returns an empty string rather than null, so the result can go straight into broadcasts
        // and the error message.
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public final String getNowPlayingText() {
        return getCurrentTitle();
    }

    public final void seekTo(int ms) {
        // Seeks only on a prepared player that supports SEEK_TO; otherwise nothing is broadcast
        // and rewind does nothing.
        if (isPrepared() && player.supports(PlayerControls.PlayerCommand.SEEK_TO)) {
            player.seekTo(ms);
            Intent intent = newBroadcast(POSITION_CHANGED_ACTION);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
            onProgressUpdate(TimeFormatter.format(ms), ms);
        }
    }

    /**
     * Plays the intent's EXTRA_TRACK_INDEX of the playlist (absent or -1: the current track).
     * A paused track resumes; a track already playing or preparing carries on.
     */
    void startPlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        // With no index and a track that is loaded and not stopped, a paused track resumes and a
        // playing one carries on, so a plain PLAY never restarts the track.
        if (index == -1 && currentItem != null && !isStopped()) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A negative current index starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item for the index, nothing changes, not even the current
        // index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);

        // The same playlist track, if already loaded, resumes instead of reopening. An item with
        // the same address that was loaded through playFromUrl is reopened, as is any stopped
        // track.
        if (!playingUrl && !isStopped() && AudioItem.isSameItem(item, currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            playItem(item, false);
        }
    }

    final void playFromUrl(Intent intent) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        // The intent's data string becomes the uri. As a WEB_FILE item it plays from the cache
        // once downloaded; otherwise it is streamed.
        builder.fileName = intent.getDataString();
        builder.title = intent.getStringExtra(EXTRA_TITLE);
        builder.type = AudioItem.AudioItemType.WEB_FILE;
        // Passing fromUrl as true makes completion stop instead of advancing, and stops
        // startPlayback from treating this item as the playlist's track.
        playItem(builder.build(), true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set first, so isPrepared is true when setNotificationText refreshes the
        // notification.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle());
        startPreparedPlayback();
    }

    /**
     * Starts the prepared player at startPosition, or where the track was left when resuming is
     * enabled.
     */
    final void startPreparedPlayback() {
        int position = startPosition;
        // A nonzero startPosition wins over the saved position. Example: startPosition 0, resume
        // on, saved 42000 ms: the player seeks to 42000 before starting.
        if (position == 0 && resumeEnabled && cacheService != null && currentItem != null) {
            position = cacheService.getPlayPosition(currentItem.uri);
        }
        // Reset here so the position applies to this one start only.
        startPosition = 0;
        // With position 0, or a player that cannot seek, playback starts wherever the player
        // already is.
        if (position > 0 && player.supports(PlayerControls.PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
        }
        player.start();
        updateNotification();
        onPlaybackStarted();
    }

    /**
     * @param byUser false when focus was lost, so that regaining it resumes.
     */
    final void pause(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            // Saved after pausing, so the kept position is where playback actually stopped.
            savePlayPosition(player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            // A user pause sets this to false and clears any earlier focus-loss flag, so regained
            // focus does not undo it.
            resumeOnFocusGain = !byUser;
            updateNotification();
            onPlaybackPaused();
        }
    }

    final void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    final void playIfPaused(Intent intent) {
        // Acts only while paused; startPlayback then either resumes or opens the track at the
        // intent's index.
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    // Next track.
    final void skip() {
        if (playlist != null) {
            int index = playlist.next(Playlist.AdvanceSource.MANUAL);
            // -1 means there is no next track, and the current one is left as it is.
            if (index != -1) {
                playItem(playlist.getItem(index), false);
            }
        }
    }

    final void previous() {
        if (playlist != null) {
            int index = playlist.previous();
            if (index != -1) {
                playItem(playlist.getItem(index), false);
            }
        }
    }

    // Back to the track's start.
    final void rewind() {
        seekTo(0);
    }

    final void stop() {
        // The position is saved only from a prepared player, since one still preparing has none to
        // give.
        if (player != null) {
            if (isPrepared()) {
                savePlayPosition(player.getCurrentPosition());
            }
            releasePlayer();
        }
        // Stopped is broadcast even when there was no player.
        setPlaybackState(PlaybackState.Stopped);
        audioFocus.abandonFocus();
        focusState = AudioFocusState.NoFocusNoDuck;
        resumeOnFocusGain = false;
        // stopForeground(true) removes the foreground notification; cancel also clears a paused
        // one that was posted with notify.
        stopForeground(true);
        getNotificationManager().cancel(getForegroundId());
        onPlaybackStopped();
        // stopSelf ends the started service; a bound client still keeps it alive until it unbinds.
        stopSelf();
    }

    // A finished track moves on as the playlist's repeat and shuffle modes say; at the end, stop.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's saved position goes back to 0, so resuming starts it from the
        // beginning next time.
        savePlayPosition(0);
        releasePlayer();
        onPlaybackCompleted();

        // A URL item, a missing playlist or -1 from the playlist all end in stop.
        int index = (playlist != null && !playingUrl) ? playlist.next(Playlist.AdvanceSource.COMPLETION) : -1;
        if (index != -1) {
            playItem(playlist.getItem(index), false);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Releasing first means stop finds no player and saves no position from the failed one.
        releasePlayer();
        sendError();
        stop();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regained focus restores full volume and resumes only a pause caused by an earlier focus
        // loss.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AudioFocusState.Focused;
            if (player != null) {
                player.setVolume(1.0f);
            }
            if (resumeOnFocusGain && isPaused()) {
                resume();
            }
            resumeOnFocusGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = AudioFocusState.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            // Any other change, full or transient loss, pauses with byUser false, so a later
            // AUDIOFOCUS_GAIN resumes playback.
            focusState = AudioFocusState.NoFocusNoDuck;
            pause(false);
        }
    }

    // Asks for full focus unless it is already held.
    void updateFocusState() {
        // If the request is refused, focusState stays as it was and playback goes ahead anyway.
        if (focusState != AudioFocusState.Focused && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocusState.Focused;
        }
    }

    public final void setNotificationText(String text) {
        notificationText = text;
        // Before preparation there is no notification to refresh; the text is used at the next
        // update.
        if (isPrepared()) {
            updateNotification();
        }
    }

    private void resume() {
        // Focus is requested again because it may have been lost while paused.
        updateFocusState();
        setPlaybackState(PlaybackState.Playing);
        startPreparedPlayback();
    }

    /**
     * Opens the item in a new player: an asset through its file descriptor, a web file from the
     * cache's file once downloaded, else from its URL. The player calls onPrepared when ready.
     */
    private void playItem(AudioItem item, boolean fromUrl) {
        // The outgoing track's position is saved under its own uri before currentItem changes.
        if (player != null) {
            if (isPrepared()) {
                savePlayPosition(player.getCurrentPosition());
            }
            releasePlayer();
        }
        currentItem = item;
        playingUrl = fromUrl;

        // Listeners learn of the new track before preparation starts, so its title can show while
        // it loads.
        Intent intent = newBroadcast(NOW_PLAYING_TEXT_CHANGED_ACTION);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
        sendBroadcast(newBroadcast(TRACK_CHANGED_ACTION));

        updateFocusState();
        setPlaybackState(PlaybackState.Preparing);
        // A new player for each track; any old one was released above.
        player = new MediaPlayerControls(this);
        try {
            if (item.isAsset()) {
                // Only playlist assets use the playlist folder. Example: folder "audio" and uri
                // "a.mp3" open the asset "audio/a.mp3"; an empty or null folder opens "a.mp3".
                String folder = (playlist != null && !fromUrl) ? playlist.folder : null;
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                streaming = false;
                player.open(getAssets().openFd(path));
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                streaming = false;
                player.open(cacheService.getPath(item.uri), false);
            } else {
                // Anything else plays over the network from the uri; the second argument says
                // whether the item is a live stream.
                streaming = true;
                player.open(item.uri, item.type.isLiveStream());
            }
            onSourceChanged(item.uri);
        } catch (IOException | IllegalArgumentException e) {
            // A failure to open reports the error with the current title and then stops the
            // service.
            releasePlayer();
            sendError();
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // With the field set to null, isPrepared is false, so position calls return -1 and
            // seeks do nothing.
            player.release();
            player = null;
        }
    }

    // Kept by the cache service under the track's uri (the playlist's cache key).
    private void savePlayPosition(int position) {
        // Does nothing until the cache service is bound or when no track has been loaded.
        if (cacheService != null && currentItem != null) {
            cacheService.setPlayPosition(currentItem.uri, position);
        }
    }

    private void sendError() {
        Intent intent = newBroadcast(ERROR_ACTION);
        // Uses getCurrentTitle, so the message names the track that failed.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, getCurrentTitle()));
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        return intent;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    // In the foreground while playing; paused, the notification stays and can be swiped away.
    private void updateNotification() {
        // The playing flag chooses the icon, the ongoing flag, the pause or play button and
        // whether the service stays in the foreground.
        boolean playing = isPlaying();
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this);
        // A paused notification is not ongoing, so swiping it away sends the stop action through
        // the delete intent.
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(playing)
                .setDeleteIntent(getActionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_previous,
                        getString(R.string.audio_notification_rewind), getActionIntent(getRewindAction()));
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.audio_notification_pause), getActionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.audio_notification_play), getActionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next,
                getString(R.string.audio_notification_skip), getActionIntent(getSkipAction()));
        Notification notification = builder.build();

        if (playing) {
            startForeground(getForegroundId(), notification);
        } else {
            // stopForeground(false) leaves the notification up, and notify replaces it with the
            // paused version under the same id.
            stopForeground(false);
            getNotificationManager().notify(getForegroundId(), notification);
        }
    }

    private PendingIntent getActionIntent(String action) {
        // The explicit target is getClass(), so a subclass's buttons reach the subclass.
        Intent intent = new Intent(action, null, this, getClass());
        // All buttons share request code 0, but their intents differ in action, which Intent
        // matching compares, so each button gets its own PendingIntent.
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
