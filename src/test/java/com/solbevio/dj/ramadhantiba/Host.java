package com.solbevio.dj.ramadhantiba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part that the tests share: what Android and the stream server would do around the app. */
class Host {
    /** The stream stand-in's folder. */
    static final File FILES = new File("stubs/server/files");
    /** The length (ms) the media player gives the sources of {@link #media}. */
    static final int DURATION = 5000;

    /** The stream stand-in on localhost:8765, started. */
    static StreamServer startServer() throws IOException {
        StreamServer server = new StreamServer(8765, FILES);
        server.start();
        return server;
    }

    /** The stream stand-in on localhost:8765; null when one is already running there. */
    static StreamServer server() {
        try {
            return startServer();
        } catch (IOException alreadyRunning) {
            return null;
        }
    }

    static void stop(StreamServer server) {
        if (server != null) {
            server.stop();
        }
    }

    interface Bind<T> {
        T bind() throws IOException;
    }

    /** The track data fixes port 8765; another run on this machine may hold it for a while: retries every ms. */
    static <T> T onFreePort(int tries, long ms, Bind<T> bind) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return bind.bind();
            } catch (BindException e) {
                if (i == tries) {
                    throw e;
                }
                Thread.sleep(ms);
            }
        }
    }

    /** Binding AudioService (by its component) hands over this instance's binder. */
    static AudioService bindAudio(AudioService audio) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        return audio;
    }

    /** A running AudioService and cache service that binding them hands over. */
    static AudioService bindAudio() {
        bindCache();
        return bindAudio(Robolectric.buildService(AudioService.class).create().get());
    }

    /** Binding the cache (as AudioService and the screens do) hands over this running cache service's binder. */
    static AudioCacheService bindCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(bindIntents(RuntimeEnvironment.getApplication())[1], cache);
        return cache;
    }

    /** The intents the app binds with: the screens' to AudioService, AudioService's to the cache. */
    static Intent[] bindIntents(Context app) {
        return new Intent[]{new Intent("com.solbevio.dj.ramadhantiba.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)};
    }

    /** Binding with this intent hands over the service's binder. */
    static void bind(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** Lets the media player open this source, DURATION long. */
    static void media(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Registers a local receiver of prefix + each name (category DEFAULT, as the app sends them). */
    static BroadcastReceiver listen(Consumer<Intent> heard, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    /** Handles an intent as the IntentService worker thread would, then delivers the broadcasts. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runServices() throws Exception {
        runServices(null);
    }

    /** Runs the started IntentServices (playlist managers, SetRingtoneService ...) until none is left; audio, when given, gets AudioService's intents. */
    @SuppressWarnings("unchecked")
    static void runServices(AudioService audio) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                handle((IntentService) Robolectric.buildService((Class<Service>) type, next).create().get(), next);
            } else if (type == AudioService.class && audio != null) {
                audio.onStartCommand(next, 0, i);
            }
        }
    }

    /** Starts the screen and runs the services it started. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        return start(screen, null);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, AudioService audio) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        runServices(audio);
        return controller;
    }

    /** The shown row of the screen's list, scrolled to. */
    static RecyclerView.ViewHolder row(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(row);
    }

    /** A new holder of the list's adapter, bound to the row at this position. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The context-menu entry of the given group, as a long press on the row builds it; null if not offered. */
    static MenuItem entry(Activity activity, RecyclerView.ViewHolder row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static MenuItem entry(Activity activity, int row, int group) {
        return entry(activity, row(activity, row), group);
    }
}
