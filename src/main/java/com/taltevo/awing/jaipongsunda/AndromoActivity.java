package com.taltevo.awing.jaipongsunda;

import android.content.Intent;
import android.content.pm.PackageManager;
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
 * Base of the audio screens: sets their content and toolbar, and offers Up only when the parent
 * screen they name exists in this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stateless, so the screens share one instance; the navigation style is not needed to decide.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return parentIntent(activity) != null;
        }
    }

    private Toolbar toolbar;

    // The first parent class that resolves to an activity of this app, or null.
    private static Intent parentIntent(AndromoActivity activity) {
        String[] classNames = activity.getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String className : classNames) {
            Intent intent = new Intent().setClassName(activity, className);
            if (packageManager.resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Sets the screen's layout; it must hold the toolbar when isToolbarEnabled() is true. */
    protected abstract void setContentView();

    /** Called after onCreate with the toolbar's background colour and -1 (foreground: theme's). */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    // Hooks of the screens that this app's base does not need: it keeps no analytics, leaves the
    // window colours to the theme and treats detail screens like any other.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Class names of the Up target; public because ParentChecker reads it. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch comes only now: the screens inflate the controls it colours in their own
     * onCreate, after super.onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The screens inflate their menu themselves and pass false: the base adds no items of its
     * own. Returns true so that the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        Intent parent = parentIntent(this);
        if (parent != null) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
