/*
 * Tests the Playlist model directly, without a screen or service. A saved list is read back
 * through PlaylistLoader and compared, and loading tells a missing file from a broken or cancelled
 * one. PlaylistExpander replaces a remote list entry with the tracks it fetches from Host's stream
 * server, and advance and moveToPrevious follow the repeat and shuffle modes. The tracks helper
 * builds plain lists of numbered asset names for the movement tests.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Model rules of Playlist: the saved JSON, the loader's outcomes, expanding, and moving through the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds count tracks named t0.mp3, t1.mp3 and so on, with the names used as titles too and no
     * descriptions or types.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, files, null, null).build();
    }

    @Test
    public void savedListReadsBackAsTheSamePlaylistWithItsSaveTime() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key comes back as folderPath after reading, as checked below.
        expander.key = "Audio550095/playlist_4";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = expander.configure(app, R.array.Audio550095_track_files, R.array.Audio550095_track_titles,
                R.array.Audio550095_track_descriptions, R.array.Audio550095_track_types).build();
        // Index 3 of the Audio550095 list is its stream and index 4 its remote track, so one read
        // covers asset, stream and remote items.
        saved.setCurrentIndex(3);
        // Taken before saving, so the stored timestamp must lie between this and the time after
        // reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reading takes two calls: load on the file, then readPlaylist for the list itself.
        loader.load(app, "round.json");
        Playlist read = loader.readPlaylist(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Same identity, same items and same shuffle order.
        assertTrue(read.isSameAs(saved) && read.contentEquals(saved) && read.hasSameShuffle(saved));
        assertEquals("Audio550095/playlist_4", read.folderPath);
        assertEquals(3, read.getCurrentIndex());
        assertTrue(read.getCurrentItem().source.isStream());
        assertTrue(read.getItemAt(4).isRemote() && read.getItemAt(0).isAsset());

        // An item travels in intents and saved state as a Parcelable.
        Parcel parcel = Parcel.obtain();
        read.getItemAt(4).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(read.getItemAt(4)) && copy.isRemote());
        // Two empty items do not count as the same.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void loaderTellsAMissingFileFromABrokenOneAndHonoursCancel() throws IOException {
        try {
            // A file that does not exist raises FileNotFoundException.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"));
        // A truncated JSON object: the file exists but cannot be parsed.
        out.write("{\"timestamp\":".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }

        // A cancelled saver writes nothing and the save fails; a cancelled loader reads nothing.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(tracks(2));
        // Cancelled before save starts: save throws IOException and creates no file.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            saver.save(app, "cancelled.json");
            fail();
        } catch (IOException expected) {
            assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
        }
        new Playlist.PlaylistLoader(tracks(2)).save(app, "two.json");
        loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // A cancelled loader returns without throwing, and timestamp keeps its initial 0.
        loader.load(app, "two.json");
        assertTrue(loader.isCancelled() && loader.timestamp == 0);
    }

    @Test
    public void expandingFetchesTheRemoteListInPlaceAndKeepsTheId() throws IOException {
        // The Audio525091 arrays hold an entry that can be expanded; the Audio550095 ones do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio525091_track_types, R.array.Audio525091_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio550095_track_types, R.array.Audio550095_track_files));
        StreamServer server = Host.server();
        try {
            // For [a.mp3, list, b.mp3], the list entry at index 1 becomes the fetched tracks,
            // Remote Track first and remote_track_2.mp3 next, and b.mp3 stays last as an asset.
            Playlist expanded = new Playlist.PlaylistExpander("Audio525091/playlist_2", "n").addTracks(
                    new String[] {"a.mp3", "http://localhost:8765/remote_list.m3u", "b.mp3"},
                    new String[] {"A", "List", "B"}, null, new String[] {"asset", "list", "asset"}).build();
            // Expanding keeps the id given to the expander.
            assertEquals("Audio525091/playlist_2", expanded.id);
            assertEquals("Remote Track", expanded.getItemAt(1).title);
            assertEquals("http://localhost:8765/remote_track_2.mp3", expanded.getItemAt(2).uri);
            AudioItem last = expanded.getItemAt(expanded.getSize() - 1);
            assertTrue(expanded.getItemAt(2).isRemote() && last.isAsset() && "b.mp3".equals(last.uri));

            // A list that cannot be fetched fails the expansion; a cancelled expander gives nothing.
            assertNull(new Playlist.PlaylistExpander("x", "n").addTracks(
                    new String[] {"http://localhost:8765/none.m3u"}, null, null, new String[] {"list"}).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "n").addTracks(
                    new String[] {"http://localhost:8765/remote_list.m3u"}, null, null, null);
            // cancel is called before build, which then returns null.
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            Host.stop(server);
        }
    }

    @Test
    public void advancingFollowsRepeatModeAndTheShuffledOrder() {
        Playlist list = tracks(3);
        assertEquals(0, list.getCurrentIndex());
        // Index 7 is beyond the three tracks and leaves the current index at 0.
        list.setCurrentIndex(7);
        assertEquals(0, list.getCurrentIndex());
        // With repeat off there is no track before the first or after the last: both moves return
        // false and the index stays.
        assertFalse(list.moveToPrevious());
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps around: from 2 forward to 0, and from 0 back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());

        // One track repeats when it finishes; a manual next still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // COMPLETED returns true while the index stays 2; MANUAL then moves 0 to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // Shuffled play starts at the current track and visits each track once.
        Playlist big = tracks(20);
        big.setCurrentIndex(5);
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle draws the order after the current index is set to 5, and each advance from there
        // gives an index not yet seen.
        big.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(big.getCurrentIndex());
        while (big.advance(Playlist.AdvanceReason.MANUAL)) {
            // Set.add returns false for an index already seen, so any repeat fails here; the loop
            // ends when advance returns false.
            assertTrue(seen.add(big.getCurrentIndex()));
        }
        // All 20 tracks, the starting one included, were visited.
        assertEquals(20, seen.size());
    }
}
