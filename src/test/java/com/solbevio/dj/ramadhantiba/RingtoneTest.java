/*
 * Checks that a track's context-menu entry on either screen makes it the default ringtone,
 * notification or alarm sound, ending as a file in that kind's shared folder with a media-store
 * entry flagged for the kind. setUp gives the screens mounted storage, a fake media store, the
 * storage permission, a bound AudioService and a count of RINGTONE_SET broadcasts. Other tests
 * take away write-settings or storage access and answer the screen's request once refused, once
 * granted. Menu groups 1 to 3 index TYPES, FLAGS and typeName, so slot 0 of each goes unused.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Storage permission granted in setUp and denied again in each round of checkStorage.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Menu group (1 ringtone, 2 notification, 3 alarm) -> RingtoneManager type and media-store flag.
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Each flag is the media-store column that must read 1 for a sound of that kind.
     */
    private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts RINGTONE_SET broadcasts from SetRingtoneService across a whole test.
     */
    private int setBroadcasts;
    private StreamServer server;

    @Before
    public void setUp() {
        // Audio525091's playlist expands a remote list from the stream stand-in.
        server = Host.server();
        // The host's part: mounted storage and a media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a fake provider under the media-store authority, so the sounds can be inserted
        // and queried back.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(STORAGE);
        // The host binds the screens to a real AudioService.
        Host.bindAudio();
        Host.listen(intent -> setBroadcasts++, "com.solbevio.dj.ramadhantiba.SetRingtoneService.", "RINGTONE_SET");
    }

    @After
    public void tearDown() {
        Host.stop(server);
    }

    @Test
    public void eachMenuEntrySetsThatSoundOnBothScreens() throws Exception {
        // Three kinds on each of two screens give six successful sets, one broadcast each.
        checkEachEntry(Host.start(Audio525091.class).get(), 1, "Sahur Time");
        checkEachEntry(Host.start(Audio550095.class).get(), 0, "First Light");
        assertEquals(6, setBroadcasts);
    }

    private void checkEachEntry(Activity activity, int row, String title) throws Exception {
        for (int group = 1; group <= 3; group++) {
            // Host.entry gives the menu item for a row and group; runServices lets the queued set
            // finish before the checks.
            activity.onContextItemSelected(Host.entry(activity, row, group));
            Host.runServices();
            assertSoundIs(group, title);
            // The toast names the track and the kind of sound.
            assertEquals(app.getString(R.string.sound_set, title, typeName(group)), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogLeadsToTheSettingsScreen() throws Exception {
        checkWriteSettings(Host.start(Audio525091.class).get(), 1, "Sahur Time");
        checkWriteSettings(Host.start(Audio550095.class).get(), 2, "Lebaran");
    }

    private void checkWriteSettings(Activity activity, int row, String title) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Remembered to show that the refused round changes nothing.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Each round starts without write access, so the confirm dialog appears; in the first
        // round access stays refused, in the second it is granted while the settings screen is
        // open.
        for (boolean grant : new boolean[]{false, true}) {
            setCanWrite(false);
            activity.onContextItemSelected(Host.entry(activity, row, 2));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Drains the main looper so the positive button's work has run before the started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen is opened for this package's own entry.
            assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

            setCanWrite(grant);
            // Both rounds report RESULT_CANCELED, yet the second sets the sound, so the screen
            // goes by the write access it finds, not by the result code.
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            Host.runServices();
            if (!grant) {
                // The request is cleared: a later grant reported to the screen sets nothing.
                setCanWrite(true);
                shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                Host.runServices();
                assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        // Only the granted round's request sets the sound.
        assertSoundIs(2, title);
    }

    @Test
    public void withoutStorageThePermissionIsRequested() throws Exception {
        checkStorage(Host.start(Audio525091.class).get(), 0, "Welcome Song");
        checkStorage(Host.start(Audio550095.class).get(), 1, "Takbiran");
    }

    private void checkStorage(Activity activity, int row, String title) throws Exception {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Denied at the start of each round, so the screen must ask.
            shadowOf(app).denyPermissions(STORAGE);
            activity.onContextItemSelected(Host.entry(activity, row, 3));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request for the alarm entry uses request code 3 and asks for write storage.
            assertEquals(3, request.requestCode);
            assertEquals(STORAGE, request.requestedPermissions[0]);
            // The host's permission dialog answers.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
            Host.runServices();
            // A denial leaves the alarm as it was; the granted round sets it, checked after the
            // loop.
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            }
        }
        assertSoundIs(3, title);
    }

    @Test
    public void liveStreamRemoteFileAndNoTelephony() throws Exception {
        Activity screen = Host.start(Audio550095.class).get();
        // Row 3 of this screen is the live stream; the notification entry refuses with a toast
        // before any service runs.
        screen.onContextItemSelected(Host.entry(screen, 3, 2));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, typeName(2)), ShadowToast.getTextOfLatestToast());
        // A remote file not in the shared cache cannot be copied; once cached, it is set.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        screen.onContextItemSelected(Host.entry(screen, 4, 3));
        Host.runServices();
        assertEquals(app.getString(R.string.unable_to_set_sound, typeName(3)), ShadowToast.getTextOfLatestToast());
        // The failed copy leaves no default alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        String remote = "http://localhost:8765/remote_track.mp3";
        // Maps the URL to a file name, creates the cache folder, then puts a real copy of the
        // track at that path.
        cache.setFileName(remote, "remote_track.mp3");
        new File(cache.getDirectory()).mkdirs();
        Files.copy(new File(Host.FILES, "remote_track.mp3").toPath(), new File(cache.getFilePath(remote)).toPath());
        // The same entry now succeeds from the cached copy.
        screen.onContextItemSelected(Host.entry(screen, 4, 3));
        Host.runServices();
        assertSoundIs(3, "Remote Track");

        // With no phone, the ringtone entry is gone while notification and alarm stay, on a newly
        // started screen and on the one opened before the change.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Activity activity : new Activity[]{Host.start(Audio525091.class).get(), screen}) {
            assertNull(Host.entry(activity, 0, 1));
            assertNotNull(Host.entry(activity, 0, 2));
            assertNotNull(Host.entry(activity, 0, 3));
        }
    }

    private void setCanWrite(boolean canWrite) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED grants write
        // access, MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String typeName(int group) {
        // The same kind names the screens put in their toasts.
        return app.getString(new int[]{0, R.string.ringtone, R.string.notification_sound, R.string.alarm_sound}[group]);
    }

    /** The default sound is a media-store entry of that kind, for the track, in that type's shared folder. */
    private void assertSoundIs(int group, String title) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]);
        assertNotNull(uri);
        // Columns come back in this order: title at 0, the kind's flag at 1, file path at 2.
        Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE, FLAGS[group],
                MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(title, cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        File file = new File(cursor.getString(2));
        cursor.close();
        // The copy must hold data, and its folder must be the one for that kind, for group 3 the
        // one named by Environment.DIRECTORY_ALARMS.
        assertTrue(file.length() > 0);
        assertEquals(new String[]{null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS}[group], file.getParentFile().getName());
    }
}
