/*
 * Tests the track-info context action on both screens. start binds fresh services and opens a
 * screen, and entry lays out the list to build a row's context-menu item. The test then selects
 * that item and polls with await for the dialog, whose data the fetch delivers from a worker
 * thread. Tests that need the remote list or live status start StreamServer on port 8765, and
 * stopServer stops it after each test. statusPageAndTagRules calls the parsers directly on a
 * status line and a hand-built ID3v2.4 file.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Passed to entry as the group; the tests rely on it selecting the track-info item.
     */
    private static final int TRACK_INFO = 6;
    /**
     * The expected texts join their lines with the platform separator, so the dialog must use the
     * same one.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that start no server.
     */
    private StreamServer server;

    @After
    public void stopServer() {
        Host.stop(server);
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        startServer(); // the screen's remote list
        Audio525091 screen = start(Audio525091.class).get();
        screen.onContextItemSelected(entry(screen, 0, TRACK_INFO));
        // Dialog title, a blank line, then "artist - title" and "album (year)" from the bundled
        // track's tags.
        assertEquals("Welcome Song" + NL + NL + "Sample Artist - Welcome Song" + NL + "Sample Songs (2021)",
                infoText(R.id.title_text));
    }

    @Test
    public void streamShowsTheServersStatus() throws Exception {
        startServer();
        Audio550095 screen = start(Audio550095.class).get();
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            // Reading one byte makes sure the server has counted this connection as a listener
            // before the status is fetched.
            assertTrue(listener.read() >= 0);
            screen.onContextItemSelected(entry(screen, 3, TRACK_INFO));
            assertEquals("Radio Live" + NL + NL + "Stand-in Server - Live Stream Loop", infoText(R.id.title_text));
            // The status comes from the server's live state: one open listener, its MAX_LISTENERS,
            // and 32 kbps read from stream.mp3's first frame.
            assertEquals(app.getString(R.string.metadata_status_online) + NL
                    + app.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + app.getString(R.string.metadata_peak_listeners, 1) + NL
                    + app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS) + NL
                    + app.getString(R.string.metadata_bitrate, 32), infoText(R.id.shoutcast_text));
        }
    }

    @Test
    public void serverDownShowsErrorOnceThenOpensWithoutFetching() throws Exception {
        startServer();
        Audio525091 screen = start(Audio525091.class).get();
        // The item is built while the server is up, so the list is loaded; stopping the server
        // afterwards makes only the info fetch fail.
        MenuItem info = entry(screen, streamRow(screen), TRACK_INFO);
        server.stop();
        screen.onContextItemSelected(info);
        assertNotNull(screen.infoTask);
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.metadata_fetch_error, "http://localhost:8765/stream"), ShadowToast.getTextOfLatestToast());

        // A second selection with the server still down starts no fetch. The dialog opens with the
        // title, the status part stays empty and no second toast appears.
        screen.onContextItemSelected(info);
        assertNull(screen.infoTask);
        assertTrue(infoText(R.id.title_text).length() > 0);
        assertEquals("", infoText(R.id.shoutcast_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // No server is started here; the silent socket below takes port 8765.
        Audio550095 screen = start(Audio550095.class).get();
        ProgressRunnable task;
        Dialog progress;
        // A server that takes the request and never answers: the fetch cannot end before the cancel.
        try (ServerSocket silent = Host.onFreePort(300, 200, () -> new ServerSocket(8765))) {
            screen.onContextItemSelected(entry(screen, 3, TRACK_INFO));
            task = screen.trackInfoTask;
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Cancelling and idling runs the dialog's cancel handling, which must cancel the task
            // and clear trackInfoTask.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoTask);
        }
        // Once the cancelled task has ended, no info dialog may have replaced the progress dialog,
        // and showingTrackInfo must be false.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        ActivityController<Audio550095> controller = start(Audio550095.class);
        controller.get().onContextItemSelected(entry(controller.get(), 0, TRACK_INFO));
        String shown = infoText(R.id.title_text);
        Dialog before = ShadowDialog.getLatestDialog();
        // recreate destroys the activity and builds a new one from its saved state; runServices
        // then delivers what the new one started.
        controller.recreate();
        Host.runServices();
        // Android re-creates an open managed dialog after a restart (Robolectric's showDialog
        // keeps no managed dialogs, so the host's part is done here): it shows the restored fields.
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        // A new Dialog instance, yet the same title, shows the text came from the restored fields.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(shown, infoText(R.id.title_text));
    }

    @Test
    public void rotationWhileABundledTracksInfoIsFetchedKeepsTheScreenRunning() throws Exception {
        startServer();
        ActivityController<Audio525091> controller = start(Audio525091.class);
        controller.get().onContextItemSelected(entry(controller.get(), 0, TRACK_INFO));
        controller.recreate();
        // The host restores the open progress dialog (see above) while the list is still loading.
        controller.get().showDialog(3);
        Host.runServices();
        // After the services ran, nothing is left pending and the list has rows, so the re-created
        // screen kept working.
        assertNull(controller.get().pendingInfoItem);
        assertTrue(((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        // Tears the screen down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void statusPageAndTagRules() throws Exception {
        // The song title keeps its commas.
        MetadataInfo page = MetadataFetchTask.parseStatusPage("<html><body>3,1,7,32,5,128,A, B - C</body></html>");
        // The expected order shows the field mapping: current 3, online 1, peak 7, max 32, unique
        // 5, bitrate 128. Everything after the sixth comma is the title, commas included.
        assertEquals("3 1 7 32 5 128 A, B - C", page.currentListeners + " " + page.online + " " + page.peakListeners + " "
                + page.maxListeners + " " + page.uniqueListeners + " " + page.bitrate + " " + page.getNowPlaying());

        // ID3v2.4: syncsafe sizes above 127, a UTF-16 title, a TDRC timestamp; the album only in ID3v1.
        String title = new String(new char[70]).replace('\0', 'é');
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 1, title.getBytes(StandardCharsets.UTF_16));
        frame(frames, "TDRC", 3, "2019-04-01".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header: "ID3", version 4, revision 0, no flags, then the syncsafe size of all frames.
        // That is 153 for TIT2 plus 21 for TDRC, so 174.
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        file.write(syncsafe(frames.size()));
        frames.writeTo(file);
        // These four bytes follow the tag as the first audio frame; the assertion expects 128 kbps
        // from them.
        file.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
        // ID3v1 is the last 128 bytes: "TAG" at 0, album at offset 63; title, artist and year stay
        // zero.
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 3);
        System.arraycopy("Old Album".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 63, 9);
        file.write(v1);
        TrackInfo tags = TrackInfo.parse(file.toByteArray());
        // The year is the first four characters of the TDRC value. The artist must be an empty
        // string, since null would print as "null".
        assertEquals(title + "||Old Album|2019|128", tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.bitrate);
        // A frame with neither an ID3v2 nor an ID3v1 tag gives null.
        assertNull(TrackInfo.parse(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0}));
    }

    /**
     * Frame layout: 4-byte id, 4-byte syncsafe size, two zero flag bytes, then the encoding byte
     * and the text; the size counts the encoding byte.
     */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws Exception {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(syncsafe(text.length + 1));
        out.write(new byte[]{0, 0, (byte) encoding});
        out.write(text);
    }

    private static byte[] syncsafe(int n) {
        // Seven bits per byte with the high bit clear; 174 gives 0, 0, 1, 46.
        return new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private void startServer() throws Exception {
        // The server is kept in the field so that stopServer can stop it after the test.
        server = Host.onFreePort(300, 200, Host::startServer);
    }

    /** Waits for the info dialog (the fetch runs on a worker thread) and returns the text of one of its views. */
    private static String infoText(int id) throws Exception {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Waiting for title_text tells the info dialog apart from the progress dialog shown
            // while fetching.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about 10 s, idling the main looper each time so posted
        // results run; the last assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        // The host's part: binds hand over the services' binders.
        for (Intent bind : Host.bindIntents(app)) {
            // Each bind gets a newly created service; nothing is shared between calls.
            Host.bind(bind, Robolectric.buildService(Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class))
                    .create().get());
        }
        return Host.start(screen);
    }

    /** The row of the live stream that the screen's remote list names ("#EXTINF:-1,title"). */
    private static int streamRow(Activity screen) throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root. The first "#EXTINF:-1" entry names the stream.
        String list = new String(Files.readAllBytes(Paths.get("stubs/server/files/remote_list.m3u")), StandardCharsets.UTF_8);
        Matcher stream = Pattern.compile("#EXTINF:-1,(.*)").matcher(list);
        assertTrue(stream.find());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Row titles are compared with the trimmed title from the list.
            if (((TextView) Host.holder(rows, i).itemView.findViewById(R.id.row_title)).getText().toString().equals(stream.group(1).trim())) {
                return i;
            }
        }
        throw new AssertionError("no stream row");
    }

    /** The context-menu entry of the given group, as a long press on the row builds it. */
    private static MenuItem entry(Activity activity, int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out 480 by 4000 gives the list enough room to bind rows; without a
        // layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return Host.entry(activity, list.findViewHolderForAdapterPosition(row), group);
    }
}
