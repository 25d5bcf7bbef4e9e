package setup;

import android.app.Activity;

import com.rallatia.gofriend.R;

public final class ActivitySetup {
    private ActivitySetup() {}

    /**
     * Called before super.onCreate, so the activity's window is built with the app theme.
     */
    public static void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
