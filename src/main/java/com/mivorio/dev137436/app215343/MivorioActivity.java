/*
 * Gives every screen the same setup: onCreate calls the subclass's setContentView, turns its
 * toolbar into the action bar, and later reports the toolbar's colours back to the subclass. The
 * options menu adds shared items to the subclass's own, with Preferences opening
 * PodcastPreferences and Up finishing the screen. ParentChecker decides from a screen's parent
 * class names whether such a parent can be started.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen. A subclass sets its layout in setContentView(); when isToolbarEnabled(),
 * the layout's R.id.toolbar becomes the support action bar, with an Up arrow when
 * isParentReachable(), and its colours are handed to onToolbarSwatchReady once it is laid out.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds R.id.toolbar, and stays null when the toolbar is disabled or the
     * layout lacks one.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True for a screen that shows one item's details rather than a list. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when a parent screen can be started, so the toolbar shows an Up arrow. */
    protected abstract boolean isParentReachable();

    /** True when the layout holds R.id.toolbar to be used as the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's background colour (Color.WHITE when it has no plain colour) and its text colour.
     */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
    }

    /** Class names of the screens that may be this one's parent; none by default. */
    public String[] getParentClassNamesArray() {
        // A fresh empty array, so ParentChecker finds no parent unless a subclass overrides this.
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which only sees views once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Both checks are needed: the support action bar can be null, and the Up arrow is
                // shown only when a parent can be started.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // Posted, so the subclass has finished onCreate and its views exist when the
                // colours arrive.
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable background = toolbar.getBackground();
                        int backColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE;
                        onToolbarSwatchReady(backColor,
                                ThemeUtils.getColor(toolbar.getContext(), android.R.attr.textColorPrimary, Color.BLACK));
                    }
                });
            }
        }
    }

    public void setToolbarTitle(int resId) {
        // Falls back to the activity title when no support action bar exists, for example when the
        // toolbar is disabled and the theme supplies none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Adds the app's shared items after the subclass's own. preferencesAsAction shows Preferences
     * in the toolbar when there is room; otherwise it stays in the overflow menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
        inflater.inflate(R.menu.mivorio_options_menu, menu);
        MenuItem preferences = menu.findItem(R.id.preferences);
        if (preferences != null) {
            preferences.setShowAsAction(preferencesAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // The base call's result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case android.R.id.home:
                // Up returns to the parent screen this one was started from.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen of an activity can be started: a class named by its
     * getParentClassNamesArray(), other than its own, that resolves to an activity of this app.
     * style names the look the caller is drawn in; the app has one, so it narrows nothing.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // Empty names and the activity's own class are skipped, so a screen never counts
                // as its own parent.
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                // Using the activity as the context ties the class name to this app's package.
                Intent intent = new Intent().setClassName(activity, name);
                // resolveActivity returns null when no activity is declared under that class name,
                // so an unknown or undeclared name is passed over.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
