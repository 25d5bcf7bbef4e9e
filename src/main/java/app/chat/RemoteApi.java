/*
 * Sends form-encoded POST requests to remote endpoints with OkHttp and reacts to the replies. Some
 * calls fire and forget, while others update a push-notification switch, store a flag in shared
 * preferences, or show a Snackbar. Each request method builds a fresh client and enqueues the
 * call, so it returns before the server answers, and results arrive in callbacks on OkHttp's
 * worker threads. Switch updates and the fetchPlugs result are posted to the main looper through a
 * Handler. All preference writes go through saveStringPref, and fetchPlugs leaves the server's
 * message in the public message field.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.rallatia.gofriend.MainActivity;
import com.rallatia.gofriend.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApi {
    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Empty until a fetchPlugs reply is parsed; after that it holds that reply's msg value,
     * written on the main thread. A caller reading it right after fetchPlugs returns still sees
     * the earlier value.
     */
    public String message = "";

    /**
     * Shows a short Snackbar anchored to view. A null view does nothing, and any exception from
     * making or showing the Snackbar is swallowed.
     */
    public void showSnackbar(View view, String message) {
        try {
            if (view != null) {
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the push server whether push is enabled for this device and copies the answer into both
     * the switch and the pushPokemapi preference. A reply field of "1" means on, and anything else
     * means off. Network failures and empty replies leave both untouched.
     */
    public void checkPushStatus(Switch pushSwitch, String deviceToken, String endpointArn, Activity activity) {
        try {
            String url = "https://push-api.example/wp-content/themes/simplicity2-child/app/pokemapi_push_check_android.php";
            FormBody body = new FormBody.Builder()
                    .add("type", "getpush")
                    .add("DeviceToken", deviceToken)
                    .add("EndpointArn", endpointArn)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reading the body consumes it, so the string is taken here on the worker
                    // thread; the lambda below runs later on the main thread.
                    final String responseStr = response.body().string();

                    // Returning early on an empty body keeps it away from the JSON parser, so the
                    // switch and the preference stay as they are.
                    if (responseStr.equals("")) {
                        return;
                    }

                    // The switch may only be changed on the UI thread, so parsing and the update
                    // are posted to the main looper.
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> {

                        try {
                            JSONObject resObj = new JSONObject(responseStr);
                            String getPush = resObj.getString("pmu_pokemapi_push");
                            if (getPush.equals("1")) {
                                pushSwitch.setChecked(true);
                                saveStringPref(activity, "pushPokemapi", "1");
                            } else {
                                pushSwitch.setChecked(false);
                                saveStringPref(activity, "pushPokemapi", "0");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                }

            });

        } catch (Exception ignored) {
        }

    }

    /**
     * Reads or writes the raid push setting depending on type. With "get", the reply's push field
     * can turn the switch on. Any other type is treated as an update, and its result decides
     * between an error Snackbar and saving push under push_raid_switch. Transport failures,
     * malformed JSON and exceptions while building the request all end in the generic server-busy
     * Snackbar.
     */
    public void updateRaidPush(Switch pushSwitch, String push, String token, String endPoint, String cookieId, String lang, String type, View view, Resources resources, Activity activity) {
        try {
            String url = "https://app-api.example/wp-content/themes/simplicity2-child/app/app_raid_push_post.php";
            FormBody body = new FormBody.Builder()
                    .add("token", token)
                    .add("endpoint", endPoint)
                    .add("cookieid", cookieId)
                    .add("push", push)
                    .add("lang", lang)
                    .add("type", type)
                    .add("apptype", "3")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // Shown from OkHttp's callback thread when the request cannot complete, such
                    // as with no network or a timeout.
                    showSnackbar(view, resources.getString(R.string.server_busy_message));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final String responseStr = response.body().string();
                        JSONObject resObj = new JSONObject(responseStr);
                        // Only this branch posts to the main looper; the update branch below
                        // parses the reply and shows Snackbars on the OkHttp thread.
                        if (type.equals("get")) {
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(() -> {
                                String getPush = null;
                                try {
                                    getPush = resObj.getString("push");
                                    if (getPush.equals("1")) {
                                        pushSwitch.setChecked(getPush.equals("1"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });

                        } else {
                            String result = resObj.getString("result");
                            // Both NG and NG-E are failures; any other result value counts as
                            // success.
                            if (result.equals("NG") || result.equals("NG-E")) {
                                //NGの場合
                                String errorMsg;
                                int status = -1;

                                String msg = resObj.getString("msg");
                                // Maps each known server message text to a code so that the next
                                // switch can pick a localized string. Codes 5 and 4 give
                                // invitation_raid_tabselect_message, and codes 3 to 0 give the
                                // server-busy text.
                                switch (msg) {
                                    case "Android:エンドポイントの状態の取得に失敗しました。":
                                        status = 5;
                                        break;
                                    case "登録情報が見つかりませんでした。":
                                        status = 4;
                                        break;
                                    case "更新に失敗しました。お手数ですがもう一度お試しください。":
                                        status = 3;
                                        break;
                                    case "データベースアクセスエラー":
                                        status = 2;
                                        break;
                                    case "取得できませんでした。":
                                        status = 1;
                                        break;
                                    // An empty msg is grouped with the server-side failures, so it
                                    // shows the server-busy text rather than a blank Snackbar.
                                    case "":
                                        status = 0;
                                        break;
                                }

                                // unknown messages are shown as sent by the server
                                switch (status) {
                                    case 5:
                                    case 4:
                                        errorMsg = resources.getString(R.string.invitation_raid_tabselect_message);
                                        break;
                                    case 3:
                                    case 2:
                                    case 1:
                                    case 0:
                                        errorMsg = resources.getString(R.string.server_busy_message);
                                        break;
                                    default:
                                        errorMsg = msg;
                                        break;
                                }
                                showSnackbar(view, errorMsg);

                            } else {
                                //OKの場合
                                saveStringPref(activity, "push_raid_switch", push);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSnackbar(view, resources.getString(R.string.server_busy_message));

                    }

                }

            });

        } catch (Exception ignored) {
            showSnackbar(view, resources.getString(R.string.server_busy_message));
        }

    }

    /**
     * Writes one string into the private preferences file with apply, which updates memory at once
     * and writes to disk in the background. Exceptions are swallowed, so a failed save is silent.
     */
    public void saveStringPref(Activity activity, String key, String saveStr) {
        try {
            // "DataStore" has to match the file name used wherever these keys are read.
            SharedPreferences pref = activity.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, saveStr);
            editor.apply();

        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the app version together with the token and cookie id. The reply is closed unread
     * and failures are ignored, so the caller gets no outcome.
     */
    public void postAppVersion(String token, String cookie_id, String appVersion) {
        try {
            String url = "https://app-api.example/wp-content/themes/simplicity2-child/app/app_version_post.php";
            FormBody body = new FormBody.Builder()
                    .add("token", token)
                    .add("cookieid", cookie_id)
                    .add("appversion", appVersion)
                    .add("apptype", "3")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing releases the connection, because the body is never read.
                    response.close();
                }

            });

        } catch (Exception ignored) {
        }

    }

    /**
     * Posts a setPlugs request and, once the reply arrives, stores its msg field in message on the
     * main thread. Transport errors leave message unchanged.
     */
    public void fetchPlugs(String token, String cookie_id) {
        try {
            String url = "https://app-api.example/wp-content/themes/simplicity2-child/app/app_movie_get_plugs_post.php";
            FormBody body = new FormBody.Builder()
                    .add("type", "setPlugs")
                    .add("apptype", "3")
                    .add("token", token)
                    .add("cookieid", cookie_id)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseStr = response.body().string();
                    // The raw reply is logged before parsing, so it appears even when the JSON is
                    // invalid.
                    Log.i(logTag, responseStr);

                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> {
                        try {
                            JSONObject res = new JSONObject(responseStr);
                            message = res.getString("msg");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the new push value to the push server. When the reply's result is anything but NG, it
     * saves swValue under pushPokemapi, the same key checkPushStatus writes. On NG the user sees a
     * Snackbar chosen from the reply's msg instead.
     */
    public void updatePushSetting(String swValue, String deviceToken, String endPoint, View view, Resources resources, Activity activity) {
        try {
            String url = "https://push-api.example/wp-content/themes/simplicity2-child/app/pokemapi_push_check_android.php";
            FormBody body = new FormBody.Builder()
                    .add("type", "setpush")
                    .add("push", swValue)
                    .add("DeviceToken", deviceToken)
                    .add("EndpointArn", endPoint)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    showSnackbar(view, resources.getString(R.string.server_busy_message));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final String responseStr = response.body().string();
                        JSONObject resObj = new JSONObject(responseStr);
                        String result = resObj.getString("result");
                        if (result.equals("NG")) {
                            String errorMsg;
                            String msg = resObj.getString("msg");
                            int status = -1;
                            // Two known messages and the empty string get codes. Code 2 shows
                            // gofriend_tabselect_message, and codes 1 and 0 show the server-busy
                            // text.
                            switch (msg) {
                                case "トークンキーの取得に失敗":
                                    status = 2;
                                    break;
                                case "更新に失敗しました":
                                    status = 1;
                                    break;
                                case "":
                                    status = 0;
                                    break;
                            }

                            // unknown messages are shown as sent by the server
                            switch (status) {
                                case 2:
                                    errorMsg = resources.getString(R.string.gofriend_tabselect_message);
                                    break;
                                case 1:
                                case 0:
                                    errorMsg = resources.getString(R.string.server_busy_message);
                                    break;
                                default:
                                    errorMsg = msg;
                                    break;
                            }
                            showSnackbar(view, errorMsg);

                        } else {
                            //OKの場合
                            saveStringPref(activity, "pushPokemapi", swValue);
                        }

                    } catch (JSONException e) {
                        // Any parse failure, or a missing result or msg field, ends here and shows
                        // the generic busy message.
                        e.printStackTrace();
                        showSnackbar(view, resources.getString(R.string.server_busy_message));
                    }
                }

            });

        } catch (Exception ignored) {
            // Reached only when building or enqueuing the request throws; failures after enqueue
            // are handled in the callback.
            showSnackbar(view, resources.getString(R.string.server_busy_message));
        }

    }

    /**
     * Records a share event with token, cookie id and language. Like postAppVersion, it is
     * fire-and-forget and closes the reply unread.
     */
    public void postFacebookShare(String token, String cookie_id, String lang) {
        try {
            String url = "https://app-api.example/wp-content/themes/simplicity2-child/app/app_fbshare_post.php";
            FormBody body = new FormBody.Builder()
                    .add("token", token)
                    .add("cookieid", cookie_id)
                    .add("lang", lang)
                    .add("apptype", "3")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }

            });

        } catch (Exception ignored) {
        }
    }
}
