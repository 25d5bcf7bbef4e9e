/*
 * Shows two push switches and keeps them in step with the server through RemoteApi. On each resume
 * it asks the server for the map switch's state and sends a raid "get". Each click by the user
 * sends that switch's new state as "1" or "0". Every request carries the device token and endpoint
 * ARN read from the "DataStore" preferences, which default to "" when absent. The raid request
 * also carries the board's cookie and the device language.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.rallatia.gofriend.R;

import java.util.Locale;

/**
 * Push settings tab (tab 4): the map and raid push switches, kept in step with the server.
 */
public class PushSettingsFragment extends Fragment {
    private final RemoteApi remoteApi = new RemoteApi();
    private Switch mapSwitch;
    private Switch raidSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_settings, container, false);
        mapSwitch = view.findViewById(R.id.pushSwitch_pokemapi);
        raidSwitch = view.findViewById(R.id.pushSwitch_raid);
        // Click listeners fire only for the user's flips, not for setChecked from a server answer.
        mapSwitch.setOnClickListener(v -> remoteApi.updatePushSetting(mapSwitch.isChecked() ? "1" : "0",
                pref("DeviceToken"), pref("EndpointArn"), view, getResources(), requireActivity()));
        raidSwitch.setOnClickListener(v -> updateRaidPush(raidSwitch.isChecked() ? "1" : "0", "set"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        remoteApi.checkPushStatus(mapSwitch, pref("DeviceToken"), pref("EndpointArn"), requireActivity());
        updateRaidPush("", "get");
    }

    private void updateRaidPush(String push, String type) {
        // getCookie gives null when no cookie is stored for the board, so an empty string is
        // passed in its place.
        String cookieId = CookieManager.getInstance().getCookie("https://portal.example/invitation_raid_bbs/");
        remoteApi.updateRaidPush(raidSwitch, push, pref("DeviceToken"), pref("EndpointArn"), cookieId == null ? "" : cookieId,
                Locale.getDefault().getLanguage(), type, getView(), getResources(), requireActivity());
    }

    // MyFirebaseMessagingService が保存したトークンとエンドポイント
    private String pref(String key) {
        // Read again on every call rather than kept in a field, so a token saved after the view
        // was built is still picked up.
        SharedPreferences dataStore = requireActivity().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        return dataStore.getString(key, "");
    }
}
