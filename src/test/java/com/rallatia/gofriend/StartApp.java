package com.rallatia.gofriend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The host's part of a start: launches MainActivity as the launcher does, in the language given by
 * -Dlang (and with -Durl as the launch intent's "url" extra), prints what it shows and saves a
 * screenshot under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the app's web API and AWS, served on 127.0.0.1
        StandInServer standIn = StandInServer.start();
        String lang = System.getProperty("lang", "en");
        RuntimeEnvironment.setQualifiers(lang + "-w411dp-h731dp");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // the push tab's two questions to the web API
        TestHost.until(() -> standIn.server.getRequestCount() >= 2);

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabLayout.getTabAt(i).getText()
                    + (tabLayout.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Fragment page = MainActivityTest.page(activity, i);
            WebView webView = TestHost.findWebView(page.getView());
            System.out.println("page " + i + " " + page.getClass().getSimpleName() + ": "
                    + (webView == null ? "-" : shadowOf(webView).getLastLoadedUrl()));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + lang + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        standIn.stop();
    }
}
