package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String TRACK = "http://localhost:8765/remote_track.mp3";
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String OTHER = "http://localhost:8765/remote_track_2.mp3";
    private static final String CACHE = "com.solbevio.dj.ramadhantiba.AudioCache.";
    private static final String EXTRA = "com.solbevio.dj.ramadhantiba.extra.";
    private static final int TRACK_ROW = 4;     // Audio550095's remote file

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private StreamServer server;
    private AudioCacheService cache;
    private int startId;
    private BroadcastReceiver listener;

    @Before
    public void setUp() throws Exception {
        server = Host.onFreePort(240, 500, Host::startServer);
        for (String name : new String[]{"audio_cache.dat", "other.dat", "Audio550095_cache.dat"}) {
            AudioCacheService.registerCache(name, null);    // the registry lives as long as the process
        }
        // The host's part: a running cache service that AudioService binds, and an AudioService
        // the screens bind.
        cache = startCache();
        running.put(AudioService.class.getName(), Host.bindAudio(Robolectric.buildService(AudioService.class).create().get()));
        String b = CACHE + "broadcast.";
        listener = Host.listen(intent -> heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)), "",
                b + "DOWNLOADING", b + "DOWNLOADED", b + "DELETED", b + "LOADED", b + "SAVED", b + "ERROR",
                "com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        Host.stop(server);   // null when setUp never got the port
        // Receivers stay registered with the process-wide LocalBroadcastManager until destroyed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    @Test
    public void screenDownloadIsRecordedInTheSharedCacheFileWithTheScreensOwnMergedIn() throws Exception {
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        own.setProgressAndStatus(OTHER, 77, CacheItem.CacheItemState.STOPPED);   // not on the screen's list
        own.save(app, "Audio550095_cache.dat");
        Activity screen = startScreen();
        screen.onContextItemSelected(entry(12));
        // The download's end saves the changed map by itself.
        runUntil(() -> heard.contains("DOWNLOADED") && heard.lastIndexOf("SAVED") > heard.indexOf("DOWNLOADED"));

        assertRemoteTrackAt(cache.getFilePath(TRACK));
        AudioCacheMap shared = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(shared.isDownloaded(TRACK));
        assertEquals(77, shared.getItem(OTHER).progress);
        assertFalse(app.getFileStreamPath("Audio550095_cache.dat").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        String cached = new File(app.getCacheDir(), "audio/remote_track.mp3").getAbsolutePath();
        // The host's part: only the cached file is known to the media player, not the remote uri.
        Host.media(DataSource.toDataSource(cached));
        Activity screen = startScreen();
        screen.onContextItemSelected(entry(11));
        runUntil(() -> audioService().isPlaying());

        assertEquals(TRACK, audioService().getCurrentItem().uri);
        assertFalse(audioService().isStreaming());
        assertRemoteTrackAt(cached);
    }

    @Test
    public void screenDeleteRemovesTheFileAndItsEntry() throws Exception {
        Activity screen = startScreen();
        cache.download(TRACK);
        runUntil(() -> heard.contains("DOWNLOADED"));
        String path = cache.getFilePath(TRACK);
        // Asked again, it is found in the cache: nothing is transferred and the service leaves
        // the foreground as it was.
        assertTrue(cache.download(TRACK));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        screen.onContextItemSelected(entry(19));
        runUntil(() -> heard.contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(TRACK));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(TRACK).state);
        // Deleting again finds nothing to delete.
        assertFalse(cache.deleteFile(TRACK));
    }

    @Test
    public void screenCancelStopsATransferInProgress() throws Exception {
        Activity screen = startScreen();
        assertTrue(cache.download(STREAM));     // a live stream never ends by itself
        runUntil(() -> heard.contains("PROGRESS"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, cache.getItem(STREAM).state);

        RoboMenuItem cancel = new RoboMenuItem(3);  // the stream's row
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(cache.isDownloaded(STREAM));
        String[] left = new File(cache.getCacheDirectory()).list();
        assertEquals(0, left.length);
    }

    @Test
    public void aResponseOfAnUnacceptableTypeIsAnErrorAndLeavesNoFile() throws Exception {
        String page = "http://localhost:8765/7.html";
        cache.download(page);
        runUntil(() -> heard.contains("ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMapThroughItsFile() throws Exception {
        // What the cache held before it had a file is kept in the file's map.
        cache.setProgressWithStatus(OTHER, 55, CacheItem.CacheItemState.STOPPED);
        cache.switchToFile("audio_cache.dat");
        runUntil(() -> heard.contains("ERROR"));    // first run: no file yet
        assertEquals(55, cache.getItem(OTHER).progress);
        cache.download(TRACK);
        // The last download's end saves the changed map by itself.
        runUntil(() -> heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        cache.setProgressWithStatus(TRACK, 4321, CacheItem.CacheItemState.PAUSED);
        heard.clear();
        command("SAVE_CACHE", "");
        runUntil(() -> heard.contains("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: nothing registered, a new service switching to the same file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.onDestroy();
        cache = startCache();
        cache.switchToFile("audio_cache.dat");
        runUntil(() -> heard.contains("LOADED"));
        CacheItem item = cache.getItem(TRACK);
        assertEquals("remote_track.mp3", item.fileName);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
        assertEquals(4321, item.progress);

        // LOAD_CACHE adds what only the file holds and keeps the newer state in memory.
        AudioCacheMap onDisk = AudioCacheMap.load(app, "audio_cache.dat");
        onDisk.setStatus(STREAM, CacheItem.CacheItemState.QUEUED);
        onDisk.setProgress(TRACK, 1);
        onDisk.save(app, "audio_cache.dat");
        heard.clear();
        command("LOAD_CACHE", "audio_cache.dat");
        runUntil(() -> heard.contains("LOADED"));
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(STREAM).state);
        assertEquals(4321, cache.getItem(TRACK).progress);
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgressAndStatus(TRACK, 77, CacheItem.CacheItemState.STOPPED);
        old.save(app, "Audio550095_cache.dat");
        cache.switchToFile("audio_cache.dat");
        cache.mergeAndDelete("Audio550095_cache.dat");
        runUntil(() -> heard.contains("LOADED") && !app.getFileStreamPath("Audio550095_cache.dat").exists());

        assertEquals(77, cache.getItem(TRACK).progress);
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getItem(TRACK).state);
        assertNull(AudioCacheService.getCache("Audio550095_cache.dat"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").hasItem(TRACK));
        // The old file is flagged and never asked for again.
        cache.mergeAndDelete("Audio550095_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.switchToFile("other.dat");
        cache.download(TRACK);
        cache.switchToFile("audio_cache.dat");     // before the download ends
        runUntil(() -> heard.contains("DOWNLOADED"));

        assertFalse(cache.hasItem(TRACK));
        CacheItem item = AudioCacheMap.load(app, "other.dat").getItem(TRACK);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertRemoteTrackAt(cache.getCacheFilePath(item.fileName));
    }

    private AudioCacheService startCache() {
        AudioCacheService service = Host.bindCache();
        running.put(AudioCacheService.class.getName(), service);
        return service;
    }

    private void command(String action, String filename) {
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        cache.onStartCommand(intent.putExtra(EXTRA + "FILENAME", filename), 0, ++startId);
    }

    private Activity startScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio550095.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > TRACK_ROW);
        return screen;
    }

    private static RoboMenuItem entry(int group) {
        RoboMenuItem item = new RoboMenuItem(TRACK_ROW);
        item.setGroupId(group);
        return item;
    }

    private AudioService audioService() {
        return (AudioService) running.get(AudioService.class.getName());
    }

    private void assertRemoteTrackAt(String path) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(Host.FILES, "remote_track.mp3").toPath()),
                Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * The host's part: runs the main looper and hands every started service its start command (one
     * instance per class; IntentServices work on their own thread) until done holds.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (next.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                    continue;   // Robolectric lists AudioService's bind (no action) too: no start command
                }
                Service service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), next).create().get();
                    running.put(name, service);
                }
                service.onStartCommand(next, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; heard " + heard);
    }
}
