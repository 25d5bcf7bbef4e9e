package com.rallatia.gofriend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(page(activity, i).getClass().getSimpleName());
        }
        return titles;
    }

    // The page that the adapter placed at a position
    static Fragment page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    @Config(qualifiers = "ja")
    public void startsWithTheFiveJapaneseTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Invite", "GO Friend", "Map", "Board", "Settings",
                "RaidWebFragment", "GoFriendWebFragment", "BrowserFragment", "BoardFragment", "PushSettingsFragment"),
                tabs(activity));
    }

    @Test
    public void startsWithTheFiveOtherTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Raid", "Friends", "Chat", "Profile", "Settings",
                "RaidWebFragment", "FriendWebFragment", "ChatFragment", "WebBrowserFragment", "PushSettingsFragment"),
                tabs(activity));
    }
}
