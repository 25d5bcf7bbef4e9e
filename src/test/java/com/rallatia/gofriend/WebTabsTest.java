/*
 * Checks how MainActivity picks its tab and how each web page treats links, launch URLs and the
 * back key. launch() builds the activity with an optional url extra and clears the intents started
 * during setup. route() hands a link to a page's WebViewClient as WebView would, then reports
 * whether the page took it and which tab ends up selected. placed() and viewed() show the fragment
 * now in a container with its loaded address, and the intent sent out to other apps. Tabs hold
 * different page classes in Japanese and other locales, so both are tested.
 */
package com.rallatia.gofriend;

import static com.rallatia.gofriend.TestHost.dataStore;
import static com.rallatia.gofriend.TestHost.findWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    /**
     * The fixed user agent a page switches to when routed to a sign-in address.
     */
    private static final String SIGN_IN_AGENT = "Mozilla/5.0 AppleWebKit/537.36 Chrome/102.0.5005.115 Mobile Safari/537.36";
    private MainActivity activity;

    private MainActivity launch(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null) intent.putExtra("url", url);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drops intents started during setup so viewed() reports only those a route causes.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private int selected() {
        return ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition();
    }

    private WebView web(int tab) {
        return findWebView(MainActivityTest.page(activity, tab).getView());
    }

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    // What was placed into a container, and the address it loaded
    private String placed(int containerId) {
        // Runs pending fragment transactions first so the container holds the fragment a route
        // just placed.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(containerId);
        return f.getClass().getSimpleName() + " " + loaded(findWebView(f.getView()));
    }

    // A link followed in a page, as WebView asks its client; then the tab that shows
    private String route(int tab, String url) {
        WebView webView = web(tab);
        // Every method called on the proxy returns the link's Uri, which is what getUrl needs to
        // return.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // true means the page handled the link itself (switched tab, changed settings and loaded
        // it, or sent it out); false lets WebView load it in place.
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        shadowOf(Looper.getMainLooper()).idle();
        return taken + " " + selected();
    }

    private String viewed() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes what it returns, so null means nothing was started since
        // the last call.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    @Config(qualifiers = "ja")
    public void launchUrlsOpenTheirTabs() {
        // With StartUpCount at 1 this is not a first launch, so only the launch URL decides the
        // tab: raid_invite gives tab 0, the friend site tab 1, the map page tab 2.
        dataStore().edit().putInt("StartUpCount", 1).commit();
        launch("https://pokemongo-get.com/raid_invite/12");
        assertEquals(0, selected());
        launch("https://go-friend.com/user/3");
        assertEquals(1, selected());
        assertEquals("https://go-friend.com/user/3", loaded(web(1)));
        launch("https://pokemongo-get.com/map?x=1");
        assertEquals(2, selected());
        assertEquals("https://pokemongo-get.com/map?x=1", loaded(web(2)));
        // the same URL is not routed twice
        launch("https://pokemongo-get.com/map?x=1");
        assertEquals(0, selected());
        assertEquals("https://pokemongo-get.com/", loaded(web(2)));
    }

    @Test
    @Config(qualifiers = "ja")
    public void onlyTheFirstLaunchSelectsTheFriendTab() {
        // With no stored count the first launch selects tab 1 and stores StartUpCount 1; the next
        // launch opens on tab 0.
        launch(null);
        assertEquals(1, selected());
        assertEquals(1, dataStore().getInt("StartUpCount", 0));
        launch(null);
        assertEquals(0, selected());
    }

    @Test
    @Config(qualifiers = "ja")
    public void returnedUrlsOpenTheirTabs() {
        launch(null);
        // A pokemapiUrl result is routed like a launch URL, and the stored pokemapiUrl is emptied;
        // board paths place a BoardFragment on tab 3, other paths on that host a BrowserFragment
        // on tab 2.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("pokemapiUrl", "https://pokemongo-get.com/raid_invite/5"));
        assertEquals(0, selected());
        assertEquals("", dataStore().getString("pokemapiUrl", null));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("pokemapiUrl", "https://pokemongo-get.com/board/7"));
        assertEquals(3, selected());
        assertEquals("BoardFragment https://pokemongo-get.com/board/7", placed(R.id.webView_board));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("pokemapiUrl", "https://pokemongo-get.com/spot/9"));
        assertEquals(2, selected());
        assertEquals("BrowserFragment https://pokemongo-get.com/spot/9", placed(R.id.webView_pokemapi));
        // A result without the extra leaves the selected tab as it was.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(2, selected());
    }

    @Test
    @Config(qualifiers = "ja")
    public void pagesWithoutArgumentsReadTheViewModel() {
        launch(null);
        // Fragments created without arguments read their address from the activity's shared
        // InfoViewModel, so its fields must be set before commitNow.
        InfoViewModel model = new ViewModelProvider(activity).get(InfoViewModel.class);
        model.board_send = "https://board-site.example/board/2";
        model.url_send = "https://pokemongo-get.com/x";
        activity.getSupportFragmentManager().beginTransaction().add(R.id.webView_board, new BoardFragment())
                .add(R.id.webView_pokemapi, new BrowserFragment()).commitNow();
        assertEquals("BoardFragment https://board-site.example/board/2", placed(R.id.webView_board));
        assertEquals("BrowserFragment https://pokemongo-get.com/x", placed(R.id.webView_pokemapi));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japanesePagesRouteLinks() {
        launch(null);
        // map tab (BrowserFragment)
        assertEquals("true 1", route(2, "https://go-friend.com/u/1"));
        assertEquals("GoFriendWebFragment https://go-friend.com/u/1", placed(R.id.webView));
        assertEquals("true 3", route(2, "https://pokemongo-get.com/board/1"));
        assertEquals("BoardFragment https://pokemongo-get.com/board/1", placed(R.id.webView_board));
        // raid_invite paths are not taken by the page, yet end with tab 0 selected.
        assertEquals("false 0", route(2, "https://pokemongo-get.com/raid_invite/1"));
        String agent = web(2).getSettings().getUserAgentString();
        // Setting the agent to "plain" isolates what a same-host link appends: " GOFRIEND Android
        // pv", after which the page loads the link itself.
        web(2).getSettings().setUserAgentString("plain");
        assertEquals("true 0", route(2, "https://pokemongo-get.com/spot"));
        assertEquals("plain GOFRIEND Android pv", web(2).getSettings().getUserAgentString());
        assertEquals("https://pokemongo-get.com/spot", loaded(web(2)));
        // Sign-in hosts swap in SIGN_IN_AGENT; the agent saved at setup already carried the
        // marker.
        assertEquals("true 0", route(2, "https://accounts.google.com/o"));
        assertEquals(SIGN_IN_AGENT, web(2).getSettings().getUserAgentString());
        assertTrue(agent.endsWith(" GOFRIEND Android pv"));
        // Other hosts go out as an ACTION_VIEW intent while the tab stays put.
        assertEquals("true 0", route(2, "https://example.org/"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/", viewed());

        // board tab (BoardFragment), from a tab two away from the friend tab
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        // On the Japanese board page, portal links are placed in the friend container and switch
        // to tab 1.
        assertEquals("true 1", route(3, "https://portal.example/p/1"));
        assertEquals("GoFriendWebFragment https://portal.example/p/1", placed(R.id.webView));
        assertEquals("false 0", route(3, "https://board-site.example/raid_invite/2"));
        // The board page lets mixed content load in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web(3).getSettings().getMixedContentMode());
        // the board's own agent gets the longer marker once, loaded here in place of the link
        assertEquals("true 0", route(3, "https://board-site.example/other"));
        assertTrue(web(3).getSettings().getUserAgentString().endsWith(" GOFRIEND Android GOFRIEND Android pv"));
        assertEquals("https://board-site.example/other", loaded(web(3)));
        // Once its agent carries the marker, further board links return false and load in place.
        assertEquals("false 0", route(3, "https://board-site.example/next"));
        assertEquals("true 0", route(3, "https://api.twitter.com/auth"));
        assertEquals(SIGN_IN_AGENT, web(3).getSettings().getUserAgentString());
        assertEquals("https://api.twitter.com/auth", loaded(web(3)));
        // Non-web schemes such as mailto also go out as ACTION_VIEW.
        assertEquals("true 0", route(3, "mailto:a@b.example"));
        assertEquals(Intent.ACTION_VIEW + " mailto:a@b.example", viewed());

        // friend tab (GoFriendWebFragment): image links open the preview
        assertEquals("true 0", route(1, "https://go-friend.com/img/a.jpg"));
        // On the friend page an image address starts ImagePreviewActivity with the address as
        // IMGURL instead of loading it.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("https://go-friend.com/img/a.jpg", preview.getStringExtra("IMGURL"));
        // Plain pages on the friend site load in place and start nothing.
        assertEquals("false 0", route(1, "https://go-friend.com/page"));
        assertNull(viewed());
    }

    @Test
    public void otherPagesRouteLinks() {
        launch(null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        // profile tab (WebBrowserFragment), three tabs away from the raid tab
        assertEquals("true 0", route(3, "https://portal.example/invitation_raid_bbs/4"));
        assertEquals("RaidWebFragment https://portal.example/invitation_raid_bbs/4", placed(R.id.webView_raid));
        assertEquals("true 2", route(3, "https://portal.example/chat_global/1"));
        assertEquals("ChatFragment https://portal.example/chat_global/1", placed(R.id.webView_chat));
        // Other portal paths load in place; foreign hosts go out as ACTION_VIEW and leave the tab
        // where it was.
        assertEquals("false 2", route(3, "https://portal.example/x"));
        assertEquals("true 2", route(3, "https://example.org/a"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/a", viewed());

        // friend tab (FriendWebFragment)
        assertEquals("true 0", route(1, "https://portal.example/invitation_raid_bbs/5"));
        assertEquals("RaidWebFragment https://portal.example/invitation_raid_bbs/5", placed(R.id.webView_raid));
        assertEquals("true 2", route(1, "https://portal.example/chat_global/2"));
        assertEquals("ChatFragment https://portal.example/chat_global/2", placed(R.id.webView_chat));
        assertEquals("false 2", route(1, "https://portal.example/y"));
        assertEquals("true 2", route(1, "https://example.org/b"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/b", viewed());

        // chat tab (ChatFragment)
        assertEquals("true 0", route(2, "https://app-portal.example/invitation_raid_bbs/6"));
        assertEquals("RaidWebFragment https://app-portal.example/invitation_raid_bbs/6", placed(R.id.webView_raid));
        assertEquals("false 0", route(2, "https://app-portal.example/z"));
        assertEquals("true 0", route(2, "https://example.org/c"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/c", viewed());

        // raid tab (RaidWebFragment)
        assertEquals("false 0", route(0, "https://portal.example/invitation_raid_bbs/7"));
        assertEquals("true 0", route(0, "https://example.org/d"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/d", viewed());
    }

    private static void back(WebView webView) {
        // WebView keeps its OnKeyListener in View's private ListenerInfo, so both fields are read
        // by reflection.
        Object info = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(info, "mOnKeyListener");
        // The down event is not consumed; only the up event handles the back press.
        assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backKeyOnEveryPage() {
        // For each of the four tabs: with history, back goes back exactly once; without history,
        // it opens a quit dialog, and its negative button keeps the activity open.
        for (int tab = 0; tab < 4; tab++) {
            WebView webView = web(tab);
            shadowOf(webView).setCanGoBack(true);
            back(webView);
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            shadowOf(webView).setCanGoBack(false);
            back(webView);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertFalse(activity.isFinishing());
        }
        // The quit dialog's positive button must finish the activity.
        back(web(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void backKeyOnJapanesePages() {
        launch(null);
        backKeyOnEveryPage();
    }

    @Test
    public void backKeyOnOtherPages() {
        launch(null);
        backKeyOnEveryPage();
    }
}
