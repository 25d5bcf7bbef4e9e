package com.rallatia.gofriend;

import androidx.lifecycle.ViewModel;

/**
 * Hands URLs from MainActivity to the tab pages; "" means none.
 */
public class InfoViewModel extends ViewModel {
    // ポケマピタブ (BrowserFragment)
    public String url_send = "";
    // 掲示板タブ (BoardFragment)
    public String board_send = "";
    // グーフレンタブ (GoFriendWebFragment)
    public String img_send = "";
}
