/*
 * Robolectric tests that drive the floating bubble the way the accessibility service shows it.
 * Each test starts the service through shown(), then works on the bubble, its radial menu window
 * and its chat panel with synthetic touches and clicks, and checks which windows are attached.
 * Posted work and timers run only when the test advances the main looper, so each step is followed
 * by idle or idleMainLooper. off() unbinds the service and stops McpServer after every test, so it
 * depends on shown() having set service, which every test here calls.
 */
package app.hasi.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    private HasiService service;

    @After public void off() {
        service.onUnbind(null);
        McpServer.stop();
    }

    /** Linux from the control-plane stand-in, with Claude Code installed and signed in. */
    private static void claudeReady(Context ctx) throws Exception {
        // The control-plane stub is stopped in the finally block, so it goes down even when the
        // Linux install throws; only after that does the shell step add npm, install the Claude
        // Code package and write a credentials file into the guest.
        stubs.ControlPlane plane = Screens.controlPlane(180);
        try { Linux.install(ctx, d -> {}); }
        finally { plane.stop(); }
        Linux.exec(ctx, "apk add -q npm && npm install -g @anthropic-ai/claude-code"
                + " && mkdir -p /root/.claude && echo '{\"accessToken\":\"t\"}' > /root/.claude/.credentials.json", 60);
    }

    /** The bubble as the accessibility service shows it, once turned on. */
    private Bubble shown() {
        // onServiceConnected is what sets Bubble.current, so the bubble is read only after it. The
        // looper is then idled so the posted window attach has run before the assertion.
        service = Robolectric.setupService(HasiService.class);
        service.onServiceConnected();
        Bubble b = Bubble.current;
        ShadowLooper.idleMainLooper();
        assertTrue(b.bubble.isAttachedToWindow());
        return b;
    }

    /**
     * Advances the fake clock as well as running due tasks, which is how delayed runnables such as
     * the hold timer get to fire.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up are built with no clock advance between them, so a tap never waits out the
        // hold delay. The fixed point (30, 30) lies inside the bubble.
        MotionEvent e = MotionEvent.obtain(now, now, action, 30, 30, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        // Lets the click work posted by the release run before the caller asserts.
        idle(50);
    }

    private static View tapDescribed(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description, not visible text, so icon-only buttons such as Voltar
        // can be found. The assertion message names the missing description.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return found.get(0);
    }

    /** The radial menu's window: the overlay added last. */
    private View menuWindow() {
        // This relies on the shadow window manager keeping overlays in the order they were added.
        // openMenu adds its window after the bubble's.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        return views.get(views.size() - 1);
    }

    @Test public void panelStartsAChatWithAnAgentChangesItsModelAndSendsThroughTheHub() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        claudeReady(ctx);
        Bubble b = shown();
        tap(b.bubble);
        assertFalse(b.menu.isOpen());
        assertTrue(b.panel.isAttachedToWindow());
        assertFalse(b.bubble.isAttachedToWindow());
        ArrayList<View> fresh = new ArrayList<>();
        b.panel.findViewsWithText(fresh, "Novo chat", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no new chat in the list, where new chats are per agent", fresh.isEmpty());

        Screens.tap(b.panel, "Claude Code");
        Sessions.Session s = b.session;
        assertEquals("claude", s.agent);
        Screens.tap(b.panel, "modelo padrão");
        Screens.tap(b.panel, "Claude Opus");
        assertEquals("opus", s.model);
        assertNotNull(Screens.find(b.panel, "Claude Code · opus"));

        b.input.setText("Olá do bubble");
        b.sendButton.performClick();
        // The reply arrives from another thread, so this polls the looper in real time for up to
        // 30 s. It stops once the session is no longer running and holds at least two messages:
        // the user's text and the reply.
        for (long end = System.currentTimeMillis() + 30_000; (s.running || s.messages.size() < 2)
                && System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        String reply = "Recebi sua mensagem (3 palavras): «Olá do bubble».\nModelo: opus.";
        assertEquals(reply, s.last().text);
        assertNotNull(Screens.texts(b.panel).toString(), Screens.find(b.panel, reply));
        // The other face of the same chat shows it too.
        ChatActivity full = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ctx, ChatActivity.class).putExtra("id", s.id)).setup().get();
        assertNotNull(Screens.find(Screens.root(full), reply));
        // A new chat started from inside a chat keeps that chat's agent, which the last assertion
        // checks.
        tapDescribed(b.panel, "Novo chat");
        assertNotSame(s, b.session);
        assertEquals("claude", b.session.agent);
    }

    @Test public void holdOpensTheMenuShortTapDoesNotAndOutsideClosesWithoutActing() {
        Bubble b = shown();
        touch(b.bubble, MotionEvent.ACTION_DOWN);
        // Holds the finger down past HOLD_MS so the hold timer fires before any release.
        idle(Bubble.HOLD_MS + 50);
        assertTrue(b.menu.isOpen());
        touch(b.bubble, MotionEvent.ACTION_UP);
        // Released over no action: the menu stays, and a touch outside it closes it.
        assertTrue(b.menu.isOpen());
        // ACTION_OUTSIDE is sent to the menu's own window, as the system does for a touch outside
        // it.
        touch(menuWindow(), MotionEvent.ACTION_OUTSIDE);
        ShadowLooper.idleMainLooper();
        assertFalse(b.menu.isOpen());
        assertTrue(b.bubble.isAttachedToWindow());
        assertTrue(b.panel == null || !b.panel.isAttachedToWindow());

        tap(b.bubble);
        assertFalse(b.menu.isOpen());
        assertTrue(b.panel.isAttachedToWindow());
    }

    @Test public void panelBackLeavesTheChatThenClosesThePanel() {
        Bubble b = shown();
        ChatHub.get(RuntimeEnvironment.getApplication()).create("codex");
        b.expand();
        Screens.tap(b.panel, "Novo chat");
        assertNotNull(b.session);
        // The first Voltar only leaves the chat and clears session back to the list. The second
        // one closes the panel and brings the bubble back.
        tapDescribed(b.panel, "Voltar");
        assertNull(b.session);
        assertNotNull(Screens.find(b.panel, "Chats"));
        tapDescribed(b.panel, "Voltar");
        assertFalse(b.panel.isAttachedToWindow());
        assertTrue(b.bubble.isAttachedToWindow());
    }

    @Test public void dismissHidesToANotificationThatBringsTheBubbleBack() throws Exception {
        Bubble b = shown();
        b.openMenu();
        Screens.tap(menuWindow(), "Dispensar");
        // Advances 500 ms so work that Dispensar schedules later has run before the checks.
        idle(500);
        assertFalse(b.bubble.isAttachedToWindow());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());

        // Firing the notification's content intent has to both re-attach the bubble and cancel the
        // notification.
        posted.get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(b.bubble.isAttachedToWindow());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "xxhdpi")
    public void faceFillsItsGlowAndShineOnLaterFrames() {
        Bubble b = shown();
        // Back from the panel, the face starts its loop again; with frames following the clock,
        // a second brings it a quarter in, before the shine sweeps off.
        b.expand();
        // Pauses the choreographer before collapse so the face's frames follow the advanced clock
        // rather than running immediately.
        ShadowChoreographer.setPaused(true);
        b.collapse();
        idle(1000);
        View face = ((ViewGroup) b.bubble).getChildAt(0);
        int w = face.getWidth();
        Bitmap bm = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        face.draw(new Canvas(bm)); // the first frame, drawn on a fresh paint
        // The bitmap is cleared and drawn again, so the pixels tested come from the second frame
        // only.
        bm.eraseColor(Color.TRANSPARENT);
        face.draw(new Canvas(bm));
        // Points of the face's 200-wide box, off every outline: the glow's disc just past the
        // face image, and the shine's band between the cube and the outer facets.
        assertTrue("glow", Color.alpha(bm.getPixel(w / 2 + 42 * w / 200, w / 2)) > 0);
        // For a face 200 px wide, the glow point is (100 + 42, 100) = (142, 100) and the shine
        // point is (100 − 33, 100 + 35) = (67, 135). Any non-zero alpha there counts as drawn.
        assertTrue("shine", Color.alpha(bm.getPixel(w / 2 - 33 * w / 200, w / 2 + 35 * w / 200)) > 0);
    }
}
