package me.lanvatia.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import me.lanvatia.karaoke.activity.LocalTabActivity;
import me.lanvatia.karaoke.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, its host, from the launcher to the main screen, and
 * prints what the main screen shows. Run it with: mvn test -Dtest=KaraokeStart
 */
@RunWith(RobolectricTestRunner.class)
public class KaraokeStart {
    @Test
    public void start() {
        MainActivity main = Host.start();
        System.out.println("== " + main.getString(R.string.app_name) + ": main screen ==");
        // Robolectric's TabHost keeps the tabs' specs, not their views: each tab is visited in turn
        TabHost tabs = main.getTabHost();
        // Remembered so the screen is left on the tab it started with.
        int shown = tabs.getCurrentTab();
        for (int i = 0; ; i++) {
            tabs.setCurrentTab(i);
            // The loop ends at the first index where no tab tag is reported.
            if (tabs.getCurrentTabTag() == null) {
                break;
            }
            View indicator = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView();
            TextView title = (TextView) indicator.findViewById(R.id.tab_title);
            System.out.println("tab " + i + ": " + title.getText() + (i == shown ? "  (shown)" : ""));
        }
        tabs.setCurrentTab(shown);
        // This tag must match the one MainActivity gives the playlist tab.
        LocalTabActivity local = (LocalTabActivity) Host.tab(main, "播放列表");
        ListAdapter list = local.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getView(i, null, local.getListView());
            TextView header = (TextView) row.findViewById(R.id.text_header);
            TextView name = (TextView) row.findViewById(R.id.text_name);
            // Section headers print in brackets, playlist names indented.
            System.out.println(header != null ? "[" + header.getText() + "]" : "  " + name.getText());
        }
    }
}
