/*
 * Hosts the app's five tabs and routes URLs to them. onCreate builds the tab bar and backs it with
 * a swipe-locked HoldableViewPager that keeps every page alive. For Japanese locales it also picks
 * a starting tab from a first-launch counter and from a push notification's url extra, remembering
 * the handled URL in the DataStore preferences. onActivityResult handles URLs returned by another
 * screen, loading them into a board or browser fragment or jumping to the invite tab. URLs handed
 * to fragments are also written into the activity-scoped InfoViewModel.
 */
package com.rallatia.gofriend;

import app.chat.TabPagerAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private TabLayout tabLayout;

    //ロケールの取得
    private Locale locale = Locale.getDefault();
    /**
     * Read from the default locale when the activity object is created; only the exact code ja
     * selects the Japanese tab set, icons and notification routing.
     */
    private String language = locale.getLanguage();


    //Pokemapiから戻ってきたときのハンドラ
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        // Request and result codes are not checked, so any returning activity whose extras hold a
        // non-null pokemapiUrl triggers routing.
        super.onActivityResult(requestCode, resultCode, returnData);
        if(returnData != null && returnData.getExtras() != null){
            String pokemapiUrl = returnData.getExtras().getString("pokemapiUrl");
            if(pokemapiUrl != null){
                // データ保存処理
                SharedPreferences dataStore = getSharedPreferences("DataStore", MODE_PRIVATE);
                SharedPreferences.Editor edit = dataStore.edit();
                // The stored pokemapiUrl entry is reset to an empty string as soon as a returned
                // URL is being handled.
                edit.putString("pokemapiUrl", "");
                edit.apply();

                // A leading ^ with find() makes each pattern a prefix test. The invite test runs
                // before the board test, and anything matching neither goes to the browser
                // fragment, so a board URL selects tab 3 and any other address selects tab 2.
                Pattern pattern = Pattern.compile("^https://pokemongo-get.com/raid_invite");
                Matcher matcher = pattern.matcher(pokemapiUrl);

                Pattern boardPattern = Pattern.compile("^https://pokemongo-get.com/board");
                Matcher boardMatcher = boardPattern.matcher(pokemapiUrl);

                TabLayout.Tab tab=null;

                //URLを保存して呼び出し元のWebViewへ戻る
                if(matcher.find()){
                    //招待タブへ戻る
                    tab = tabLayout.getTabAt(0);

                }else if(boardMatcher.find()){
                    //レイドboardを読み込む
                    Fragment f = new BoardFragment();
                    // The URL reaches the new fragment through its arguments bundle under the key
                    // url.
                    Bundle args = new Bundle();
                    args.putString("url",pokemapiUrl);
                    f.setArguments(args);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_board,f);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Being on the back stack lets Back undo this replacement before the activity
                    // itself is left.
                    transaction.addToBackStack(null);
                    transaction.commit();

                    // The ViewModel is scoped to this activity, so every caller within it gets the
                    // same instance and sees the board URL stored here.
                    InfoViewModel viewModel = new ViewModelProvider(this).get(InfoViewModel.class);
                    viewModel.board_send=pokemapiUrl;

                    // Index 3 is the board tab in the Japanese tab set; in the other set that
                    // index holds the profile tab.
                    tab = tabLayout.getTabAt(3);
                }else{
                    Fragment f = new BrowserFragment();
                    Bundle args = new Bundle();
                    args.putString("url",pokemapiUrl);
                    f.setArguments(args);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_pokemapi,f);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    InfoViewModel viewModel = new ViewModelProvider(this).get(InfoViewModel.class);
                    viewModel.url_send=pokemapiUrl;


                    tab = tabLayout.getTabAt(2);
                }

                //タブ遷移
                Objects.requireNonNull(tab).select();

            }
        }
    }

    /**
     * Order matters here: tabs exist before the adapter takes their count, the pager is attached
     * before tabs get custom views, and the notification routing runs after the first-launch
     * selection so a notification URL wins over the friend tab.
     */
    @SuppressWarnings("ConstantConditions")
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setup.ActivitySetup.apply(this);
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // 13以上の場合、通知許可リクエストダイアログ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, 1000);
        }

        tabLayout = findViewById(R.id.tabLayout);
        // Both branches add five tabs in the same order; only the fourth label differs, tab6name
        // versus tab7name.
        if(!language.equals("ja")){//多国語⇔日本語

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab0name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab1name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab2name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab6name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab3name)));


        }else{

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab0name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab1name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab2name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab7name)));

            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab3name)));

        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), getApplicationContext());


        HoldableViewPager viewPager = findViewById(R.id.pager);

        viewPager.setAdapter(adapter);
        // Keeps every page, so a route from any tab finds the other tabs' containers.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);
        // With swiping locked, pages change through tab selection rather than swipes.
        viewPager.setSwipeHold(true);

        // setupWithViewPager rebuilds the tabs from the adapter, which is why the custom icon
        // views are attached only after this call.
        tabLayout.setupWithViewPager(viewPager);


        //下TABアイコン設定
        if(!language.equals("ja")) {//多国語用

            Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(R.layout.design_fragment_icon_invite);
            Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(R.layout.design_fragment_icon_friend);
            Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(R.layout.design_fragment_icon_chat);
            Objects.requireNonNull(tabLayout.getTabAt(3)).setCustomView(R.layout.design_fragment_icon_profile);
            Objects.requireNonNull(tabLayout.getTabAt(4)).setCustomView(R.layout.design_fragment_icon_config);

        }else{//日本語用

            // 初回起動時のみフレンドタブを開くようにする
            SharedPreferences dataStore = getSharedPreferences("DataStore", MODE_PRIVATE);
            // A missing counter reads as 0, so the friend tab opens on the first launch; this code
            // only ever writes 1 afterwards, so later launches skip it.
            int startUpCount = dataStore.getInt("StartUpCount", 0);
            if(startUpCount == 0){//初回起動
                // フレンドタブ表示
                Objects.requireNonNull(tabLayout.getTabAt(1)).select();

                // 起動カウンタに１をセット
                SharedPreferences.Editor edit = dataStore.edit();
                edit.putInt("StartUpCount",1);
                edit.apply();

            }


            Intent intentGofriend = getIntent();

            if (intentGofriend != null && intentGofriend.getExtras() != null) {

                String messageOnce = intentGofriend.getExtras().getString("url");//受信URL取得

                android.util.Log.d("ContentValues", "url_" + messageOnce);
                // notifyUrl holds the last URL already handled; the messaging service clears it
                // when a new push arrives, so the same URL is routed again for a fresh
                // notification but not when this same intent is delivered again.
                String urlOnce = dataStore.getString("notifyUrl","");//処理済みURL
                android.util.Log.d("ContentValues", "url__" + urlOnce);
                if (messageOnce != null && !urlOnce.equals(messageOnce)) {

                    //URL判定用パターン
                    Pattern pattern = Pattern.compile("^https://pokemongo-get.com/raid_invite|https://pokemongo-get.com/invitation_raid_bbs");
                    // In the invite pattern ^ binds only to the first alternative, so the second
                    // prefix may match anywhere in the URL.
                    Matcher matcher = pattern.matcher(messageOnce);

                    Pattern pattern2 = Pattern.compile("^https://pokemongo-get.com/");
                    Matcher matcher2 = pattern2.matcher(messageOnce);

                    Pattern pattern3 = Pattern.compile("^(http|https)://go-friend.com/");
                    Matcher matcher3 = pattern3.matcher(messageOnce);

                    // Test order matters: an invite URL also starts with the general site prefix
                    // of pattern2, so it must be caught first, and pattern3 covers the other host
                    // over http or https. A URL matching none selects no tab but is still recorded
                    // below.
                    TabLayout tabLayout = findViewById(R.id.tabLayout);
                    InfoViewModel tabViewModel = new ViewModelProvider(this).get(InfoViewModel.class);

                    //各タブに分岐
                    if (matcher.find()) {
                        //招待タブ
                        TabLayout.Tab tab = tabLayout.getTabAt(0);
                        Objects.requireNonNull(tab).select();
                    } else if (matcher3.find()) {
                        //グーフレンタブ
                        tabViewModel.img_send = messageOnce;
                        // The URL is stored in the shared ViewModel before the tab is selected.
                        TabLayout.Tab tab = tabLayout.getTabAt(1);
                        Objects.requireNonNull(tab).select();
                    } else if (matcher2.find()) {
                        //ポケマピタブ
                        tabViewModel.url_send = messageOnce;
                        TabLayout.Tab tab = tabLayout.getTabAt(2);
                        Objects.requireNonNull(tab).select();
                    }


                    // 処理済みURLを保存する
                    SharedPreferences.Editor edit = dataStore.edit();
                    // Recorded even when no pattern matched, so an unroutable URL is also skipped
                    // the next time it arrives.
                    edit.putString("notifyUrl", messageOnce);
                    edit.apply();

                }
            }

            //タブのアイコン設定
            Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(R.layout.design_fragment_icon_invite);
            Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(R.layout.design_fragment_icon_gofriend);
            Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(R.layout.design_fragment_icon_pokemapi);
            Objects.requireNonNull(tabLayout.getTabAt(3)).setCustomView(R.layout.design_fragment_icon_board);
            Objects.requireNonNull(tabLayout.getTabAt(4)).setCustomView(R.layout.design_fragment_icon_config);
        }

        // 26以上は、プッシュ通知チャンネルを作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the channel id the messaging service sets on its notifications
            // from Android 8 on, or they would target a channel that does not exist.
            String gofriend_ch = "channel_gofriend";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String gofriendn_ch = "プッシュ通知";
            NotificationChannel mChannel = new NotificationChannel(gofriend_ch, gofriendn_ch, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.WHITE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel with an id that already exists does not add a second one, so
            // running this on every launch just repeats the same registration.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

}
