/*
 * Shows one audio playlist as a scrolling list with a transport bar, playing through a bound
 * AudioService and downloading through a bound AudioCacheService. The playlist is either built
 * here from resource arrays or, when expandable, obtained from Audio550095_PlaylistManager through
 * LOAD, EXPAND and SAVE intents. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, which is then handed to the service.
 * AudioServiceReceiver keeps seek bar, times, title and buttons in step with the player while it
 * plays this playlist. onStart binds and registers everything and onStop undoes it, while the
 * context menu adds per-track ringtone, share, cache and track-info actions.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio550095 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	/**
	 * -1 marks "not chosen yet"; onCreate replaces it with PlaybackDefaults.getDefaultIndex, and
	 * the index picks the fallback name used in share text when nothing better describes the
	 * track.
	 */
	int defaultNameIndex = -1;
	private static boolean firstLaunch = true;

	private int toolbarColor;
	/**
	 * These two hold a sound-setting request while a permission dialog or screen is open: the code
	 * is 1 for ringtone, 2 for notification sound, 3 for alarm, and the index is the track. Both
	 * return to -1 on every grant, denial or cancel, and onActivityResult resumes only when both
	 * are set.
	 */
	private int pendingRequestCode = -1;	// permission request
	private int pendingTrackIndex = -1;		// permission request
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a fast run of shuffle or repeat taps replaces the text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * accentColor paints the main controls and active indicators, tintColor the idle shuffle and
	 * repeat icons; applyThemeColors sets both.
	 */
	private int accentColor = ThemeUtils.DEFAULT_TEXT_COLOR;
	private int tintColor = ThemeUtils.DEFAULT_TEXT_COLOR;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;

	/**
	 * bindRequested turns true as soon as bindService is called, serviceBound only once
	 * onServiceConnected runs; onStop unbinds on bindRequested, so a bind still in flight is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Both stay null until their ServiceConnection fires, so every use is guarded; with
	 * audioCacheService null the cache menu actions fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped by each blinker tick; the next tick shows the time view when it is true.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so its posts run on the UI thread;
	 * showTrackInfo relies on this to touch dialogs from a fetch callback.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;

	/**
	 * trackInfoView is the content of dialog 2, and the trackInfo strings are what it shows,
	 * written by showTrackInfo, drawn by updateTrackInfoViews and saved in the instance state.
	 * pendingItem is the item whose info dialog 3 is fetching, trackInfoTask that fetch, and
	 * lastFailedUri the last stream uri whose fetch returned null, which isNewUri then refuses to
	 * fetch again.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingItem;
	ProgressRunnable trackInfoTask;
	volatile String lastFailedUri;

	/**
	 * playlistExpandable means the playlist is managed by Audio550095_PlaylistManager rather than
	 * built in place; autoPlayPending asks for track 0 to start once the service and playlist are
	 * both ready.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady holds a refresh-spinner request made before the menu existed;
	 * needRefresh decides whether the refresh item stays in the options menu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	private Playlist playlist;
	private ServiceHandle serviceHandle;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	// toggles the visibility of the current time
	private BlinkRunner blinker = new BlinkRunner(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so ticks before that are
			// ignored. Starting from blinkVisible false, ticks alternate hidden, shown, hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onItemClick(int index) {
		// A negative index means no row, so nothing plays.
		if (index < 0) return;
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text as title followed by album, artist and year in parentheses, leaving
	 * out empty parts, then appends the uri for web items. Example: title Song, album empty,
	 * artist Band, year 1999 gives Song (Band, 1999). An item without a title is described by its
	 * uri alone, a null item by the empty string, and the result always passes through the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String albumTitle = item.album;
				String artistTitle = item.artist;
				String year = item.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = itemTitle + " (";
					if (hasAlbum) {
						details += albumTitle;
						if (hasArtist) details += ", " + artistTitle;
						if (hasYear) details += ", " + year;
					} else if (hasArtist) {
						details += artistTitle;
						if (hasYear) details += ", " + year;
					} else {
						details += year;
					}
					itemTitle = details + ")";
				}
				if (item.hasWebUri()) {
					// itemTitle is non-empty here, so a single space always separates it from the
					// uri.
					description = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					description = itemTitle;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request, then checks storage write permission. Without it, either a rationale
	 * dialog asks first or the system request runs at once, and onRequestPermissionsResult
	 * finishes the job with the same code. With it, codes 1, 2 and 3 map to the ringtone,
	 * notification and alarm types, any other code does nothing, and the pending pair is cleared
	 * either way.
	 */
	private void setAsSoundWithPermission(int rc, int index) {
		pendingRequestCode = rc;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field instead of rc because the click arrives
										// later; onRequestPermissionsResult then reads
										// pendingTrackIndex for the track.
										ActivityCompat.requestPermissions(
												Audio550095.this,
												new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
											);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Negative falls through to default, so the cancel button and
									// any other button both drop the request.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						rc);
			}
		} else {
			switch (rc) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
	 * for the ringtone type a phone radio. The first failure shows a toast and stops. On success
	 * the item, the playlist folder and the type go to SetRingtoneService, whose RINGTONE_SET or
	 * ERROR broadcast reaches SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) item = playlist.getItemAt(index);
			} else {
				Toast.makeText(Audio550095.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item == null) {
				Toast.makeText(Audio550095.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.source.isStream()) {
				Toast.makeText(Audio550095.this,
						getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Only the ringtone type needs telephony; notification and alarm sounds pass on
			// devices without a phone radio.
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(Audio550095.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Audio550095.this, SetRingtoneService.class);
			intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
			intent.putExtra("com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(Audio550095.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When both buttons exist exactly one is visible: pause only if show is true and the service
	 * plays this playlist, play otherwise. Each button is looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean shouldShowPause = show && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new, so it is never fetched.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastFailedUri);
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise asks the cache service
	 * for the file's path and checks it on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Stores the request and asks the user before opening the system screen for modifying settings
	 * with request code 50; onActivityResult picks the flow up again. Declining or cancelling
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int rc, int index) {
		pendingRequestCode = rc;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface listener, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solbevio.dj.ramadhantiba"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and canWriteSettings is asked again, since the grant itself
		// is what matters. Granted leads back into setAsSoundWithPermission, which then checks
		// storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so it counts as given.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550095_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id carries the action and the item id carries the track index, so
		// onContextItemSelected can recover both. Groups used here: 6 track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. Track info needs a non-null item, ringtone a phone
		// radio, and an invalid index or missing playlist leaves the menu empty.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItemAt(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);	// first line of context menu
					menu.add(6, index, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (allowRingtone) {
					if (hasTelephony()) {
						menu.add(1, index, Menu.NONE,
								R.string.audio_context_menu_ringtone);	// IS_RINGTONE
					}
				}
				if (allowNotificationSound) {
					menu.add(2, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);	// IS_NOTIFICATION
				}
				if (allowAlarmSound) {
					menu.add(3, index, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);	// IS_ALARM
				}
				if (allowShare) {
					menu.add(4, index, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 marks an item not built with a track index, so the base activity handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		// Groups 1 to 3 first make sure settings may be written, then pass to the storage check; 4
		// shares, 6 opens track info, 11 to 13 and 19 act on the download cache, 14 and 15 play,
		// 16 and 17 pause and stop, and 18 rewinds.
		switch (item.getGroupId()) {
			case 1:
				if (allowRingtone) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, index);	// IS_RINGTONE
					} else {
						setAsSoundWithPermission(1, index);	// IS_RINGTONE
					}
				}
				break;
			case 2:
				if (allowNotificationSound) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, index);	// IS_NOTIFICATION
					} else {
						setAsSoundWithPermission(2, index);	// IS_NOTIFICATION
					}
				}
				break;
			case 3:
				if (allowAlarmSound) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, index);	// IS_ALARM
					} else {
						setAsSoundWithPermission(3, index);	// IS_ALARM
					}
				}
				break;
			case 4:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem pi = playlist.getItemAt(index);	// the selected item
						if (pi != null) {
							String shareText = describeItem(pi);
							// Falls back to the default name if the description comes out empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										PlaybackDefaults.getDefaultName(this, defaultNameIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItemAt(index);	// the selected item
					if (infoItem != null) {
						// pendingItem is what onPrepareDialog for id 3 reads to pick and start a
						// fetch.
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItemAt(index);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isStream()) {
						// Two request codes from IdGenerator keep the two PendingIntents distinct,
						// so the system does not hand back an earlier PendingIntent with other
						// extras. The play intent names the track, playlist and manager prefix,
						// and carries a second PendingIntent wrapping a load intent for the saved
						// playlist file.
						int rc = IdGenerator.next();
						Playlist current = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("com.solbevio.dj.ramadhantiba.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio550095_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TITLE", title);
						}
						Intent loadIntent = Audio550095_PlaylistManager.createLoadIntent(this,
								"Audio550095_playlist.json");
						playIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, rc, playIntent, 0);
						if (pending != null) {
							// With no bound cache service the download goes out as a DOWNLOAD
							// intent with AUTOPLAY true and the play PendingIntent; otherwise the
							// same request is made by a direct call.
							if (audioCacheService == null) {	// start download via service
								Intent downloadIntent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT", pending);
								startService(downloadIntent);
							} else {	// download via handle
								audioCacheService.downloadFile(downloadItem.uri, false, true, pending);
							}
							// Analytics flag, set here and for groups 14 and 15.
							logEvent = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// cache
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItemAt(index);
					if (cacheItem != null) {
						if (cacheItem.isRemote() && !cacheItem.source.isStream()) {
							if (audioCacheService == null) {	// start download via service
								Intent downloadIntent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {	// download via handle
								audioCacheService.download(cacheItem.uri);
							}
						}
					}
				}
				break;
			case 13:	// cancel download
				// Cancelling needs the bound service; there is no intent path.
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItemAt(index);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				logEvent = true;
				break;
			case 16:
				// Acts only when the tapped row is the current track of the playlist the service
				// is playing; other rows are ignored.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playlistIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playlistIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:	// rewind
				// If the tapped row is the playing track, the player seeks to 0 and its saved
				// progress resets; for any other row only the saved progress resets, which needs
				// the cache service. The list redraws when something changed.
				boolean updateList = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playlistIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						updateList = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getFileNameAt(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getFileNameAt(index), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete only
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItemAt(index);
					if (deleteItem != null) {
						if (audioCacheService == null) {	// start delete via service
							Intent deleteIntent = new Intent("com.solbevio.dj.ramadhantiba.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						} else {	// delete via handle
							audioCacheService.deleteFile(deleteItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		// Every handled group returns true, even when its guards stopped it from doing anything.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the stub is inflated before any control is looked up, and the recycler
		// and its layout manager exist before refreshList can run. Saved state is restored before
		// the playlist decision, because it selects the load age and the refresh state.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550095_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the default name index as not yet set.
		if (defaultNameIndex == -1) {
			defaultNameIndex = PlaybackDefaults.getDefaultIndex(this);
		}

		// gettingTrackInfo becomes true when the dialog was open or a fetch was pending, and then
		// forces a load with age 0 below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Read on a fresh start only, so a recreation does not restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is wanted only on a fresh start that did not come from the notification; a
		// recreation or a tap on the notification leaves playback as it is.
		autoPlayPending = true;
		if (savedInstanceState != null || fromNotification) autoPlayPending = false;

		// If the manager is already loading, only the flags are set and its broadcast delivers the
		// playlist. Otherwise an expandable playlist is loaded through the manager, and a fixed
		// one is built here from the resource arrays and shown at once.
		if (!Audio550095_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio550095_track_types, R.array.Audio550095_track_files);
			if (playlistExpandable) {	// can expand it as needed
				needRefresh = true;		// so need to show refresh action
				int maxAge;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;			// right now
				} else {
					maxAge = 60 * 60 * 24;	// 86400 secs = 24 hours
				}
				// 86,400 times 1,000 is 86,400,000 ms, well inside int range, then widened to the
				// long parameter; 0 stays 0.
				loadPlaylist(maxAge * 1000 /* milliseconds */);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio550095/playlist_4";
				Playlist.PlaylistExpander filled = expander.configure(this,
						R.array.Audio550095_track_files,
						R.array.Audio550095_track_titles,
						R.array.Audio550095_track_descriptions,
						R.array.Audio550095_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerName = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// On recreation needRefresh and playlistExpandable come from the bundle instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio550095_track_types, R.array.Audio550095_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio550095_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no toolbar text color yet, so the colors come from the theme.
		applyThemeColors(-1);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes its service through serviceRef. Each connection calls
			// switchToFile with audio_cache.dat and then mergeAndDelete with this activity's own
			// cache file name.
			audioCacheService =
					(AudioCacheService) ((CacheServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio550095_cache.dat");
		}
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound false lets the next onStart bind again.
			cacheBound = false;
			serviceHandle = null;
		}
	};

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once, by whichever of serviceConnection and refreshList first sees both service and
	 * playlist.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Refreshes the controls, then reconciles playlists: a service without tracks receives
		// this one, while a service already holding the same playlist wins, and its instance with
		// its current index and state replaces the field and the adapter's list. A requested track
		// then starts, else track 0 if autoPlayPending; without a playlist yet, refreshList
		// handles autoplay later.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService =
					(AudioService) ((CacheServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSameAs(pl)) {
					playlist = pl;
					audioService.playlistIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)
							recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(pl);
					}
				}
				// Example: AutoPlayTrack 3 plays index 3, then both autoplay markers clear, so
				// neither refreshList nor a later connection starts it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Needs both an adapter item at the index and a bound service; otherwise only the playlist's
	 * current index changes. The service gets the playlist, then a PLAY intent with the index, and
	 * if not yet bound the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ?
				playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: this builds each id once, and onPrepareDialog runs before every
		// showing. Id 2 shows track info and clears showingTrackInfo on OK or cancel; id 3 is the
		// progress spinner, whose cancel interrupts the fetch and removes the dialog so the next
		// show builds it afresh.
		Dialog d;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:	// ID_GET_TRACK_INFO_PROGRESS
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);	// interrupt if active
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				d = progressDialog;
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:	// ID_TRACK_INFO_DIALOG
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
			// Chooses the fetch by item kind: live streams use MetadataFetchTask unless their uri
			// already failed, assets are read through an AssetFileDescriptor by
			// TrackInfoFetchTask, and other items use NowPlayingFetchTask on the uri. Each path
			// that runs ends in showTrackInfo, which closes this dialog.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isStream()) {
						// A fetch runs only when the uri is non-null and differs from
						// lastFailedUri. Otherwise the dialog opens with an empty result.
						if (isNewUri(item.uri)) {
							pendingItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoListener() {
								@Override
								public void onTrackInfo(MetadataInfo result) {
									showTrackInfo(item, result);
								}
							});
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, MetadataInfo.empty());
						}
					} else {
						pendingItem = item;	// to be nulled on cancel or finish
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(MetadataInfo result) {
								showTrackInfo(item, result);
							}
						};
						if (item.isAsset()) {
							TrackInfoFetchTask assetTask = new TrackInfoFetchTask(listener);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String folder = playlist.folderPath;
								// Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
								// empty folder leaves the uri as it is.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(item, MetadataInfo.empty());
										}
									});
								}
							}
						} else {
							NowPlayingFetchTask nowPlayingTask = new NowPlayingFetchTask(listener);
							trackInfoTask = nowPlayingTask;
							nowPlayingTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// Nothing to fetch, as after a recreation without a pending item, so the
					// spinner is closed on the next loop pass.
					if (mainHandler != null) {  // ID_GET_TRACK_INFO_PROGRESS
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * May be called from a fetch callback, so the loading state is cleared at once and all dialog
	 * work is posted to the main thread. A real result puts the stream's now-playing line under
	 * the title and builds the listener lines; null or MetadataInfo.empty(), compared by
	 * reference, gives the bare title. Artist, album and year are blanked, scroll resets, and
	 * showDialog(2) reaches updateTrackInfoViews through onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final MetadataInfo result) {
		// finished--either succeeded or failed
		trackInfoTask = null;
		pendingItem = null;	// finished
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String info;
					if (result != null && result != MetadataInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						String streamTitle = result.getNowPlaying();
						// Example: title Radio with now playing Song gives Radio, a blank line,
						// then Song; an empty now-playing text leaves just Radio.
						trackInfoTitle = streamTitle.length() > 0 ?
								(item.title + lineSep + lineSep + streamTitle) :
								item.title;
						// Any non-zero online value counts as online.
						info = getString(result.online != 0?
										  R.string.metadata_status_online
										 :R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						info = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);	// TRACK_INFO_DIALOG
					// A failed fetch is remembered, so the next request for it is not fetched.
					if (result == null) lastFailedUri = item.uri;
				}
			});
		}
	}

	/** Ends the loading state: no running fetch, no pending item. */
	void resetTrackInfoLoading() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Readies dialog 2 for a newly shown track: it opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Writes the trackInfo* fields into the views of dialog 2, once it has been built. */
	void updateTrackInfoViews() {
		// Does nothing before dialog 2 has been built. Each of artist, album, year, listener data
		// and description hides its heading, divider and text together when empty, and shows all
		// three otherwise.
		if (trackInfoView != null) {
			TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				// An empty or null title shows the track_has_no_title text instead.
				view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			view = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			view = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			view = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the scroll runs after the new text is laid out; the offset
						// saved in onSaveInstanceState is restored only when a description is
						// shown.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-visible action unless showShareAction is off. The refresh item
		// is kept only when needRefresh is set, and a spinner asked for before it existed starts
		// now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position before expanding. Only handled items set consumed;
		// anything else goes to super.
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text wins unless it is the no_track placeholder,
				// followed by the current item's uri when that is a web uri; without a service
				// track the playlist's current item is described, and finally the default name is
				// used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());	// current item
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							PlaybackDefaults.getDefaultName(this, defaultNameIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
			default: break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// True from a configuration change until the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position and current track when the activity is left or
		// recreated.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists are rechecked: EXPANDED rebuilds through the manager, SAVED
		// reloads with the 24-hour age, and other statuses leave the list alone.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
					Audio550095_PlaylistManager.readStatus(Audio550095.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				int maxAge = 60 * 60 * 24;	// 86400 secs = 24 hours
				loadPlaylist(maxAge *
						1000 /* milliseconds */);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sets the mode on the local and the service playlist. The service's copy is reshuffled only
	 * if its order does not already match the local one, so both agree when they hold the same
	 * shuffle. The mode is committed to PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode s, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = s;
			if (s == Playlist.ShuffleMode.SHUFFLE)
					playlist.shuffle();
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = s;
			if (s == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.hasSameShuffle(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(s);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE", s.name());
				// commit writes synchronously, so a following getShuffleMode sees the new value.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Only SHUFFLE keeps the current drawable and uses the accent color; the other modes
			// reset the icon and use the dimmer tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and commits
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
	   	if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
	   }
	   if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// OFF uses the plain icon in tint, ONE_TRACK the repeat-one icon in accent, and
			// ALL_TRACKS the plain icon in accent.
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg) {
		// Empty or null messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solbevio.dj.ramadhantiba.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Without the time view there is nothing to restore, so the blinker is left alone;
		// otherwise the time ends up visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service plays this playlist. A state change
			// updates controls and blinking, then redraws the rows; position updates move the seek
			// bar and time; now-playing text replaces the title, with blank text becoming
			// no_track; errors show their message as the title.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.solbevio.dj.ramadhantiba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.STATE");
				// The STATE extra must name an AudioService.PlayerState constant. Enum.valueOf throws on
				// a null or unknown name.
				AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Example: a track that stops resets the bar to 0 and the time to 0:00, shows
					// play, stops blinking and clears any real title, while a no_track title
					// stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solbevio.dj.ramadhantiba.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.solbevio.dj.ramadhantiba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.solbevio.dj.ramadhantiba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText =
						intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					// While the player is stopped, a real title is cleared rather than replaced by
					// the new text, so a stale line does not come back.
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					}
				}
				setTrackTitle(newText);
			} else if ("com.solbevio.dj.ramadhantiba.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.solbevio.dj.ramadhantiba.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra(
						"com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's loaded playlist, stamp it with the
			// saved repeat and shuffle modes, hand it to the service and redraw. LOADED also saves
			// it and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED starts an
			// expansion instead, and ERROR_EXPANDING only stops the spinner. A null loaded
			// playlist changes no playlist state.
			String action = intent.getAction();
			if ("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before the playlist field is replaced below. Afterwards
				// isSameAs would compare against the new list. A service with no playlist
				// counts as playing this one.
				boolean servicePlaysThisList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio550095_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (servicePlaysThisList) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaysThisList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio550095_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;		// retain repeat mode
					playlist.shuffleMode = shuffleMode;		// retain shuffle mode
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaysThisList) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra does not name a PlaylistStatus constant.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default: break;
					}
				}
			}
		}
	}

	// hands the given playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service. If the service holds a list with other content that
		// isSameAs does not match, the service keeps it. Otherwise the new list's current index
		// follows the service's current track: the service list's index if it points at that item,
		// else a search of the new list by item and then by uri. The player state is copied and
		// the new list handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureLoaded();
				// Every caller passes the playlist field itself, so this compares the service's
				// list with newPlaylist.
				if (!svcPlaylist.contentEquals(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int saveIndex = svcPlaylist.getCurrentIndex();
					if (saveIndex == -1 || !AudioItem.isSame(
							svcPlaylist.getItemAt(saveIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// Example: the service plays item X at index 2 of its old list; if X
							// now sits at index 4, the new list's current index becomes 4. A
							// result that isValidIndex rejects leaves the index unchanged.
							saveIndex = newPlaylist.indexOfItem(current);
							if (saveIndex == -1) {
								saveIndex = newPlaylist.indexOfFile(current.uri);
							}
						} else {
							saveIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(saveIndex)) newPlaylist.setCurrentIndex(saveIndex);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll. With both playlist and service present, a pending autoplay runs only if the service
	 * is stopped, or paused on a different playlist, since && binds tighter than ||; the request
	 * is consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio550095));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean differentFiles = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && differentFiles) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean differentFiles = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && differentFiles) {
					playTrack(0);
				}
			} else {	// usual case: don't autoplay
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.action.SAVE",
				null, this, Audio550095_PlaylistManager.class);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio550095_playlist.json");
		// setLoadedPlaylist comes before startService, so the playlist is in place when the SAVE
		// intent is handled.
		Audio550095_PlaylistManager.setLoadedPlaylist(playlist);	// ready to save
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name; scroll data goes to the
		// activity's own preferences instead.
		return getSharedPreferences("com.solbevio.dj.ramadhantiba.AudioActivity", Context.MODE_PRIVATE);
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.action.LOAD",
				null, this, Audio550095_PlaylistManager.class);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio550095_playlist.json");
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an
		// expansion.
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with a fresh expander playlist keyed like the one onCreate builds,
		// then passes the four resource array ids and asks for a save after expanding. The spinner
		// runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio550095_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio550095/playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio550095_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio550095_track_files);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio550095_track_titles);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio550095_track_descriptions);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio550095_track_types);
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", "Audio550095_playlist.json");
		intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * loadShufflePref substitutes SEQUENTIAL for a missing key, so the fallbacks below apply only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {	// from prefs
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {			// not found in prefs
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;	// from playlist
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String pref = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored text is not a ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(pref);
		}
		return shuffleMode;
	}

	/**
	 * As with shuffle, a missing key already yields OFF, so the stored preference decides unless
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {	// from prefs
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {		// not found in prefs
			if (playlist != null) {
				repeatMode = playlist.repeatMode;	// from playlist
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String pref = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(pref);
		}
		return repeatMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// restore list scroll position
			int i = prefs.getInt("listIndex", 0);
			// Defaults to the top row, index 0, when nothing was saved.
			if (layoutManager!=null) layoutManager.scrollToPosition(i);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager!=null) {
			// The first fully visible row is stored, and NO_POSITION, as with an empty list,
			// becomes 0. The player state and current track are saved next to it when there is a
			// playlist.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys mirror what onCreate reads back. The dialog's scroll offset is saved only while
		// the dialog is showing; otherwise no offset is written and onCreate reads 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString(
				"LastBad7Html", lastFailedUri);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean(
				"NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText",
				statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// The START bind is made only once per start cycle, because onStop clears bindRequested.
		// BIND_AUTO_CREATE creates the service if needed. The cache flag takes bindService's
		// return value, so a failed bind is tried again next start.
		if (!serviceBound) {
			if (!bindRequested) {	// only send start cmd once
				bindRequested = true;
				Intent intent = new Intent("com.solbevio.dj.ramadhantiba.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered with the local broadcast manager once per start
		// cycle and unregistered in onStop, so broadcasts arrive only while the activity is
		// started.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.solbevio.dj.ramadhantiba.broadcast.STATE_CHANGED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.solbevio.dj.ramadhantiba.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		// Draws the controls from whatever service state exists now; the connection callback draws
		// them again once bound.
		updatePlayerUi();
	}

	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the field. When the service plays this
		// playlist the bar is enabled, its max set to the duration, the title filled, both times
		// drawn and the once-a-second updater started if playing; otherwise everything resets to
		// 0:00 and no_track.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title is replaced only if it is the no_track placeholder; with
					// no view or text yet, the service's text is used.
					if (titleView != null && statusText != null) {
						if (statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());	// initial title
						}
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeStr = "0:00";
					// -1 means no position, shown as progress 0 and 0:00; likewise a -1 duration
					// leaves the total at 0:00.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeStr = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeStr);
					timeStr = "0:00";
					int dur = audioService.getDuration();
					if (dur != -1) {
						timeStr = TimeFormatter.format(dur);
					}
					setTotalTime(timeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar
						.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this playlist is playing;
						// the time label follows the drag whenever the service exists.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the service exists, a playlist is loaded and isSameAs matches it to the
	 * service's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service is playing and stops once it is
			// not; a null seek bar, as after onStop, also ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					String timeStr = "0:00";
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeStr = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(pos);
					}
					setCurrentTime(timeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text survives into saved
		// state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any fetch with interrupt and drops references before the activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);	// interrupt if active
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves a managed playlist unless the manager is already saving. Then cancels the sync
		// task, unbinds, unregisters all receivers, and clears cached views and the spinner.
		if (playlistExpandable) {
			if (!Audio550095_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Both flags are reset so the next onStart binds again. A bind that is still pending or was
		// disconnected is released too.
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks the views up in the current layout.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play hands the playlist to the service and starts its current index, 0 without a
			// playlist. Pause and stop go straight to the service. Previous and next ask the
			// service only when it plays this playlist; otherwise they move the local cursor and
			// redraw, or toast without a playlist.
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Called by the base activity to supply the layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background color was found, so the controls keep theirs; the text color goes
		// on to applyThemeColors, where -1 again means use the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void applyThemeColors(int textColor) {
		// The accent comes from the given text color, or with -1 from the toolbar theme's accent;
		// the tint is that theme's dim variant of the accent, or the accent itself without a
		// toolbar theme. Main controls, title and times take the accent, the two indicators the
		// tint until updateShuffleIndicator or updateRepeatIndicator recolors them.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeStyle(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyleContext(
						this, toolbarTheme));
			}
		} else {
			accentColor = textColor;
		}
		tintColor = accentColor;	// defaults to accent
		int toolbarTheme = ThemeUtils.getThemeStyle(
				this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getDimColor(
					ThemeUtils.getStyleContext(this, toolbarTheme),
					accentColor);	// accentColor is default
		}
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		TextView ctl = (TextView)findViewById(R.id.time_current);
		if (ctl != null) {
			ctl.setTextColor(accentColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ttl = (TextView)findViewById(R.id.time_total);
		if (ttl != null) {
			ttl.setTextColor(accentColor);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 set the matching sound type for pendingTrackIndex if the first result is a
		// grant; a denial or an empty result does nothing. Other codes go to super. The pending
		// pair is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String getTypeName(int ringtoneType) {
		int resId;
		// A switch matches its case labels wherever they are written, so default applies only to
		// values outside the three types, and those throw.
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the checked radio items follow the current
		// preferences.
		MenuItem toggleShuffle = menu.findItem(R.id.shuffle_mode);
		if (toggleShuffle != null) {
			SubMenu shuffleSubMenu = toggleShuffle.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemIndex = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(itemIndex);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem toggleRepeat = menu.findItem(R.id.repeat_mode);
		if (toggleRepeat != null) {
			SubMenu repeatSubMenu = toggleRepeat.getSubMenu();
			if (repeatSubMenu != null) {
				int itemIndex = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case OFF: itemIndex = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemIndex = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemIndex = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(itemIndex);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void hideRefreshAction() {
		// Collapses the refresh action view, ending the spinner, and drops any deferred request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The refresh menu item may not exist yet. startProgressWhenReady records the request so
	 * onCreateOptionsMenu can apply it once the item is created.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Runs over the current playlist off the main thread to reconcile cache entries with files and
	 * player state, and returns whether anything changed. The activity field must be set before
	 * execute. Per track with an entry: pinned without a file or wifi is unpinned; downloaded is
	 * pinned if both hold, else reset to NONE; queued remote non-stream tracks download when auto
	 * caching is on; PLAYING or STREAMING on any other track becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio550095 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist current = activity.playlist;
			boolean updated = false;
			if (current != null && activity.audioCacheService != null) {
				boolean allowCaching = NetworkUtils.isWifiConnected();
				boolean downloadAllowed = NetworkUtils.isAutoCacheEnabled();
				if (activity.audioService != null) {
					boolean doingCurrent = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the comparison
					// item and the active-track marks below are skipped.
					AudioItem active = doingCurrent ?
							activity.audioService.getCurrentItem() :
								AudioItem.empty();
					int trackCount = activity.playlist.getSize();
					// isCancelled is checked per track, so a cancel from onStop ends the loop
					// early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem pi = activity.playlist.getItemAt(index);
						if (pi != null) {
							String path = pi.uri;
							boolean activeTrack = pi.isSameAs(active);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem item = activity.audioCacheService.getItem(path);
								if (item.pinned) {
									if (!(allowCaching && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setPinned(path, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (allowCaching && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setPinned(path, true);
									} else {
										activity.audioCacheService.setStatus(path,
												CacheItem.CacheItemState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheItemState state = item.state;
								if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
									if (pi.isRemote() && !pi.source.isStream()) {
										activity.audioCacheService.download(pi.uri);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING ||
										state == CacheItem.CacheItemState.STREAMING) &&
										(!doingCurrent || !activeTrack)) {
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheItemState.STOPPED);
									updated = true;
								}
							}
							// The track the service is on is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped player leaves its mark as
							// it was.
							if (doingCurrent && activeTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path,
												CacheItem.CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(path,
												CacheItem.CacheItemState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheItemState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {	// no service
					// Without a service only the pinned and downloaded rules apply.
					int trackCount = activity.playlist.getSize();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem pi = activity.playlist.getItemAt(index);
						if (pi != null) {
							String path = pi.uri;
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem item = activity.audioCacheService.getItem(path);
								if (item.pinned) {
									if (!(allowCaching && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setPinned(path, false);
										updated = true;		// item was pinned but has no file
									}
								} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (allowCaching && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setPinned(path, true);
									} else {
										activity.audioCacheService.setStatus(path,
												CacheItem.CacheItemState.NONE);
									}
									updated = true;		// pinned or not, the item changed
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list as it is; otherwise all rows
			// are redrawn.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
