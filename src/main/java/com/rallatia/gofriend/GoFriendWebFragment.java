/*
 * Shows the friend site in a WebView built by RaidWebFragment.setUpPage. The start page comes from
 * the fragment arguments, else from img_send in the activity-scoped InfoViewModel, else from the
 * site's home page. Links that match the image pattern go to ImagePreviewActivity as the "IMGURL"
 * extra and are kept out of the WebView; every other link loads in place.
 */
package com.rallatia.gofriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.chat.RaidWebFragment;

import java.util.regex.Pattern;

/**
 * Friend tab (Japanese tab 1, go-friend.com). Image links open in ImagePreviewActivity; other pages stay here.
 */
public class GoFriendWebFragment extends Fragment {
    public WebView webView;
    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gofriend_web, container, false);
        webView = RaidWebFragment.setUpPage(this, view, R.id.webView, this::handleUrl);
        // 引数、通知で渡された URL、既定ページの順
        Bundle bundle = getArguments();
        // Scoped to the activity, so this model holds whatever the activity stored in it rather
        // than a per-fragment copy.
        InfoViewModel model = new ViewModelProvider(requireActivity()).get(InfoViewModel.class);
        if (bundle != null) {
            url = bundle.getString("url");
        } else if (!model.img_send.equals("")) {
            url = model.img_send;
        } else {
            url = "https://go-friend.com/";
        }
        webView.loadUrl(url);
        return view;
    }

    // 画像リンクは拡大表示画面で開く
    private boolean handleUrl(String url) {
        if (Pattern.compile("^(http|https)://.*(.jpg|.png)").matcher(url).find()) {
            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            intent.putExtra("IMGURL", url);
            startActivity(intent);
            return true;
        }
        return false;
    }
}
