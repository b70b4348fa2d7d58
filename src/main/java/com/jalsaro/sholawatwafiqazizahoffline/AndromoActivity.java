package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the screen's layout, its toolbar and the Up
 * navigation to the screen's parent, and hands the toolbar's colors to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screens of an activity that this app holds.
     */
    public static class ParentHelper {

        /**
         * Whether any of the activity's parent class names is a class of this app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // True when at least one of the activity's parent class names loads as a class of this
            // app.
            return (getParentClass(activity) != null);
        }

        /**
         * The first of the activity's parent classes that this app holds, or null.
         */
        Class<?> getParentClass(AndromoActivity activity) {
            // Names are tried in array order, so the first one this app holds wins. An empty array
            // gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return (Class.forName(name));
                } catch (ClassNotFoundException e) {
                    // not in this app, try the next one
                }
            }
            return (null);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is created, with the toolbar's color and a title color readable
     * on it (both 0xffffffff when the toolbar has no color).
     */
    protected abstract void onToolbarSwatchReady(int vibrantColorRGB, int vibrantTitleColorRGB);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar is looked up in it.
        setContentView();

        if (isToolbarEnabled()) {
            // When the toolbar is enabled, the layout must hold a view R.id.toolbar, which becomes
            // the action bar.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows only when a parent screen can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar's color comes from the toolbar theme, else from the screen's theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // onPostCreate runs after onCreate, so the layout and toolbar are in place when the screen
        // gets its colors.
        int color = (toolbarTheme != 0) ? ThemeUtils.getThemeColor(this, toolbarTheme)
                : ThemeUtils.resolveColor(this, R.attr.colorPrimary);

        // A resolved color of 0 counts as no toolbar color.
        if (color == 0) {
            onToolbarSwatchReady(Color.WHITE, Color.WHITE);
        } else {
            onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateMenu) {
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the first parent screen this app holds.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, new ParentHelper().getParentClass(this));
            // CLEAR_TOP brings back a parent already on the stack and drops the screens above it,
            // instead of stacking a new copy. finish then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }
}
