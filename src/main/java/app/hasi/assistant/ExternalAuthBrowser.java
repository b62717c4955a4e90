package app.hasi.assistant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens a provider's sign-in page in the phone's browser, outside the app; the terminal agent's
 *  device page opens in the app's own browser, which its login closes when it completes. */
final class ExternalAuthBrowser {
    private ExternalAuthBrowser() {}

    /** False when no app on the phone can open the page. */
    static boolean open(Activity activity, String url) {
        if (url.startsWith("https://opencode.ai/console/device")) {
            activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, url));
            return true;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        if (view.resolveActivity(activity.getPackageManager()) == null) return false;
        try {
            activity.startActivity(view);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
