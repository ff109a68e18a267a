/*
 * Shows one playlist in a RecyclerView with transport buttons and a seek bar, and drives playback
 * by sending intents to a bound AudioService while an AudioCacheService stays bound for downloads
 * and cache records. The list comes from Audio525091_PlaylistManager: onCreate either asks it to
 * load a saved copy or builds the list straight from resource arrays, and PlaylistManagerReceiver
 * swaps in loaded or expanded lists and reconciles them with the list the service already holds.
 * Local and service lists are compared with isSameAs throughout, and playback broadcasts change
 * the controls only while the service plays this list. Services and receivers are bound and
 * registered in onStart and released in onStop, while shuffle and repeat modes persist in shared
 * preferences. Context-menu actions cover ringtone setting behind a two-step permission flow,
 * sharing, caching and a track-info dialog filled by background fetch tasks.
 */
package com.solbevio.dj.ramadhantiba;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Implements the adapter's click and context-menu listener interfaces itself, so the
 * PlaylistAdapter built in refreshPlaylistView calls back into onItemClick and
 * onCreateItemContextMenu; View.OnClickListener serves the control buttons wired in onCreate.
 */
public class Audio525091 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2
     * shows the filled-in track info, 3 is the progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request. It differs from the codes 1 to 3 used for the runtime storage permission.
     */
    private static final int REQUEST_APP_PERMISSIONS = 50;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the activity and a fixed style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sRetainedFlag = true;

    /**
     * Track-info dialog state. These fields survive recreation through onSaveInstanceState and
     * onCreate, updateTrackInfoViews reads them, and showingTrackInfo decides whether
     * onPrepareDialog fills the dialog at all.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Index passed to PlaybackDefaults.getDefaultName for share text when nothing better describes
     * the track; -1 means not chosen yet, and onCreate fills it once.
     */
    int defaultNameIndex = -1;

    /**
     * Uri of the last track whose info fetch failed, kept across recreation. A stream whose uri
     * equals it is not fetched again in onPrepareDialog.
     */
    volatile String lastFailedUri;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; several
     * paths compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever first finds both the playlist and the
     * service present.
     */
    private int autoPlayTrackPending = -1;
    /**
     * The list this activity shows. PlaylistManagerReceiver may replace it wholesale, and
     * onServiceConnected swaps it for the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * True on a fresh launch that did not come from a notification: track 0 is played once the
     * playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a list the playlist manager must expand; it drives loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean inRetainedState;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; null before the menu is built or when it has no
     * refresh entry, in which case startRefreshAnimation only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private int displayRotation = -1;
    /**
     * Ringtone request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
     * the track index, or -1 for none. They carry the request across the settings screen and the
     * runtime permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tints for the controls. accentColor marks active items and dimColor inactive shuffle and
     * repeat states; applyThemeColors recomputes both.
     */
    private int dimColor = ThemeUtils.DEFAULT_TEXT_COLOR;
    private int accentColor = ThemeUtils.DEFAULT_TEXT_COLOR;
    /**
     * cacheServiceBound takes the bindService result and follows connection events; serviceBound
     * becomes true only once the audio service has actually connected.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound;
    private Toast toast = null;
    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives,
     * so onStart does not bind twice and onStop knows it must unbind.
     */
    private boolean bindRequested;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Service references taken from the binders in the two ServiceConnections; null until
     * connected. audioService is also cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Created and registered with the LocalBroadcastManager in onStart, unregistered and nulled in
     * onStop; a non-null value means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Switches for the context-menu entries; onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Keeps the share item always visible in the toolbar; when false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean shareAsAction = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache records with the playlist and playback; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the blinker applies next to the current-time text; flipped on every blink.
     */
    private boolean blinkVisible = false;
    private AudioCacheApi serviceHandle;
    /**
     * Created while the activity is constructed, so it posts to the main thread; fetch results and
     * dialog changes are moved onto the UI thread through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Resolve title
     */

    private String describeItem(AudioItem item) {
        // Builds share text: the title, then the non-empty album, artist and year in parentheses
        // separated by commas, then a web uri after a space. For title Song, album Live, artist
        // Band and no year it gives Song (Live, Band). With no title the uri alone is used. The
        // result always passes through the listening_to format string, so a null item still yields
        // that string with an empty argument.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // Only web uris are appended; asset and local tracks contribute their title text
                // alone.
                if (item.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // No usable title: fall back to the raw uri, or leave the description empty when
                // that is missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(com.solbevio.dj.ramadhantiba.R.string.listening_to, description);
    }

    /**
     * Ringtones
     */

    private void checkPermissionAndSetRingtone(int type, int trackIndex) {
        // The request is remembered first so it survives the rationale dialog and the asynchronous
        // permission result. The type doubles as the permission request code, which is why
        // onRequestPermissionsResult switches on 1, 2 and 3. When the permission is already
        // granted the ringtone service starts at once and the pending fields are cleared.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the permission is requested only after the user
            // confirms; the negative button and cancelling drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.solbevio.dj.ramadhantiba.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525091.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: ask straight away with the type as request code; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
            return;
        }
        // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm. Any other
        // type starts nothing but still clears the pending request below.
        switch (type) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Playlist stuff
     */

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved JSON copy of this list, passing a
        // maximum age in milliseconds. PlaylistManagerReceiver handles the manager's
        // PLAYLIST_LOADED broadcast by swapping the list in and PLAYLIST_NOT_LOADED by calling
        // expandPlaylist.
        Intent intent = new Intent(
                "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.LOAD",
                null,
                this,
                Audio525091_PlaylistManager.class);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio525091_playlist.json");
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    /**
     * Track info request
     */

    AudioItem pendingInfoItem;
    /**
     * Together with pendingInfoItem, describes a running track-info fetch: the item the progress
     * dialog is for and the task doing the work. onPrepareDialog reads pendingInfoItem to start
     * the fetch, the progress dialog's cancel listener cancels infoTask, and onSaveInstanceState
     * saves pendingInfoItem so the flow can resume after recreation.
     */
    ProgressRunnable infoTask;

    /**
     * Ends the fetch phase and opens the info dialog. It clears the fetch fields, then posts the
     * UI work to mainHandler so it can be called from a fetch callback. Metadata counts as present
     * when info is non-null and is not the very object MetadataInfo.empty() returns; then the
     * now-playing text follows the title after a blank line and the listener and bitrate lines
     * form the shoutcast section. Artist, album and year are blanked, so those sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog for it
                    // builds a fresh dialog and runs onPrepareDialog again.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    if (info != null && info != MetadataInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getNowPlaying().length() > 0 ?
                                item.title + nl + nl + info.getNowPlaying() :
                                item.title;
                        shoutcast = getString(info.online != 0 ? com.solbevio.dj.ramadhantiba.R.string.metadata_status_online : com.solbevio.dj.ramadhantiba.R.string.metadata_status_offline) +
                                nl +
                                getString(com.solbevio.dj.ramadhantiba.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl +
                                getString(com.solbevio.dj.ramadhantiba.R.string.metadata_peak_listeners, info.peakListeners) +
                                nl +
                                getString(com.solbevio.dj.ramadhantiba.R.string.metadata_max_listeners, info.maxListeners) +
                                nl +
                                getString(com.solbevio.dj.ramadhantiba.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /** Ends the loading state: no running fetch, no pending item. */
    void resetTrackInfoLoading() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Readies dialog 2 for a newly shown track: it opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Writes the trackInfo* fields into the views of dialog 2, once it has been built. */
    void updateTrackInfoViews() {
        // Each section (artist, album, year, shoutcast, description) follows one rule: heading,
        // divider and text are shown together when the text is non-empty and set to GONE
        // otherwise, so no empty heading is left behind. Missing views are skipped. Only the title
        // has a fallback string.
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(com.solbevio.dj.ramadhantiba.R.string.track_has_no_title));
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Shoutcast metadata
            View shoutcastHeading = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable so it runs after the new text
                    // has been laid out; scrolling before layout could not reach offsets beyond
                    // the old content height. trackInfoScrollY is 0 for a newly opened dialog and
                    // the saved offset after recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.scrollview);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Shuffle mode
     */

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String hint) {
        // The local list takes the mode and, for SHUFFLE, a new order. The service's list takes
        // the mode too and is shuffled separately only when hasSameShuffle reports an order
        // different from the local list's, or when there is no local list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !serviceList.hasSameShuffle(playlist) : true)) {
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name under PLAYLIST_MODE and read back with valueOf in
        // loadShuffleMode, so a renamed constant would no longer match stored values. commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Only the indicator button passes a hint; menu choices pass null and stay silent.
        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and dims it; SHUFFLE only re-tints with the accent and keeps
        // the current icon. The default label falls through to SEQUENTIAL.
        ImageButton indicatorView = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.solbevio.dj.ramadhantiba.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Repeat mode
     */

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent
        // color, and ALL_TRACKS the plain repeat icon ending with the accent tint; any other value
        // looks like OFF.
        ImageView indicatorView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.solbevio.dj.ramadhantiba.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.solbevio.dj.ramadhantiba.R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.solbevio.dj.ramadhantiba.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, com.solbevio.dj.ramadhantiba.R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.solbevio.dj.ramadhantiba.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String hint) {
        // The service gets the mode through setRepeatMode and the local list through its field;
        // the mode is then stored by enum name under REPEAT_MODE, which loadRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Confirmation dialog for permissions
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves both buttons, so callers switch on the button id; back or a tap
        // outside goes to cancelCallback instead. Both callers reset the pending permission
        // request on the negative and cancel paths.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCallback)
                .setNegativeButton(android.R.string.cancel, okCallback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Play/pause control
     */

    private void updatePlayPauseButtons(boolean playing) {
        // When both buttons exist, one is visible: pause only while playing and the service plays
        // this activity's list, play otherwise. A service playing another list still shows play
        // here. Looked-up buttons are cached in the fields.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given cache file path names an existing file.
     */
    private boolean hasCachedFile(String fileName) {
        // Resolves the name to a path through the cache service; false when the service is not
        // bound or the name is null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastFailedUri. A null uri counts as not different,
     * and with no recorded failure every non-null uri qualifies.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }


    /**
     * Write settings permission
     */

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the request, then asks the user to open the system screen that grants this
        // package permission to modify settings. The result lands in onActivityResult under
        // REQUEST_APP_PERMISSIONS, which re-checks canWriteSettings and then continues with the
        // storage check in checkPermissionAndSetRingtone.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(com.solbevio.dj.ramadhantiba.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solbevio.dj.ramadhantiba"));
                        startActivityForResult(intent, REQUEST_APP_PERMISSIONS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so isIdentical compares the
        // service's list with the new list itself. When they differ, the new list is handed over
        // only if isSameAs still matches, with its current index moved to the track the service is
        // on.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.isIdentical(playlist)) {
                    // A service holding some other list keeps it; nothing is handed over.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri. Example: the service plays a track at index 3 of its list and
                    // the new list holds it at index 5; the new list's current index becomes 5.
                    int serviceListIndex = serviceList.getCurrentIndex();
                    if (serviceListIndex == -1 ||
                            !AudioItem.isSame(serviceList.getItemAt(serviceListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceListIndex = newPlaylist.indexOfItem(currentItem);
                            if (serviceListIndex == -1) {
                                serviceListIndex = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceListIndex)) {
                        newPlaylist.setCurrentIndex(serviceListIndex);
                    }
                }
                // The service's player state is copied into the new list before the hand-over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // When the service has no list yet, the new list is handed over without any index or
            // state adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }


    /**
     * Toast (singleton)
     */

    private void showToast(String hint) {
        // One Toast is created lazily and reused, so a new hint replaces the previous text instead
        // of queuing another toast.
        if (hint != null && hint.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(hint);
                toast.show();
            }
        }
    }

    /**
     * Theme
     */

    private void applyThemeColors(int color) {
        // -1 means no color was supplied: the accent comes from the toolbar theme's style, and
        // without a toolbar theme accentColor keeps its previous value. Any other value becomes
        // the accent directly.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeStyle(this, com.solbevio.dj.ramadhantiba.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyleContext(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }
        // dimColor starts equal to the accent and is softened through ThemeUtils.getDimColor when
        // a toolbar theme exists.
        dimColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeStyle(this, com.solbevio.dj.ramadhantiba.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.getStyleContext(this, toolbarThemeId), accentColor);
        }

        // Transport buttons and time texts take the accent; the shuffle and repeat indicators take
        // the dim color here, and updateShuffleIndicator and updateRepeatIndicator re-tint them
        // per mode afterwards.
        ImageView imageView;
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Current time and total time
     */

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; the blinker toggles the same field, and
        // progressUpdater writes through this method.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Same lazy lookup as for the current time, for the total-duration text.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }


    /**
     * Set ringtone service
     */

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for the ringtone type a device with telephony. Each failure shows a
        // long toast and starts nothing.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.solbevio.dj.ramadhantiba.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItemAt(trackIndex) : null;
            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this, getString(com.solbevio.dj.ramadhantiba.R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the whole AudioItem, the list's folder path and
                    // the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException. The callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.solbevio.dj.ramadhantiba.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.solbevio.dj.ramadhantiba.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.solbevio.dj.ramadhantiba.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    /**
     * Track title
     */

    private void setTrackTitleText(String titleText) {
        // statusText is updated first, even when the view cannot be found, so saved state and the
        // no_track comparisons elsewhere see the latest text.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.solbevio.dj.ramadhantiba.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }


    /**
     * Playlist expansion
     */

    private void expandPlaylist() {
        // Asks the playlist manager to build the list from the four resource arrays and save it
        // afterwards. The expander carries only the key, modes and owner name, and it is set as
        // the manager's current playlist before the service is started. PlaylistManagerReceiver's
        // PLAYLIST_EXPANDED branch takes the result and stops the refresh animation started here.
        Intent intent = new Intent(
                "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio525091_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525091/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio525091_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID", com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_files);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID", com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_titles);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_descriptions);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_types);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio525091_playlist.json");
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Refresh list view
     */

    private void refreshPlaylistView() {
        // The adapter is created once with the current list and row layout; later calls only hand
        // it the new list. The scroll position stored by saveListPosition is restored on every
        // call.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    com.solbevio.dj.ramadhantiba.R.layout.audio_list_row_audio525091));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over plain auto-play. It is started
            // only while the service is stopped, or is paused on a different list, so a track
            // the service is already paused on is not restarted. The request is dropped either
            // way.
            if (autoPlayTrackPending >= 0) {
                boolean serviceHasSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSameList)) {
                    playTrackAt(autoPlayTrackPending);
                }
                autoPlayTrackPending = -1;
            } else if (autoPlayPending) {
                boolean serviceHasSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Plain auto-play is cleared whether or not playback started. While playlist or
            // service is still null, both requests stay set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Preference keys for the persisted shuffle and repeat modes, kept in the named file returned
     * by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Named preferences, unlike the getPreferences file used for the list position, which belongs
     * to this activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solbevio.dj.ramadhantiba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the list
     * and service fallbacks are reached only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored preference (SEQUENTIAL when nothing is stored),
     * then the local list, then the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int posn = prefs.getInt(SaveInstanceKeys.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(posn);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. NO_POSITION, when no row is fully visible (for
     * example an empty list), is stored as 0. When a list exists, its player state name and
     * current index are written alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posn == RecyclerView.NO_POSITION) {
                posn = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(SaveInstanceKeys.LIST_INDEX, posn);
                    if (playlist != null) {
                        prefsEditor.putString(SaveInstanceKeys.PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(SaveInstanceKeys.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The guard used throughout: true only when the service is connected and holds a list that
     * isSameAs this activity's list. It says nothing about whether audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Permissions
     */

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 the write-settings permission is granted at install, so only API 23
        // and later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, hides the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount reports a different state and
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Service connections
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef; the later steps still check
            // audioService for null before use.
            audioService = (AudioService) ((CacheServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the lists are reconciled below, so they reflect the
            // service's list as it stood at connection time.
            updateSeekBarAndControls();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                // Reconciles the two lists. A service with no list, or an empty one, is given this
                // list without playing it. A service holding the same list is kept, and this
                // activity adopts the service's instance so both work on one object. A service
                // holding a different non-empty list is left untouched.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setPlayOnLoad(false);

                    // recyclerView is set in onCreate, before onStart binds, so it is present
                    // whenever this connection fires.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Pending auto-play is consumed here. Unlike refreshPlaylistView, this path does
                // not check whether the service is stopped or paused. Both flags are cleared so
                // the request runs once. They stay set while playlist is still null, so
                // refreshPlaylistView can serve them later.
                if (autoPlayTrackPending >= 0) {
                    playTrackAt(autoPlayTrackPending);
                    autoPlayTrackPending = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the connection is set up.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // bindRequested stays set so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Moves the local selection, then, when the adapter has an item at that index and the service
     * is connected, hands the list to the service and sends its play action with the index.
     * Without a service nothing plays, although the local index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio525091.this, audioService.getClass());
            playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing the cached title view makes updateSeekBarAndControls treat the title as
            // stale and rewrite it from the service's now-playing text.
            trackTitleView = null;

            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the controls once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Connection for the cache service. On connect, switchToFile with the shared cache file name
     * runs before mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((CacheServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio525091_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The bound flag is cleared so the next onStart binds again; cacheService keeps its
            // last reference.
            cacheServiceBound = false;
            serviceHandle = null;
        }
    };


    /**
     * Blinker
     */

    private BlinkRunner blinker = new BlinkRunner(new Runnable() {

        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible; the blinker is
            // started while the player is paused, so the stopped time flashes.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Acts only when both the blinker and the view exist: it stops the blinker and forces the text
     * visible so a stop mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Progress updater
     */

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once a second and reposts itself only while the service
            // reports playing, so the loop ends by itself on pause or stop. A position of -1 means
            // none and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Broadcast receivers
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the playlist manager service. PLAYLIST_SAVED is registered but
            // needs no action and falls through every branch.
            String action = intent.getAction();
            if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as playing this list
                // when it is connected and either has no list or holds one that isSameAs the old
                // local list. Only then is it handed the new list below.
                boolean servicePlaysThisList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaysThisList = false;
                }
                // Modes are read from preferences before the swap, so a freshly loaded list takes
                // the user's stored shuffle and repeat choices rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once through savePlaylist, which also sets
                    // it as the manager's current playlist.
                    savePlaylist();
                    if (servicePlaysThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without saving here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean servicePlaysThisList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaysThisList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaysThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The refresh animation stops even when no expanded list was available.
                stopRefreshAnimation();
            } else if (!"com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here. The status extra holds a PlaylistStatus
                // name, and valueOf throws on an unknown one. Only ERROR_EXPANDING has an effect:
                // it stops the refresh animation that expandPlaylist started.
                String status = intent.getStringExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Save and restore instance state
     */

    private static class SaveInstanceKeys {

        /**
         * Keys for state kept across recreation. LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go to
         * the activity's own preferences; the others go to the instance-state Bundle.
         */
        static final String LIST_INDEX = "listIndex";
        static final String CURRENT_TRACK = "currentTrack";
        static final String PLAYER_STATE = "playerState";
        static final String LAST_FAILED_URI = "LastBad7Html";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        /**
         * Holds pendingInfoItem as a Parcelable while a fetch is pending; finding it in onCreate
         * marks the info flow as still active.
         */
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        /**
         * startProgressWhenReady is saved under this key. It means a refresh animation was requested
         * before the menu item existed.
         */
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String STATUS_TEXT = "StatusText";

    }

    /**
     * Broadcast receiver
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so
            // playback of another list never drives these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.solbevio.dj.ramadhantiba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.STATE");
                // The STATE extra carries a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: title from the service, pause button shown, steady
                    // time text and position reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The full refresh sets the seek bar's maximum from the now-known duration and
                    // restarts the progress loop.
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The play button returns and the time text starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop clears the field.
                        // Position resets, and the title is cleared unless it already reads
                        // no_track or was never set.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.solbevio.dj.ramadhantiba.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null ||
                            statusText.equals(getString(com.solbevio.dj.ramadhantiba.R.string.no_track))) {
                            // Do nothing
                        } else {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solbevio.dj.ramadhantiba.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek-position extra, 0 when absent, moves the bar and the time text; the
                // broadcast is ignored while the seek bar field is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solbevio.dj.ramadhantiba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.solbevio.dj.ramadhantiba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // blanks the title instead, unless the title already reads no_track or was never
                // set, matching the Stopped branch above.
                String nowPlayingText = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.solbevio.dj.ramadhantiba.R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText == null ||
                        statusText.equals(getString(com.solbevio.dj.ramadhantiba.R.string.no_track))) {
                        // Do nothing
                    } else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.solbevio.dj.ramadhantiba.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }


    /**
     * Broadcast receiver
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Broadcast receiver
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solbevio.dj.ramadhantiba.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * AndromoActivity methods
     */

    @Override
    protected void setContentView() {
        setContentView(com.solbevio.dj.ramadhantiba.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int secondaryColor) {
        // vibrantColor -1 means no swatch color, so the control strip keeps its background.
        // secondaryColor passes straight to applyThemeColors, where -1 likewise means the theme
        // accent.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(com.solbevio.dj.ramadhantiba.R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.solbevio.dj.ramadhantiba.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.solbevio.dj.ramadhantiba.R.string.Audio525091_activity_title);
    }

    /**
     * Activity methods
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; other ids go to the superclass. Dialog 3 is an
        // indeterminate progress dialog whose cancel stops the running fetch; dialog 2 inflates
        // the info layout into trackInfoView, which updateTrackInfoViews and onSaveInstanceState
        // read.
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(com.solbevio.dj.ramadhantiba.R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The running task is cancelled and the fetch state cleared; removing the
                        // dialog lets a later request rebuild it and start a new fetch in
                        // onPrepareDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies its own container
                // for the view.
                trackInfoView = inflater.inflate(com.solbevio.dj.ramadhantiba.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Both closing paths clear showingTrackInfo, so a recreation
                                   // does not reopen the dialog and onPrepareDialog stops
                                   // refilling it.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts
        // the fetch for pendingInfoItem each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Three fetch routes: streams use MetadataFetchTask on the uri, assets use
                // TrackInfoFetchTask on an opened asset descriptor, and other non-stream items use
                // NowPlayingFetchTask on the uri. A finished fetch removes dialog 3 before showing
                // the info or a toast.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    final String itemUri = item.uri;
                    if (item.source.isStream()) {
                        // A stream whose uri equals lastFailedUri is not fetched again; the info
                        // dialog opens with empty metadata instead.
                        if (isDifferentFromLastBad(itemUri)) {
                            pendingInfoItem = item;
                            // Runs when the task finishes and posts the UI work to mainHandler.
                            // Any result that is not a MetadataInfo counts as failure: the uri is
                            // recorded in lastFailedUri so the next request for that stream skips
                            // the network.
                            ProgressRunnable.Callback resultListener = new ProgressRunnable.Callback() {
                                @Override
                                public void showProgressRunnerResults(final Object result) {
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                if (result instanceof MetadataInfo) {
                                                    showTrackInfo(item, (MetadataInfo) result);
                                                } else {
                                                    final String errMsg = getString(com.solbevio.dj.ramadhantiba.R.string.metadata_fetch_error, itemUri);
                                                    lastFailedUri = itemUri;
                                                    Toast.makeText(Audio525091.this, errMsg, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultListener);
                            infoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{itemUri});
                        } else {
                            // Known-failed stream: the dialog opens straight away with no
                            // shoutcast section.
                            showTrackInfo(item, MetadataInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        // For non-stream items, a MetadataInfo opens the dialog, another non-null
                        // result is shown as an exception message without recording a failure, and
                        // a null result records the uri as failed.
                        ProgressRunnable.Callback resultListener = new ProgressRunnable.Callback() {
                            @Override
                            public void showProgressRunnerResults(final Object result) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            if (result != null) {
                                                if (result instanceof MetadataInfo) {
                                                    showTrackInfo(item, (MetadataInfo) result);
                                                } else {
                                                    Exception e = (Exception) result;
                                                    Toast.makeText(Audio525091.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                final String errMsg = getString(com.solbevio.dj.ramadhantiba.R.string.metadata_fetch_error, itemUri);
                                                lastFailedUri = itemUri;
                                                Toast.makeText(Audio525091.this, errMsg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Opening the asset can fail before the task runs; the catch path then
                        // clears the fetch state, records the uri and shows a message naming the
                        // track title, as a failed fetch would.
                        if (item.isAsset()) {
                            TrackInfoFetchTask trackInfoTask = new TrackInfoFetchTask(resultListener);
                            infoTask = trackInfoTask;
                            try {
                                String assetFileName = itemUri;
                                String folder = playlist != null ? playlist.folderPath : null;
                                // The asset path is folderPath + "/" + uri, or the uri alone when
                                // folderPath is null or empty or no list is there yet (a restore
                                // while it loads). For folder "audio" and uri "a.mp3" it opens
                                // "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            lastFailedUri = item.uri;
                                            String errMsg = getString(com.solbevio.dj.ramadhantiba.R.string.metadata_file_info_error, item.title);
                                            Toast.makeText(Audio525091.this, errMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            NowPlayingFetchTask trackInfoTask = new NowPlayingFetchTask(resultListener);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{itemUri});
                        }
                    }
                } else {
                    // Nothing pending when the dialog was shown: the progress dialog is removed on
                    // a later turn of the main loop.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes an always-visible toolbar action with its own icon when shareAsAction is
        // set, and is removed from the menu otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.solbevio.dj.ramadhantiba.R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(com.solbevio.dj.ramadhantiba.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.solbevio.dj.ramadhantiba.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.solbevio.dj.ramadhantiba.R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A refresh requested before
        // the menu existed (startProgressWhenReady) starts animating now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.solbevio.dj.ramadhantiba.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.solbevio.dj.ramadhantiba.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked; unrecognised modes fall back to the off entries.
        MenuItem shuffleItem = menu.findItem(com.solbevio.dj.ramadhantiba.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkable;
                switch (getShuffleMode()) {
                    default:
                    case SEQUENTIAL:
                        checkable = shuffleMenu.findItem(com.solbevio.dj.ramadhantiba.R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        checkable = shuffleMenu.findItem(com.solbevio.dj.ramadhantiba.R.id.shuffle_mode_on);
                        break;
                }
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.solbevio.dj.ramadhantiba.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkable;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        checkable = repeatMenu.findItem(com.solbevio.dj.ramadhantiba.R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkable = repeatMenu.findItem(com.solbevio.dj.ramadhantiba.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkable = repeatMenu.findItem(com.solbevio.dj.ramadhantiba.R.id.repeat_mode_all);
                        break;
                }
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices need a list and otherwise fall through to the superclass. Shuffle choices
        // apply even without a list and then also fall through, so the superclass's result is
        // returned for them.
        switch (item.getItemId()) {
            case com.solbevio.dj.ramadhantiba.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case com.solbevio.dj.ramadhantiba.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case com.solbevio.dj.ramadhantiba.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case com.solbevio.dj.ramadhantiba.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.solbevio.dj.ramadhantiba.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.solbevio.dj.ramadhantiba.R.id.goto_current_track: {
                Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case com.solbevio.dj.ramadhantiba.R.id.refresh: {
                // The scroll position is saved first so the rebuilt list reopens at the same row,
                // then the list is expanded again from its resource arrays.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case com.solbevio.dj.ramadhantiba.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case com.solbevio.dj.ramadhantiba.R.id.share: {
                // Share text prefers the service: listening_to with its now-playing text unless
                // that is empty or equals no_track, followed by the current item's web uri after a
                // space. Without a service track it describes the list's current item through
                // describeItem.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String internalText = audioService.getNowPlayingText();
                    if (internalText != null && internalText.length() > 0 &&
                        !internalText.equals(getString(com.solbevio.dj.ramadhantiba.R.string.no_track))) {
                        nowPlayingText = getString(com.solbevio.dj.ramadhantiba.R.string.listening_to, internalText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = describeItem(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to the default name for defaultNameIndex.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.solbevio.dj.ramadhantiba.R.string.listening_to,
                            PlaybackDefaults.getDefaultName(this, defaultNameIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context entries carry the action in the group id and the track index in the item id; an
        // item id of -1 goes straight to the superclass. This activity's own context menu adds
        // groups 1, 2, 3, 4 and 6.
        int groupId = item.getGroupId();
        int index = item.getItemId();
        Intent intent = null;
        switch (index) {
            case -1: {
                return super.onContextItemSelected(item);
            }
        }
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
            // write-settings access the settings screen comes first; either way the flow reaches
            // checkPermissionAndSetRingtone with the same type and index.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Shares one row as plain text: describeItem's text, or the default name when it
                // is empty. A missing list or item shows a toast instead.
                if (showShareMenu) {
                    int errMsgId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItemAt(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(com.solbevio.dj.ramadhantiba.R.string.listening_to,
                                        PlaybackDefaults.getDefaultName(this, defaultNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errMsgId = com.solbevio.dj.ramadhantiba.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errMsgId = com.solbevio.dj.ramadhantiba.R.string.error_no_playlist;
                        Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info: the item is stored, then showDialog(3) shows the progress dialog,
                // whose onPrepareDialog starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItemAt(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download then play, only for remote items that are not streams. A play
                // PendingIntent for the audio service and a PendingIntent that reloads the saved
                // playlist travel with the download request. Without a bound cache service the
                // same request goes out as a DOWNLOAD intent with autoplay on.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItemAt(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching each other or earlier ones, since equal intents with the same
                        // request code resolve to the same PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist queue = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.solbevio.dj.ramadhantiba.audio.action.PLAY", null, Audio525091.this, AudioService.class);
                        playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_MANAGER_PREFIX", Audio525091_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio525091_PlaylistManager.createLoadIntent(this, "Audio525091_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", true);
                                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Plain download of a remote, non-stream item, through the bound service or a
                // DOWNLOAD intent with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItemAt(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItemAt(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups start the row's track.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause (16), stop (17) and restart (18) act on the service only when it plays
                    // this list and the index is its current one.
                    boolean isPlayingPlaylist =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isPlayingPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isPlayingPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Restart: when the row is the service's current track of this list, playback
                // seeks to 0. With the cache service bound, the file's stored progress resets to 0
                // in either case, and rows are redrawn whenever something changed.
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean updateAdapter = false;

                    if (isPlayingPlaylist) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getFileNameAt(index), 0);
                        }
                        updateAdapter = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getFileNameAt(index), 0);
                            updateAdapter = true;
                        }
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // Deletes the cached file, through the bound service or, when it is not bound, a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItemAt(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
        // Builds the long-press menu for row pos: each group id selects an action, and the item id
        // carries pos back to onContextItemSelected. Track info is offered only when the item
        // exists; the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItemAt(pos);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, pos, 0, com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, pos, 0, com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, pos, 0, com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, pos, 0, com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, pos, 0, com.solbevio.dj.ramadhantiba.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: when access was granted and a request is pending,
        // the flow moves on to the storage permission step; otherwise the pending request is
        // dropped. Every request code also reaches the superclass.
        if (requestCode == REQUEST_APP_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes in
        // checkPermissionAndSetRingtone. A grant starts the service for the pending track; a
        // denial or an empty result does nothing. The pending request is cleared afterwards for
        // every code, including those handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // the flag.
        inRetainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingInfoItem is saved only while a fetch is in progress; onCreate treats its presence
        // as an open info flow.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(SaveInstanceKeys.GETTING_TRACK_INFO, pendingInfoItem);
        }
        savedInstanceState.putString(SaveInstanceKeys.LAST_FAILED_URI, lastFailedUri);
        savedInstanceState.putBoolean(SaveInstanceKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog view only while the dialog is open;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(com.solbevio.dj.ramadhantiba.R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt(SaveInstanceKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SaveInstanceKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Refresh-menu and expandability flags are saved so a recreated activity rebuilds the same
        // menu without recomputing them while a load is still running.
        savedInstanceState.putBoolean(SaveInstanceKeys.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SaveInstanceKeys.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SaveInstanceKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SaveInstanceKeys.STATUS_TEXT, statusText);
    }

    private static String getEventName() {
        // Lower-cases the activity type and appends a suffix; the value is the same on every call.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers use local broadcasts; the manager is obtained here, before onStart
        // registers them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.solbevio.dj.ramadhantiba.R.string.Audio525091_activity_title);

        // The stub is inflated with NO_ID as its inflated id, so the inflated layout keeps the id
        // from its own layout file; the stub is hidden if inflation yields nothing.
        ViewStub controlsViewStub = (ViewStub) findViewById(com.solbevio.dj.ramadhantiba.R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(com.solbevio.dj.ramadhantiba.R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflated = controlsViewStub.inflate();
            if (inflated == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next and both indicators all route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.solbevio.dj.ramadhantiba.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView its size does not depend on the adapter's contents;
        // the layout manager field is also used to save and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(com.solbevio.dj.ramadhantiba.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameIndex == -1) {
            defaultNameIndex = PlaybackDefaults.getDefaultIndex(this);
        }

        boolean showingInfo = false;

        // Restores dialog and status state. A saved pendingInfoItem marks the info flow as active
        // even when the info dialog itself was not open.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SaveInstanceKeys.SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastFailedUri = savedInstanceState.getString(SaveInstanceKeys.LAST_FAILED_URI);

            pendingInfoItem = savedInstanceState.getParcelable(SaveInstanceKeys.GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SaveInstanceKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SaveInstanceKeys.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SaveInstanceKeys.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SaveInstanceKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SaveInstanceKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SaveInstanceKeys.PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Read on a fresh start only, so a recreation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackPending = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play applies only to a fresh launch that did not come from a notification.
        // Example: launched with AutoPlayTrack 2, track 2 plays once list and service are ready;
        // launched without the extra, track 0 plays.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is loaded from its saved
        // copy, with a maximum age of 0 instead of one day while an info flow is being restored. A
        // non-expandable list is built directly from the resource arrays and shown at once.
        if (!Audio525091_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_types,
                    com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds = showingTrackInfo || showingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525091/playlist_2";
                expander = expander.configure(
                        this,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_files,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_titles,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_descriptions,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, as after a rotation, so no new request is made. Flags are
            // recomputed only on a fresh start, since otherwise they came from saved state, and a
            // running expansion restarts the refresh animation, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_types,
                        com.solbevio.dj.ramadhantiba.R.array.Audio525091_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525091_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.solbevio.dj.ramadhantiba.R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the theme's accent; a toolbar swatch can replace it later
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the fetch and service references before the
        // superclass tears the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(com.solbevio.dj.ramadhantiba.R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so returning from another screen or a
        // recreation reopens at the same row.
        super.onPause();
        saveListPosition();
        inRetainedState = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action unless a bind is already requested or
        // connected. The cache service's bound flag takes the bindService return value directly.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solbevio.dj.ramadhantiba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a second onStart without an onStop never
        // registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.broadcast.STATE_CHANGED");
            filter.addAction("com.solbevio.dj.ramadhantiba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solbevio.dj.ramadhantiba.broadcast.POSITION_CHANGED");
            filter.addAction("com.solbevio.dj.ramadhantiba.broadcast.TRACK_CHANGED");
            filter.addAction("com.solbevio.dj.ramadhantiba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solbevio.dj.ramadhantiba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed now from whatever service reference remains; onServiceConnected
        // refreshes them again once the bind completes.
        updateSeekBarAndControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are checked on return. If the manager reports the list as expanded
        // it is expanded again; if saved, it is reloaded from the saved copy with a one-day limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio525091_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio525091_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets bindRequested, so the next onStart binds again. A bind that is
        // still pending or was disconnected is released too.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped and looked up again on next use, and the refresh
        // animation is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this list to the service and plays its current index, or index 0
                // without a list. Pause and stop send the matching service action when the service
                // is connected.
                case com.solbevio.dj.ramadhantiba.R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio525091.getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case com.solbevio.dj.ramadhantiba.R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case com.solbevio.dj.ramadhantiba.R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Previous and next: the service moves when it plays this list; otherwise only the
                // local selection moves and the rows are redrawn, with nothing played.
                case com.solbevio.dj.ramadhantiba.R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case com.solbevio.dj.ramadhantiba.R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.solbevio.dj.ramadhantiba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                case com.solbevio.dj.ramadhantiba.R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.solbevio.dj.ramadhantiba.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.solbevio.dj.ramadhantiba.R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                case com.solbevio.dj.ramadhantiba.R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.solbevio.dj.ramadhantiba.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.solbevio.dj.ramadhantiba.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.solbevio.dj.ramadhantiba.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }


    /**
     * Animations
     */

    private void startRefreshAnimation() {
        // Without a refresh menu item, the request is only recorded in startProgressWhenReady.
        // onCreateOptionsMenu starts the animation once the item exists, and this path then resets
        // the flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action when the menu item exists, and always clears the deferred flag
     * so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Initialize UI components
     */

    private void updateSeekBarAndControls() {
        // Re-finds the seek bar every call because onStop clears the field. When the service plays
        // this list the bar is enabled and synced with position and duration; otherwise everything
        // resets to 0:00 and the no_track title.
        seekBar = (SeekBar) findViewById(com.solbevio.dj.ramadhantiba.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded the bar's maximum is the service's duration, so progress and
                // seekTo use the same scale as getPosition. The title is rewritten from the
                // service when the cached title view was dropped or the title still reads no_track
                // or was never set.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(com.solbevio.dj.ramadhantiba.R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // The progress loop starts only while playing; progressUpdater then reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this list; the time
                // text follows the thumb for any user drag while the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeText;
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.solbevio.dj.ramadhantiba.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Playlist saving
     */

    private void savePlaylist() {
        // Sets the current list as the manager's current playlist, then asks the manager to write
        // it to the JSON file; the PLAYLIST_SAVED broadcast needs no handling here.
        Intent intent = new Intent(
                "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.SAVE",
                null,
                this,
                Audio525091_PlaylistManager.class);
        intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio525091_playlist.json");
        Audio525091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * CacheSyncTask
     */

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; every step reads the list and the services through it.
         */
        Audio525091 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the list and brings each cache record in line with the files and playback,
            // returning whether anything changed. Cancellation is checked before each track.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // allowCaching follows Wi-Fi: without it, pinned records are unpinned and
                // downloaded ones reset.
                boolean allowCaching = NetworkUtils.isWifiConnected();
                boolean autoCache = NetworkUtils.isAutoCacheEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getSize();
                    for (int trackNum = 0; trackNum < count && !isCancelled(); ++trackNum) {
                        AudioItem item = activity.playlist.getItemAt(trackNum);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Rules per record: a pinned record is unpinned when Wi-Fi is off or
                            // its file is gone; an unpinned DOWNLOADED record is pinned when Wi-Fi
                            // is on and its file exists, and reset to NONE otherwise. Example:
                            // Wi-Fi off and a pinned record give an unpin and modified true.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!allowCaching || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // With auto-cache on, QUEUED remote non-stream items start
                                // downloading. A record marked PLAYING or STREAMING that is not
                                // the service's current item of this list becomes STOPPED.
                                if (autoCache && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.source.isStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // alone.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheItemState cacheItemState;
                                if (activity.audioService.isPlaying()) {
                                    cacheItemState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheItemState.STREAMING :
                                            CacheItem.CacheItemState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheItemState = CacheItem.CacheItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, cacheItemState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED rules run, and the continue
                    // statements skip the modified flag when nothing changed.
                    int count = activity.playlist.getSize();
                    for (int trackNum = 0; trackNum < count && !isCancelled(); ++trackNum) {
                        AudioItem item = activity.playlist.getItemAt(trackNum);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!allowCaching || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn on the main thread only when the pass changed a record and was not
            // cancelled.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }


    }


}
