// Stand-in for the app's web API (push-api.example and app-api.example pages that RemoteApi posts
// forms to): keeps the push flags, app versions, plugs and shares it is sent.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

public final class WebApiStandIn {
    // map push flag per "DeviceToken EndpointArn"
    public final Map<String, String> mapPush = Collections.synchronizedMap(new HashMap<>());
    // raid push flag per token
    public final Map<String, String> raidPush = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> versions = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Integer> plugs = Collections.synchronizedMap(new HashMap<>());
    public final List<String> shares = Collections.synchronizedList(new ArrayList<>());

    MockResponse answer(String path, Map<String, String> form) {
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> json = new HashMap<>();
        String token = form.getOrDefault("token", "");
        switch (page) {
            case "pokemapi_push_check_android.php":
                pokemapiPush(form, json);
                break;
            case "app_raid_push_post.php":
                raidPush(form, json);
                break;
            case "app_version_post.php":
                versions.put(token, form.get("appversion"));
                json.put("result", "OK");
                break;
            case "app_movie_get_plugs_post.php":
                int count = plugs.merge(token, 1, Integer::sum);
                json.put("result", "OK");
                json.put("msg", "plugs:" + count);
                break;
            case "app_fbshare_post.php":
                shares.add(token + " " + form.get("lang"));
                json.put("result", "OK");
                break;
            default:
                return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject(json).toString());
    }

    private void pokemapiPush(Map<String, String> form, Map<String, Object> json) {
        String token = form.getOrDefault("DeviceToken", "");
        String endpoint = form.getOrDefault("EndpointArn", "");
        if (token.isEmpty() || endpoint.isEmpty()) {
            ng(json, "NG", "トークンキーの取得に失敗");
            return;
        }
        String key = token + " " + endpoint;
        if ("getpush".equals(form.get("type"))) {
            json.put("result", "OK");
            json.put("pmu_pokemapi_push", mapPush.getOrDefault(key, "0"));
        } else if (isFlag(form.get("push"))) {
            mapPush.put(key, form.get("push"));
            json.put("result", "OK");
        } else {
            ng(json, "NG", "更新に失敗しました");
        }
    }

    private void raidPush(Map<String, String> form, Map<String, Object> json) {
        String token = form.getOrDefault("token", "");
        String type = form.getOrDefault("type", "");
        if (token.isEmpty()) {
            ng(json, "NG", "登録情報が見つかりませんでした。");
        } else if (form.getOrDefault("endpoint", "").isEmpty()) {
            ng(json, "NG-E", "Android:エンドポイントの状態の取得に失敗しました。");
        } else if (type.equals("get")) {
            json.put("push", raidPush.getOrDefault(token, "0"));
        } else if (isFlag(form.get("push"))) {
            raidPush.put(token, form.get("push"));
            json.put("result", "OK");
        } else {
            ng(json, "NG", "Invalid push value: " + form.get("push"));
        }
    }

    private static boolean isFlag(String push) {
        return "0".equals(push) || "1".equals(push);
    }

    private static void ng(Map<String, Object> json, String result, String msg) {
        json.put("result", result);
        json.put("msg", msg);
    }
}
