/*
 * Connects Firebase Cloud Messaging to the app: each new token is registered as an Amazon SNS
 * platform endpoint, and each incoming notification message is shown as a system notification that
 * opens MainActivity. Registration builds an SNS client from Cognito credentials, creates or
 * recovers the endpoint ARN, stores token and ARN in the DataStore preferences, then enables the
 * endpoint. Message handling clears notifyUrl in the same preferences, so MainActivity treats the
 * next url extra as new.
 */
package com.rallatia.gofriend;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Returns the ARN of the endpoint for this token. When SNS rejects the create with
     * InvalidParameterException, the ARN is recovered from the error text if it reports an
     * existing endpoint for the token; any other message is rethrown.
     */
    private String createPlatformEndpoint(String deviceToken, AmazonSNSClient snsClient) {
        String endpointArn;

        try {
            System.out.println("Creating platform endpoint with token " + deviceToken);
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn("arn:aws:sns:ap-northeast-1:YOUR_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION").withToken(deviceToken);
            CreatePlatformEndpointResult cpeRes = snsClient
                    .createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            Pattern p = Pattern
                    .compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same [Tt]oken.*");
            // matches() requires the whole message to fit the pattern, and group 1 stops at the
            // first space after the ARN, so trailing text is left out.
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token, but with
                // additional custom data that
                // createEndpoint doesn't want to overwrite. Just use the
                // existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        }

        return endpointArn;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void showNotification(String messageTitle, String messageBody, String url) {
        // MainActivity reads this url extra in onCreate; it is null when the data payload has no
        // url key, and MainActivity then skips routing. CLEAR_TOP drops any activities stacked
        // above an existing MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        // Android 12 and above require an explicit mutability flag, hence IMMUTABLE there. Request
        // code 0 with UPDATE_CURRENT makes every notification share one PendingIntent whose extras
        // are overwritten with the latest url.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Log.d("url", "url_send:" + "immutable");
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Log.d("url", "url_send:" + "one shot");
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder;

        // The channel id is only set from Android 8 on, where it names the channel MainActivity
        // creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_name).setContentTitle(messageTitle).setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent).setChannelId("channel_gofriend");
        } else {
            mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_name).setContentTitle(messageTitle).setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 replaces the previous notification, so only the latest message stays
        // visible, matching the shared PendingIntent above.
        manager.notify( 0, mBuilder.build());
    }

    /**
     * Any Exception from credentials, endpoint creation or the attribute update is caught and only
     * logged. Preferences are written before the attribute update, so they keep the new token and
     * ARN even if that last call fails.
     */
    private void registerDeviceToken(String token) {
        try {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(), // Context
                    "YOUR_IDENTITY_POOL_ID", // IdentityPoolId
                    Regions.AP_NORTHEAST_1 // Region
            );

            AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);
            snsClient.setEndpoint("https://sns.ap-northeast-1.amazonaws.com");

            String endpointArn = createPlatformEndpoint(token, snsClient);

            // SNSDatastore保存
            SharedPreferences SNSData=getSharedPreferences("DataStore", MODE_PRIVATE);
            SharedPreferences.Editor editSNS = SNSData.edit();
            editSNS.putString("DeviceToken", token);
            editSNS.putString("EndpointArn", endpointArn);
            editSNS.apply();

            Log.i("DeviceTokenArray",token);
            Log.i("EndpointArnArray",endpointArn);

            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", token);
            attribs.put("Enabled", "true");
            // Writing Token and Enabled=true brings an existing endpoint up to date with the
            // current token and turns it back on if SNS had disabled it.
            snsClient.setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs));

        } catch (Exception e) {
            Log.i("firebase","ferr:"+e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        // Only messages carrying a notification payload are handled; data-only messages do nothing
        // here.
        if (remoteMessage.getNotification() != null) {
            // 初回のみ受け取り防止用
            SharedPreferences dataStore=getSharedPreferences("DataStore", MODE_PRIVATE);
            SharedPreferences.Editor edit = dataStore.edit();
            // Clearing notifyUrl lets MainActivity route this message's URL even when it equals
            // the last one handled.
            edit.putString("notifyUrl", "");
            edit.apply();

            Map<String, String> data = remoteMessage.getData();

            String messageTitle = remoteMessage.getNotification().getTitle();
            String messageBody = remoteMessage.getNotification().getBody();
            String url = data.get("url");


            showNotification(messageTitle, messageBody, url);

            Log.d("url", "url_onMessage:" + url);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each token refresh registers again, overwriting the stored DeviceToken and EndpointArn.
        registerDeviceToken(token);
    }
}
