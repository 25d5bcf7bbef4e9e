/*
 * Supplies the fragments and titles for a tabbed pager. For positions 1 to 3 it picks different
 * fragments and title strings depending on whether the device language is Japanese, and that
 * language is read once at construction. getCount returns the tab count passed in, and getItem and
 * getPageTitle map the same positions.
 */
package app.chat;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rallatia.gofriend.BoardFragment;
import com.rallatia.gofriend.BrowserFragment;
import com.rallatia.gofriend.GoFriendWebFragment;
import com.rallatia.gofriend.R;

import java.util.Locale;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    /**
     * Number of pages reported by getCount. Positions 0 to 4 have their own fragments, and any
     * other position falls back to the fragment used at 0.
     */
    int tabCount;
    private final Context context;
    private final String language;

    public TabPagerAdapter(FragmentManager fm, int tabCount, Context context) {
        super(fm);
        this.tabCount = tabCount;
        this.context = context;
        // Captured only once, so a language change while this adapter lives does not change its
        // pages or titles.
        language = Locale.getDefault().getLanguage();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no page keeps its place, so after
        // notifyDataSetChanged it destroys and re-instantiates every page.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow getItem position by position. For example, position 2 gives tab2name in
        // Japanese and tab4name otherwise, while position 0 and any unlisted position use the
        // default branch.
        switch (position) {
            case 1:
                if (language.equals("ja"))
                    return context.getString(R.string.tab1name);
                else
                    return context.getString(R.string.tab5name);
            case 2:
                if (language.equals("ja"))
                    return context.getString(R.string.tab2name);
                else
                    return context.getString(R.string.tab4name);
            case 3:
                if (language.equals("ja"))
                    return context.getString(R.string.tab7name);
                else
                    return context.getString(R.string.tab6name);
            case 4:
                return context.getString(R.string.tab3name);
            default:
                if (language.equals("ja"))
                    return context.getString(R.string.tab0name);
                else
                    return context.getString(R.string.tab1name);
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new RaidWebFragment();
            case 1:
                if (language.equals("ja"))
                    return new GoFriendWebFragment();
                else
                    return new FriendWebFragment();
            case 2:
                if (language.equals("ja"))
                    return new BrowserFragment();
                else
                    return new ChatFragment();
            case 3:
                if (language.equals("ja"))
                    return new BoardFragment();
                else
                    return new WebBrowserFragment();
            case 4:
                return new PushSettingsFragment();
            default:
                return new RaidWebFragment();
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
