package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An IntentService, started without an action, that sets one track as the default ringtone,
 * notification sound or alarm sound. The file (a bundled asset under AUDIO_FOLDER, or a remote
 * file already in the shared audio cache) is copied into the shared storage folder for that
 * sound type, registered with the media store as that kind of sound and made the default with
 * RingtoneManager.setActualDefaultRingtoneUri. The outcome goes out as the local broadcast
 * RINGTONE_SET or ERROR and to the user as a toast (the screens show nothing themselves).
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.solbevio.dj.ramadhantiba.SetRingtoneService.ERROR";

    /**
     * Name under which the activities keep the shared audio cache (AudioCacheService.switchToFile).
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(getTypeNameId(type));

        Uri soundUri = null;
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                InputStream in = openSource(item, folder);
                if (in != null) {
                    soundUri = copyAndRegister(in, item, type);
                    if (soundUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    }
                }
            } catch (IOException | RuntimeException e) {
                soundUri = null;
            }
        }

        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        final String message;
        if (soundUri != null) {
            message = getString(R.string.sound_set, item.title, typeName);
        } else {
            message = getString(R.string.unable_to_set_sound, typeName);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the item's file: a bundled asset under the folder, or a remote file already in the
     * shared audio cache. Returns null when the file can't be had.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Same folder rule as the activities: folder + "/" + uri, or the uri alone.
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
            String cachedPath = cache != null ? cache.getFilePath(item.uri) : "";
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                return new FileInputStream(cachedPath);
            }
        }
        return null;
    }

    /**
     * Copies the file into the shared storage folder of the sound type and registers it with the
     * media store as that kind of sound. From Android 10 on, the media store places the file
     * itself (RELATIVE_PATH) and the bytes go through its uri; before, the file is written to
     * the public folder and registered by its path, replacing an earlier row for the same path.
     */
    private Uri copyAndRegister(InputStream in, AudioItem item, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundFolder(type) + "/");
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri != null) {
                copy(in, resolver.openOutputStream(soundUri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(getSoundFolder(type));
            dir.mkdirs();
            File file = new File(dir, fileName);
            copy(in, new FileOutputStream(file));
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            soundUri = resolver.insert(contentUri, values);
        }
        return soundUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String getSoundFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getTypeNameId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
