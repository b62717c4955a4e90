package app.hasi.assistant;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's own screens. It paints the window and the system bars in the app's
 * background colour before the subclass sets its content, so no light frame flashes around the
 * dark pages.
 */
public class Screen extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Ui.BG));
        window.setStatusBarColor(Ui.BG);
        window.setNavigationBarColor(Ui.BG);
    }
}
