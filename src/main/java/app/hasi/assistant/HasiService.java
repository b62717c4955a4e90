package app.hasi.assistant;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HASi's accessibility service: the agents' eyes and hands through McpServer (the windows, taps,
 * typing, screenshots), bank mode when a bank app comes to the front, and the watch for a login
 * code while the sign-in page is open. Whether an action is allowed is McpServer's and Guard's
 * business; this class only does it.
 */
public final class HasiService extends AccessibilityService {
    private static volatile HasiService instance;

    /** How long the login-code watch lasts after the sign-in page opens. */
    private static final long CODE_WATCH_MS = 10 * 60_000L;
    private long watchCodeUntil;

    /** The running service; null while it is off. */
    static HasiService get() { return instance; }

    @Override protected void onServiceConnected() {
        instance = this;
        // Turned back on after bank mode: the pause is over.
        if (Prefs.bankPaused(this)) BankGuard.reset(this);
        McpServer.start(this);
        Bubble.show(this);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        CharSequence pkg = e.getPackageName();
        if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg != null
                && BankGuard.isBank(this, pkg.toString())) {
            BankGuard.onBankOpened(this);
            return;
        }
        if (watchCodeUntil > 0) lookForLoginCode();
    }

    @Override public void onInterrupt() { }

    @Override public boolean onUnbind(Intent intent) {
        instance = null;
        Bubble.hide();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        Bubble.hide();
        super.onDestroy();
    }

    /** Bank mode: off right away, so no agent acts while the bank app is open. */
    void disableForBank() {
        instance = null;
        disableSelf();
    }

    /** Watch the screen for the code the provider's page shows, and hand it to the sign-in. */
    void watchForLoginCode() {
        watchCodeUntil = System.currentTimeMillis() + CODE_WATCH_MS;
    }

    private void lookForLoginCode() {
        if (System.currentTimeMillis() > watchCodeUntil) { watchCodeUntil = 0; return; }
        // Only Claude's login waits for a code the page shows (CODE#STATE).
        Account acc = Account.of("claude");
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // Never from HASi's own screens: the paste box there is the user's.
        if (!acc.waitingForCode() || root == null || Guard.isHasi(root)) return;
        StringBuilder text = new StringBuilder();
        texts(root, text, 0);
        String code = acc.findCode(text);
        if (code != null && acc.submit(code)) watchCodeUntil = 0;
    }

    private static void texts(AccessibilityNodeInfo n, StringBuilder out, int depth) {
        if (n == null || depth > 40 || out.length() > 20_000) return;
        if (n.getText() != null) out.append(n.getText()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) texts(n.getChild(i), out, depth + 1);
    }

    /** A click on the node; where it has no click of its own, a touch at its centre. */
    boolean tap(AccessibilityNodeInfo n) {
        if (n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
        Rect b = new Rect();
        n.getBoundsInScreen(b);
        Path p = new Path();
        p.moveTo(b.exactCenterX(), b.exactCenterY());
        return dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 60)).build(), null, null);
    }

    boolean type(AccessibilityNodeInfo n, String text) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    /** The screen as base64 PNG; null before Android 11 or when the capture fails. */
    String screenshot() throws InterruptedException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        String[] png = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                try {
                    Bitmap shot = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace())
                            .copy(Bitmap.Config.ARGB_8888, false);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    png[0] = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    r.getHardwareBuffer().close();
                } catch (Exception ignored) { }
                done.countDown();
            }
            @Override public void onFailure(int code) { done.countDown(); }
        });
        done.await(5, TimeUnit.SECONDS);
        return png[0];
    }
}
