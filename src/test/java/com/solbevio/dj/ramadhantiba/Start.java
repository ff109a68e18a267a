/*
 * Launches, one after another, each activity the manifest resolves for MAIN/LAUNCHER, prints its
 * toolbar title, list rows and control bar to standard output, and tears it down. Before any
 * launch, each bind intent from Host is answered by a created service. That service is cached by
 * class name in services, so a bind and later start commands reach the same instance. After each
 * launch and each teardown, runHost delivers pending service starts and idles the main looper. The
 * MediaPlayer info provider is set first, so players created by the screens get media info.
 */
package com.solbevio.dj.ramadhantiba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): Robolectric is the host. Starts each MAIN/LAUNCHER activity of the
 * manifest and prints its screen; as the host it binds and starts services and gives MediaPlayer
 * sources media info. Its name keeps it out of surefire's default test patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Service controllers keyed by class name; service builds and creates each class once, so
     * binds and start commands share one instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Bind intents already answered; runHost skips any started intent that filterEquals one of
     * these.
     */
    private final List<Intent> binds = new ArrayList<>();

    @Test
    public void start() throws Exception {
        StreamServer server = Host.server(); // null: runs outside
        // Every data source reports a 2000 ms duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent bind : Host.bindIntents(app)) { // answered by the one service instance's binder
            Host.bind(bind, service(bind.getComponent().getClassName()).get());
            binds.add(bind);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Launches follow the order the package manager returns.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup();
            // Delivers the service starts issued during launch before the screen is printed.
            runHost(shadowApp);
            print(controller.get());
            controller.pause().stop().destroy();
            // Delivers starts issued by the teardown, so the next screen begins with an empty
            // queue.
            runHost(shadowApp);
        }
        Host.stop(server);
    }

    private ServiceController<?> service(String name) throws Exception {
        ServiceController<?> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, service);
        }
        return service;
    }

    /** Runs started services until a quiet second (10 s at most). */
    private void runHost(ShadowApplication shadowApp) throws Exception {
        int quiet = 0;
        // Ends after 100 rounds or 10 empty polls in a row; only empty polls sleep. Example: three
        // pending intents, then silence: rounds 0 to 2 deliver, rounds 3 to 12 sleep, and the loop
        // ends after 13 rounds.
        for (int round = 0; round < 100 && quiet < 10; round++) {
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(100);
            } else if (binds.stream().noneMatch(intent::filterEquals)) { // binds are listed too
                quiet = 0;
                // The startId is round + 1, so each command in one runHost call gets a distinct
                // positive id; ids start again at 1 on the next call.
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, round + 1);
            }
            // Idling every round runs what services or activities posted before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + toolbar.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A list with no adapter prints no rows.
        int rows = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
        for (int i = 0; i < rows; i++) {
            System.out.println("row " + (i + 1) + ": " + texts(Host.holder(recycler, i).itemView, new StringBuilder()));
        }
        System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls), new StringBuilder()));
    }

    /** Texts of the visible TextViews, id names of the other visible controls. */
    private static StringBuilder texts(View view, StringBuilder out) {
        // A hidden group hides its whole subtree, since the walk stops here.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
            return out;
        }
        // Leaf TextViews, including subclasses, print quoted text; any other leaf prints its id's
        // resource entry name in brackets.
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\""
                : "[" + view.getResources().getResourceEntryName(view.getId()) + "]";
        // A space is put only between items, never in front of the first.
        return out.append(out.length() > 0 ? " " : "").append(text);
    }
}
