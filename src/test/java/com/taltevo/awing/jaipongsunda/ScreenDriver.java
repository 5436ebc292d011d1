package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Works an audio screen as a user would, with Android played by AndroidHost and the remote audio
 * by the stub server: opens it from its launcher entry, finds its views, taps rows, opens a row's
 * context menu and chooses options-menu items. The three screens share their layouts and ids, so
 * one driver serves them all.
 */
final class ScreenDriver<T extends Activity> {
    static final long WAIT_MS = 15000;

    final AndroidHost host = new AndroidHost();
    final AudioService audioService;
    private final Class<T> type;
    private StubServer server;
    private ActivityController<T> controller;

    /** Starts the stub server and makes the screen's binds reach a real AudioService. */
    ScreenDriver(Class<T> type) throws Exception {
        this.type = type;
        // The host's part: Robolectric's MediaPlayer plays any source for two minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        audioService = host.serveBinds(AudioService.class);
        startServer();
    }

    void startServer() throws Exception {
        startServer(new File("stubs/data"));
    }

    /** Serves the given data folder. Port 8765 may still be held for a while by another run of these tests. */
    void startServer(File data) throws Exception {
        for (int tries = 0; server == null; tries++) {
            try {
                StubServer stub = new StubServer(data, StubServer.DEFAULT_PORT, 32);
                stub.start();
                server = stub;
            } catch (BindException busy) {
                if (tries == 120) throw busy;
                Thread.sleep(500);
            }
        }
    }

    void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Opens the screen from its launcher intent, as the launcher would. */
    T open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), type).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(type, launcher).setup();
        return activity();
    }

    T activity() {
        return controller.get();
    }

    /** A rotation: the screen is destroyed and made anew from its saved state. */
    T recreate() {
        controller.recreate();
        return activity();
    }

    /** Leaves the screen (pause, stop, destroy) and runs what that sent. */
    void leave() {
        controller.pause().stop().destroy();
        host.runFor(200);
    }

    void close() {
        stopServer();
    }

    boolean waitFor(BooleanSupplier condition) {
        return host.runUntil(condition, WAIT_MS);
    }

    /** Lets the main looper's clock run on, so the screen's timed updates come due. */
    void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    <V extends View> V view(int id) {
        return (V) activity().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the indicator is lit: tinted with the colour of the screen's time text. */
    boolean bright(int id) {
        int color = ((TextView) view(R.id.time_total)).getCurrentTextColor();
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            .equals(((ImageView) view(id)).getColorFilter());
    }

    /** The drawable resource the repeat indicator shows. */
    int repeatIcon() {
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a view of the screen. */
    void click(int id) {
        assertTrue(view(id).performClick());
        host.runFor(0);
    }

    RecyclerView list() {
        return view(R.id.recycler);
    }

    int rowCount() {
        RecyclerView list = list();
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row's view, laid out. */
    View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The visible texts of a row, joined by " | ". */
    String rowText(int position) {
        return texts(row(position)).replaceAll(" \\| $", "");
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    void clickRow(int position) {
        assertTrue(row(position).performClick());
        host.runFor(0);
    }

    /**
     * Opens the row's own context menu (built by its view, as a long press does) and chooses the
     * entry of that group: the screens add each entry with the action as group id and the row as
     * item id.
     */
    boolean contextItem(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                boolean handled = activity().onContextItemSelected(item);
                host.runFor(0);
                return handled;
            }
        }
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    /** The options-menu item as the toolbar holds it (null when the screen removed it). */
    MenuItem optionsItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Chooses an options-menu item (also one in a submenu) through the toolbar's menu. What it
     * sends is left for waitFor to run.
     */
    void option(int id) {
        assertNotNull("no menu item " + id, optionsItem(id));
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The dialog shown last (the track-info dialog, a confirmation). */
    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the row's track-info dialog (context-menu group 6) and waits until it shows. */
    Dialog trackInfo(int row) {
        contextItem(6, row);
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        return dialog();
    }

    /** A text of the dialog, or null when that view is hidden. */
    String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog showing last. */
    void answer(int which) {
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        assertTrue(dialog.getButton(which).performClick());
        host.runFor(0);
    }

    /** The next activity the screen started, or null. */
    Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What the user chose for the app on the system's "modify system settings" screen. */
    void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Android's own managed dialogs, which Robolectric's ShadowActivity replaces with a map: on
     * Android, onPrepareDialog runs on every showDialog, removeDialog dismisses the dialog, and
     * a showing dialog comes back after a rotation. The screens' tests take it with
     * {@code @Config(shadows = ScreenDriver.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(value = Activity.class, direct = true)
        interface Framework {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }
    }
}
