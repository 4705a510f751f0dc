package me.lanvatia.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.lanvatia.karaoke.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that Robolectric leaves to its caller: starting the launcher activity, the
 * activities and services that the app starts, and a TabActivity's tabs; and the network's state.
 */
public class Host {
    /** Android's start of the app: the launcher activity, its splash, then the main screen. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = build(launch).setup().get();
        // Runs tasks posted up to 1500 ms ahead, which must cover the splash's delay before it
        // starts the main screen.
        idleFor(1500);
        // Throws ClassCastException if the splash started anything but MainActivity.
        return (MainActivity) startNext(welcome);
    }

    /** Builds the activity that the given one started last. */
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // null when the activity started nothing.
        return next == null ? null : build(next).setup().get();
    }

    /** Runs the services that the app started: Robolectric only records a startService. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call consumes a recorded start, so services started while this runs are run too,
        // and none twice.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // A new service instance per intent, so onCreate runs each time; flags 0, startId
                // 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(intent.toString(), e);
            }
        }
    }

    /** Turns the network that Robolectric's ConnectivityManager reports off or on. */
    public static void setNetwork(boolean bConnected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // null means no active network.
        shadowOf(connectivity).setActiveNetworkInfo(bConnected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Builds the activity of a tab, with the TabActivity as its parent. */
    public static Activity tab(TabActivity host, String tag) {
        TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
        ActivityController<? extends Activity> controller = build(shadowOf(spec).getContentAsIntent());
        // Set before setup so the tab activity already has its TabActivity parent in onCreate.
        shadowOf(controller.get()).setParent(host);
        return controller.setup().get();
    }

    public static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** What each row of a list shows: a song and its singer, or a name, a section header or a footer text. */
    public static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes each row a fresh view.
            View row = adapter.getView(i, null, list);
            TextView song = (TextView) row.findViewById(R.id.text_song_name);
            if (song != null) {
                // Written as song/singer, such as "晴天/林夏".
                rows.add(song.getText() + "/" + ((TextView) row.findViewById(R.id.text_singer_name)).getText());
            } else {
                // Other rows add the text of each of these views they have, in this order.
                for (int id : new int[] {R.id.text_name, R.id.text_header, R.id.text_songs_count}) {
                    if (row.findViewById(id) != null) {
                        rows.add(((TextView) row.findViewById(id)).getText().toString());
                    }
                }
            }
        }
        return rows;
    }

    /** Runs the main looper until the condition holds, as work on other threads posts to it. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what other threads posted to the main looper, such as an AsyncTask's
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A short sleep gives the worker threads time between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long msec) {
        ShadowLooper.idleMainLooper(msec, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A tap on a list row, or on its footer, with the view that the list shows there. */
    public static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Runs what the click posted.
        idleFor(0);
    }

    /** Opens a row's context menu, which the window shows as a dialog. */
    public static void contextMenu(ListView list, int position) {
        // Makes the list build its child views, so getChildAt finds the row; the child index
        // counts from the first visible position.
        shadowOf(list).populateItems();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** The item of that title in the menu dialog shown last. */
    public static MenuItem menuItem(String title) {
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        return (MenuItem) items.getItem(indexOf(items, title));
    }

    /** Picks the item of that title in the menu dialog shown last. */
    public static void pick(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(indexOf(menu.getListView().getAdapter(), title));
        idleFor(0);
    }

    private static int indexOf(ListAdapter items, String title) {
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                return i;
            }
        }
        // Throws rather than returning -1, so the missing title shows in the failure.
        throw new AssertionError("no menu item " + title);
    }

    /** Presses a button of the dialog shown last. */
    public static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idleFor(0);
    }
}
