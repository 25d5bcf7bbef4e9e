/*
 * Drives the push tab of MainActivity against a local server whose webApi maps hold the map and
 * raid flags, the posted versions and the shares. setUp starts that server and stores token-1 and
 * arn-1 as DeviceToken and EndpointArn. start launches the activity and waits for the two requests
 * the tab sends when it is shown. The checks read the "pushPokemapi" and "push_raid_switch"
 * preferences and the snackbar text. They cover server-set state, user flips, NG answers,
 * malformed bodies and an unreachable server.
 */
package app.chat;

import static com.rallatia.gofriend.TestHost.dataStore;
import static com.rallatia.gofriend.TestHost.snackbar;
import static com.rallatia.gofriend.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.rallatia.gofriend.MainActivity;
import com.rallatia.gofriend.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private StandInServer standIn;
    private MainActivity activity;
    private Switch mapSwitch;
    private Switch raidSwitch;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // Stored before any activity starts, so the tab's first requests carry these values.
        dataStore().edit().putString("DeviceToken", "token-1").putString("EndpointArn", "arn-1").commit();
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
    }

    // Starts the app; the push tab asks the server for both flags as it is shown.
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        mapSwitch = activity.findViewById(R.id.pushSwitch_pokemapi);
        raidSwitch = activity.findViewById(R.id.pushSwitch_raid);
        // At least two, because the map status read and the raid "get" both come from onResume.
        until(() -> standIn.server.getRequestCount() >= 2);
    }

    private String pref(String key) {
        return dataStore().getString(key, null);
    }

    @Test
    public void showingTheTabSetsBothSwitchesFromTheServer() {
        // The map flag is keyed by token and endpoint together, the raid flag by token alone.
        standIn.webApi.mapPush.put("token-1 arn-1", "1");
        standIn.webApi.raidPush.put("token-1", "1");
        start();
        until(() -> mapSwitch.isChecked() && raidSwitch.isChecked());
        // The map answer is also kept locally under "pushPokemapi".
        assertEquals("1", pref("pushPokemapi"));
    }

    @Test
    public void flippingTheMapSwitchStoresTheFlag() {
        start();
        // With no flag on the server, the first status read stores "0"; the click is made only
        // once that answer has landed.
        until(() -> "0".equals(pref("pushPokemapi")));
        mapSwitch.performClick();
        until(() -> "1".equals(pref("pushPokemapi")));
        assertEquals("1", standIn.webApi.mapPush.get("token-1 arn-1"));
    }

    @Test
    public void mapSwitchNgShowsItsMessageAndStoresNothing() {
        // An empty endpoint makes the server answer NG for the map switch.
        dataStore().edit().putString("EndpointArn", "").commit();
        start();
        mapSwitch.performClick();
        until(() -> snackbar(activity) != null);
        assertEquals(activity.getString(R.string.gofriend_tabselect_message), snackbar(activity));
        // A null value shows that neither the status read on start nor the click wrote the key.
        assertNull(pref("pushPokemapi"));
        assertTrue(standIn.webApi.mapPush.isEmpty());
    }

    @Test
    public void flippingTheRaidSwitchStoresTheFlag() {
        start();
        raidSwitch.performClick();
        until(() -> "1".equals(pref("push_raid_switch")));
        assertEquals("1", standIn.webApi.raidPush.get("token-1"));
    }

    @Test
    public void raidNgMessagesAreShown() {
        start();
        RemoteApi api = new RemoteApi();
        // NG: no registration for an empty token; NG-E: no endpoint
        api.updateRaidPush(raidSwitch, "1", "", "arn-1", "", "en", "set", mapSwitch, activity.getResources(), activity);
        until(() -> snackbar(activity) != null);
        assertEquals(activity.getString(R.string.invitation_raid_tabselect_message), snackbar(activity));
        // each answer is awaited, so no later snackbar replaces the next one
        until(() -> snackbar(activity) == null);
        api.updateRaidPush(raidSwitch, "1", "token-1", "", "", "en", "set", mapSwitch, activity.getResources(), activity);
        until(() -> snackbar(activity) != null);
        assertEquals(activity.getString(R.string.invitation_raid_tabselect_message), snackbar(activity));
        // an unknown message is shown as the server sent it
        api.updateRaidPush(raidSwitch, "2", "token-1", "arn-1", "", "en", "set", mapSwitch, activity.getResources(), activity);
        until(() -> "Invalid push value: 2".equals(snackbar(activity)));
        // None of the three failed sets stored the raid flag, either locally or on the server.
        assertNull(pref("push_raid_switch"));
        assertTrue(standIn.webApi.raidPush.isEmpty());
    }

    @Test
    public void versionPlugsAndSharesReachTheServer() {
        RemoteApi api = new RemoteApi();
        api.postAppVersion("token-1", "cookie", "1.2");
        api.fetchPlugs("token-1", "cookie");
        api.postFacebookShare("token-1", "cookie", "ja");
        // The message shows only that the plugs answer arrived, so the request count is awaited as
        // well to cover the version and share posts.
        until(() -> api.message.equals("plugs:1") && standIn.server.getRequestCount() == 3);
        assertEquals("1.2", standIn.webApi.versions.get("token-1"));
        // Shares are recorded as token and language pairs.
        assertEquals("[token-1 ja]", standIn.webApi.shares.toString());
    }

    @Test
    public void emptyOrMalformedAnswersAndNoServer() throws Exception {
        start();
        until(() -> "0".equals(pref("pushPokemapi")));
        standIn.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Status reads, whose body contains "getpush", get an empty answer; every other
                // request, including one with no body, gets malformed JSON.
                return new MockResponse().setBody(request.getBody().size() > 0 && request.getBody().readUtf8().contains("getpush") ? "" : "{oops");
            }
        });
        RemoteApi api = new RemoteApi();
        // Checked beforehand, so the assertion below shows that the empty status answer left the
        // switch untouched.
        mapSwitch.setChecked(true);
        api.checkPushStatus(mapSwitch, "token-1", "arn-1", activity);
        until(() -> standIn.server.getRequestCount() >= 3);
        assertTrue(mapSwitch.isChecked());
        // The stored flag also keeps the "0" from the first status read.
        assertEquals("0", pref("pushPokemapi"));

        api.updatePushSetting("1", "token-1", "arn-1", mapSwitch, activity.getResources(), activity);
        until(() -> snackbar(activity) != null);
        // A malformed answer to an update shows the busy message and stores nothing.
        assertEquals(activity.getString(R.string.server_busy_message), snackbar(activity));
        assertEquals("0", pref("pushPokemapi"));
    }

    @Test
    public void aServerThatCantBeReachedShowsBusy() throws Exception {
        start();
        // With the server stopped, the raid set can't connect, and that failure shows the same
        // busy message.
        standIn.stop();
        raidSwitch.performClick();
        until(() -> snackbar(activity) != null);
        assertEquals(activity.getString(R.string.server_busy_message), snackbar(activity));
        assertFalse("1".equals(pref("push_raid_switch")));
        // Restarted so that tearDown stops a running server rather than the one already stopped.
        standIn = StandInServer.start();
    }
}
