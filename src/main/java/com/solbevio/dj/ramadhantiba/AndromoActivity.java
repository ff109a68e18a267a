package com.solbevio.dj.ramadhantiba;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the content through the subclass's setContentView() hook and,
 * when isToolbarEnabled(), makes the layout's Toolbar (@id/toolbar) the support action bar, with Up
 * when a parent screen is reachable. After the subclass's onCreate has run, onToolbarSwatchReady receives the
 * toolbar colour. No analytics service is present, so the analytics getters are not sent anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of the screen's parent classes (getParentClassNamesArray) is an activity of
     * this app, so Up can lead to it. style names the screen's navigation style; with the toolbar
     * ("material") the parent is reached through Up.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParentClassName() != null;
        }
    }

    /**
     * Sets the screen's layout, normally with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the base should colour the status bar itself (with colorPrimaryDark).
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * bgColor is the toolbar's background and fgColor the colour for texts on it; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * A detail screen goes back to the screen it came from on Up instead of its parent.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && (isParentReachable() || isDetailActivity())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has inflated its views by now. The swatch is the toolbar's own
        // background colour; the text colour is left to the toolbar theme (-1).
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int bgColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(bgColor, -1);
        }
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its items. The base adds no items
     * of its own (addBaseItems is false on every screen); the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Runs once the window has been laid out, so the ad area loads after the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up: a detail screen finishes, another screen starts its reachable parent. Other ids are not
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = findParentClassName();
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class name that is an activity declared by this app, or null.
     */
    private String findParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        return null;
    }
}
