/*
 * Each playback request goes through playItem. It drops the previous MediaPlayer, builds a new one
 * and feeds it an asset descriptor, a cached download found through the bound AudioCacheService,
 * or the remote uri itself, then prepares it asynchronously. onPrepared starts playback;
 * onCompletion asks the playlist to advance and then either plays the new index or stops; onError
 * ends in fail. Player callbacks act only while their MediaPlayer is still the current one. A PLAY
 * naming a list the service does not hold fires that list's load intent and waits until handOver,
 * run on the main thread, delivers a list with the same id.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with the platform MediaPlayer.
 * Screens hand it their Playlist (setPlaylist) and send PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents; it answers with local broadcasts. The playlist object is shared with the screen, so
 * its current index and playerState are kept in step before each broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Constant names are stored in the saved playlist file and sent in the STATE extra, so they must not change.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Actions are private; screens get them through getPlayAction and the other getters to build
     * start intents.
     */
    private static final String ACTION_PLAY = "com.solbevio.dj.ramadhantiba.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solbevio.dj.ramadhantiba.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solbevio.dj.ramadhantiba.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.solbevio.dj.ramadhantiba.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.solbevio.dj.ramadhantiba.audio.action.NEXT";

    /**
     * onPlay reads TRACK_INDEX, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT; PLAYER_TYPE is only
     * sent, with every state broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solbevio.dj.ramadhantiba.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.solbevio.dj.ramadhantiba.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solbevio.dj.ramadhantiba.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.solbevio.dj.ramadhantiba.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solbevio.dj.ramadhantiba.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solbevio.dj.ramadhantiba.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.solbevio.dj.ramadhantiba.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.solbevio.dj.ramadhantiba.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.solbevio.dj.ramadhantiba.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.solbevio.dj.ramadhantiba.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the managers' static hand-offs. Set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Track index to play once the list named by pendingPlaylistId arrives. The screens reset it to
     * 0, together with setPlayOnLoad(false), whenever they hand the service a list themselves.
     */
    public int playlistIndex;
    /**
     * While true, handOver adopts a list whose id matches pendingPlaylistId. onPlay sets it, and
     * it is cleared on adoption, on a canceled load intent or by setPlayOnLoad(false).
     */
    private volatile boolean playOnLoad;
    /**
     * Not cleared after adoption; the cleared playOnLoad is what stops a later list with the same
     * id from being adopted again.
     */
    private String pendingPlaylistId;

    private volatile Playlist playlist;
    private volatile PlayerState playerState = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    private volatile boolean prepared;
    private volatile boolean streaming;
    /**
     * Used only while no playlist is held; with one, the playlist's repeatMode is read instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * The one player whose callbacks count; playItem replaces it and releasePlayer nulls it.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and after it drops; getCachedPath then returns null, and
     * remote tracks play from the network.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof CacheServiceBinder) {
                cacheService = (AudioCacheService) ((CacheServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AudioCacheMap.getDirectory reads this context and returns an empty path without it, so
        // cached file paths depend on this call.
        NetworkUtils.setAppContext(this);
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // Bound for the whole life of this service and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh CacheServiceBinder around this service; clients unwrap it through
        // serviceRef, as cacheServiceConnection does for the cache service.
        return new CacheServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            // When moveToPrevious reports no move, nothing changes; otherwise playItem reads the
            // new index back from the playlist.
            if (list != null && list.moveToPrevious()) {
                playItem(list.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            // MANUAL, unlike COMPLETED from onCompletion, marks a requested skip; a false result
            // leaves playback as it is.
            if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(list.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver anything.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheServiceConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY with PLAYLIST_ID for a list other than the one held sends PLAYLIST_LOAD_INTENT and plays
     * TRACK_INDEX when onPlaylistLoaded or onPlaylistExpanded hands over that list. Otherwise it
     * plays TRACK_INDEX of the held list, or resumes when paused on that very track.
     */
    private void onPlay(Intent intent) {
        // -1 when absent; both paths below turn an invalid index into 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        // Example: holding list "a", a PLAY with id "b" and a load intent waits for "b". The same
        // PLAY with id "a", or one without a load intent, plays from "a" directly.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
            playlistIndex = index;
            pendingPlaylistId = playlistId;
            playOnLoad = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                nowPlayingText = title;
                broadcastNowPlayingText();
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The service then keeps its held list and its current playback.
                playOnLoad = false;
                broadcastError(getString(R.string.error_unable_to_play, title != null ? title : playlistId));
            }
            return;
        }
        if (list == null || list.getSize() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        // Resume only continues the same paused track; any other case, including a stopped or
        // failed one, restarts with a new player.
        if (playerState == PlayerState.Paused && player != null
                && AudioItem.isSame(currentItem, list.getItemAt(index))) {
            resume();
        } else {
            playItem(index);
        }
    }

    private void playItem(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItemAt(index) : null;
        // A missing list or item returns before releasePlayer, so current playback goes on
        // untouched.
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive and resets prepared.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        streaming = false;
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        player = mp;
        // Preparing is broadcast and the service goes foreground before any data source is set, so
        // a failure below is reported after that state.
        setPlayerState(PlayerState.Preparing);
        broadcastNowPlayingText();
        startForeground(NOTIFICATION_ID, buildNotification());
        try {
            if (item.isAsset()) {
                String folder = list.folderPath;
                // Example: folderPath "music" and uri "a.mp3" open the asset "music/a.mp3"; an
                // empty folderPath opens "a.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // setDataSource(AssetFileDescriptor) exists from API 24. Older releases need
                    // the descriptor with offset and length, so only this asset's bytes are read
                    // from the package file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mp.setDataSource(afd);
                    } else {
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else {
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    mp.setDataSource(cachedPath);
                } else {
                    // With no usable cached copy, the uri itself is played, and streaming records
                    // that for isStreaming.
                    streaming = true;
                    mp.setDataSource(item.uri);
                }
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Synchronous failures, such as a missing asset or a bad uri, end in fail right away.
            fail();
        }
    }

    /**
     * Path of the cached copy of a remote file, or null when the cache service does not hold it.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        // Streams are never looked up; other tracks need a connected cache service that marks the
        // uri as downloaded.
        if (cache == null || item.source.isStream() || !cache.isDownloaded(item.uri)) {
            return null;
        }
        String path = cache.getCacheFilePath(cache.getCachedFileName(item.uri));
        // A path whose file is missing counts as not cached, so the track is played from its uri.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        player.start();
        setPlayerState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (playerState == PlayerState.Playing && player != null) {
            player.pause();
            setPlayerState(PlayerState.Paused);
            // Leaves the foreground but keeps the notification shown.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = getString(R.string.no_track);
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        // Ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void fail() {
        // Unlike stop, fail keeps currentItem and nowPlayingText and does not call stopSelf, so
        // the failed track can still be shown.
        String title = nowPlayingText;
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    private void releasePlayer() {
        // prepared drops first, so getPosition and getDuration return -1 instead of querying a
        // released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that playItem has already replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * A finished track advances by the playlist's repeat and shuffle modes, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist list = playlist;
        // When advance returns false, stop clears the track and calls stopSelf.
        if (list != null && list.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type sent is always STREAM, whatever the source of the track.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shown while in the foreground: the track's title and description; a tap
     * reopens the playlist's owner screen.
     */
    private android.app.Notification buildNotification() {
        // Runs on every build; creating an existing channel again does not reset the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent ownerIntent;
        Playlist list = playlist;
        AudioItem item = currentItem;
        // ownerName is a class name within this app; without it, the app's launch intent opens.
        if (list != null && list.ownerName != null) {
            ownerIntent = new Intent().setClassName(this, list.ownerName);
        } else {
            ownerIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        ownerIntent.putExtra("fromNotification", true);
        // CLEAR_TOP with SINGLE_TOP reuses an owner screen already in the task instead of stacking
        // a new one.
        ownerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ownerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(item != null && !TextUtils.isEmpty(item.description) ? item.description : null)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Static hand-offs from the playlist managers (worker thread)
     */

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Given the expanded list; it keeps the id of the list before expansion.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * A service waiting for this list (PLAY with PLAYLIST_ID) adopts it and plays playlistIndex.
     */
    private static void handOver(final Playlist list) {
        if (list == null) {
            return;
        }
        // Posted to the main thread, where instance is set and cleared and where onStartCommand
        // also calls playItem.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playOnLoad && list.id != null
                        && list.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so only the first matching hand-over is adopted; if
                    // a list is loaded and then expanded under the same id, the expanded one is
                    // ignored.
                    service.playOnLoad = false;
                    service.playlist = list;
                    // Example: a PLAY without TRACK_INDEX stored -1, which is invalid, so track 0
                    // plays.
                    service.playItem(list.isValidIndex(service.playlistIndex) ? service.playlistIndex : 0);
                }
            }
        });
    }

    /**
     * Accessors (read from worker threads too, so they only read volatile fields)
     */

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list to play from; null allowed. Playback is neither started nor restarted.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list takes the service's player state; its repeat and shuffle modes are left as
            // they are.
            playlist.playerState = playerState;
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * True once the current track is prepared, until it is stopped or replaced.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * Milliseconds into the current track; -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds; -1 when unknown.
     */
    public int getDuration() {
        return prepared && player != null ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared && player != null) {
            // ms is passed through unchecked; the position broadcast is sent only when a seek was
            // issued.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True while the current track comes over the network rather than from a file.
     */
    public boolean isStreaming() {
        // The flag is reset only by the next playItem, so the Stopped check keeps a failed or
        // stopped stream from reporting true.
        return streaming && playerState != PlayerState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept here too, so getRepeatMode can answer it while no playlist is held.
        this.repeatMode = repeatMode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // With no playlist the answer is SEQUENTIAL; the service keeps no shuffle mode of its own.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
