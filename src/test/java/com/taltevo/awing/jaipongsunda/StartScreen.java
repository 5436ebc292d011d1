/*
 * Opens one app screen the way the launcher does and prints a text outline of its views, so a
 * screen can be looked at without a device. start picks the activity from the package's launcher
 * entries by the -Dscreen name, which defaults to Audio263143. It then routes AudioService binds
 * to AndroidHost and starts the stub server unless the port is already taken. Next it builds the
 * activity, waits up to 15 seconds for list rows and prints the window's view tree. rowCount and
 * print both walk that tree recursively; print summarises a toolbar or a list instead of
 * descending into it.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.BindException;
import java.util.List;

/**
 * The README's start command: opens the screen named by -Dscreen from its launcher entry, with
 * Robolectric as the host, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio263143");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launcher, 0);
        String className = null;
        for (ResolveInfo entry : entries) {
            // Matching on "." + screen keeps a class such as XAudio263143 from matching
            // Audio263143; when several entries match, the last one wins.
            if (entry.activityInfo.name.endsWith("." + screen)) className = entry.activityInfo.name;
        }
        // A name with no launcher entry ends the run with a message rather than a failure.
        if (className == null) {
            System.out.println(screen + " has no launcher entry in the manifest.");
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        // The host's part: Robolectric's MediaPlayer plays any source it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AndroidHost host = new AndroidHost();
        // The screen's binds then reach a real AudioService run by the host.
        host.serveBinds(AudioService.class);

        // The remote audio: the stub server, started here unless one runs already (README).
        StubServer server = new StubServer(new File("stubs/data"), StubServer.DEFAULT_PORT, 32);
        try {
            server.start();
        } catch (BindException running) {
            server = null;
        }
        try {
            // The copy keeps the launcher action and category and adds the explicit class, as a
            // launcher tap sends it.
            Intent intent = new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), className)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // The result is ignored: if no row appears within 15000 ms, the screen is printed as
            // it stands.
            host.runUntil(() -> rowCount(root) > 0, 15000);
            System.out.println("Screen " + screen + ": " + activity.getTitle());
            print(root, "");
        } finally {
            if (server != null) server.stop();
        }
    }

    /**
     * Counts the row views a RecyclerView has laid out, not its adapter items, and sums them over
     * every list in the tree.
     */
    private static int rowCount(View view) {
        if (view instanceof RecyclerView) return ((RecyclerView) view).getChildCount();
        int rows = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) rows += rowCount(group.getChildAt(i));
        }
        return rows;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Toolbar) {
            System.out.println(indent + "toolbar: " + ((Toolbar) view).getTitle());
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // The adapter count is the total number of rows, while only laid-out children are
            // printed, so "N rows" can exceed the number of row lines.
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            System.out.println(indent + "list, " + rows + " rows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(indent + "  row " + i + ": " + ScreenDriver.texts(list.getChildAt(i)).trim());
            }
            return;
        }
        // Only leaf views with an assigned id get a line; a group prints nothing itself, but its
        // children are still visited below.
        if (view.getId() != View.NO_ID && view.getId() > 0 && !(view instanceof ViewGroup)) {
            StringBuilder line = new StringBuilder(indent).append(name(view)).append(" (")
                .append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
            else if (view.getContentDescription() != null) line.append(" [").append(view.getContentDescription()).append(']');
            if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? " checked" : "");
            if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                // Printed as progress over max, for example " 30/100".
                line.append(" ").append(bar.getProgress()).append("/").append(bar.getMax());
            }
            if (!view.isEnabled()) line.append(" disabled");
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static String name(View view) {
        try {
            // An id that isn't a resource, such as a generated one, makes getResourceEntryName
            // throw Resources.NotFoundException; the raw id is then shown as "#" + id.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }
}
