/*
 * Drives the push-message service under Robolectric against StandInServer, which answers the web
 * API and AWS locally, and checks what a push shows and what a new token registers. Each test
 * starts the server, clears cached Cognito credentials and creates a fresh service. It reads
 * results from the shadow NotificationManager and the app's "DataStore" preferences. The
 * notification test then launches MainActivity with the notification's tap intent to see which tab
 * and page it opens. The token tests inspect the SNS endpoints and identities the server recorded.
 */
package com.rallatia.gofriend;

import static com.rallatia.gofriend.TestHost.dataStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private StandInServer standIn;
    private MyFirebaseMessagingService service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // Clearing a caching provider for the same pool and region drops any identity a previous
        // run cached, so the identity count checked later starts from a fresh login.
        new CognitoCachingCredentialsProvider(app, "YOUR_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1).clear();
        // create() runs the service's onCreate; the tests then call its callbacks directly instead
        // of through a Firebase delivery.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
    }

    /**
     * Every notification posted through the app's NotificationManager, as the Robolectric shadow
     * recorded it.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    @Config(qualifiers = "ja")
    public void aMessageOpensTheAppAtItsUrl() {
        // A StartUpCount of 1 marks an earlier launch, so MainActivity's first-launch choice of
        // tab 1 doesn't apply; notifyUrl is preset so the test can see the service empty it.
        dataStore().edit().putString("notifyUrl", "https://pokemongo-get.com/map").putInt("StartUpCount", 1).commit();
        Bundle data = new Bundle();
        // These gcm.n keys give the RemoteMessage a notification part with a title and body;
        // without them the message is data-only and shows nothing.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Raid");
        data.putString("gcm.n.body", "A raid starts");
        data.putString("url", "https://pokemongo-get.com/map");
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = notifications().get(0);
        assertEquals(1, notifications().size());
        assertEquals("channel_gofriend", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals("", dataStore().getString("notifyUrl", null));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // Building the activity from the saved tap intent replays the user's tap: tab 2 must be
        // selected and its BrowserFragment's WebView must have loaded the pushed address.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        BrowserFragment page = (BrowserFragment) MainActivityTest.page(activity, 2);
        assertEquals("https://pokemongo-get.com/map", shadowOf(page.webView).getLastLoadedUrl());

        // A second push's tap carries its own URL, not the first one's.
        data.putString("url", "https://go-friend.com/friend");
        // The count stays at 1, so the second push replaces the first notification, and its tap
        // intent holds the new url extra.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, notifications().size());
        assertEquals("https://go-friend.com/friend", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void aDataOnlyMessageShowsNothing() {
        Bundle data = new Bundle();
        data.putString("url", "https://pokemongo-get.com/map");
        // Only a url entry and no notification keys, so the service must post nothing.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewTokenRegistersTheDevice() {
        // The server records one endpoint under the platform application path with a generated
        // last segment; its key is the ARN the service must store beside the token.
        service.onNewToken("token-A");
        String arn = standIn.aws.endpoints.keySet().iterator().next();
        assertTrue(arn.startsWith("arn:aws:sns:ap-northeast-1:YOUR_ACCOUNT_ID:endpoint/GCM/YOUR_PLATFORM_APPLICATION/"));
        assertEquals("token-A", dataStore().getString("DeviceToken", null));
        assertEquals(arn, dataStore().getString("EndpointArn", null));
        assertEquals(1, standIn.aws.identities.size());
    }

    @Test
    public void anEndpointThatExistsWithOtherAttributesIsReused() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Token", "token-B");
        attributes.put("Enabled", "false");
        String arn = "arn:aws:sns:ap-northeast-1:YOUR_ACCOUNT_ID:endpoint/GCM/YOUR_PLATFORM_APPLICATION/old";
        // The server already holds an endpoint for the same token, but disabled; the service must
        // adopt that ARN and re-enable it instead of creating a second endpoint.
        standIn.aws.endpoints.put(arn, attributes);
        service.onNewToken("token-B");
        assertEquals(arn, dataStore().getString("EndpointArn", null));
        assertEquals("true", attributes.get("Enabled"));
        assertEquals(1, standIn.aws.endpoints.size());
    }

    @Test
    public void anyOtherFailureKeepsTheStoredValues() {
        dataStore().edit().putString("DeviceToken", "old").putString("EndpointArn", "old-arn").commit();
        // An empty token makes registration fail; DeviceToken and EndpointArn must keep their
        // earlier values.
        service.onNewToken("");
        assertEquals("old", dataStore().getString("DeviceToken", null));
        assertEquals("old-arn", dataStore().getString("EndpointArn", null));
    }
}
