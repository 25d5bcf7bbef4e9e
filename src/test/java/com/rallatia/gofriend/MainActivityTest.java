/*
 * Launches MainActivity under Robolectric and checks its tab strip. tabs lists each tab's title,
 * then each page's class name; for a page with a WebView it also adds the last URL that view
 * loaded. The Japanese locale gets the friend, map and board pages. The default locale gets a
 * different set in the same five slots, again with the raid board first and push settings last.
 */
package com.rallatia.gofriend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> tabs(MainActivity activity) {
        // Drains the main looper so that pending tab and page set-up has run before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Fragment page = page(activity, i);
            WebView webView = TestHost.findWebView(page.getView());
            // A page with no WebView, such as push settings, contributes just its class name.
            titles.add(page.getClass().getSimpleName() + (webView == null ? "" : " " + shadowOf(webView).getLastLoadedUrl()));
        }
        return titles;
    }

    // The page that the adapter placed at a position
    static Fragment page(MainActivity activity, int position) {
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id, a colon
        // and the position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    @Config(qualifiers = "ja")
    public void startsWithTheFiveJapaneseTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Invite", "GO Friend", "Map", "Board", "Settings",
                "RaidWebFragment https://portal.example/invitation_raid_bbs/", "GoFriendWebFragment https://go-friend.com/",
                "BrowserFragment https://pokemongo-get.com/", "BoardFragment https://board-site.example/board/", "PushSettingsFragment"),
                tabs(activity));
    }

    /**
     * With no qualifier the default resources apply.
     */
    @Test
    public void startsWithTheFiveOtherTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Raid", "Friends", "Chat", "Profile", "Settings",
                "RaidWebFragment https://portal.example/invitation_raid_bbs/", "FriendWebFragment https://portal.example/friend_global",
                "ChatFragment https://app-portal.example/chat_global", "WebBrowserFragment https://portal.example/en_cardmarker/", "PushSettingsFragment"),
                tabs(activity));
    }
}
