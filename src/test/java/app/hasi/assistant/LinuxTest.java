package app.hasi.assistant;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LinuxTest {
    private static HttpServer server;
    /** How much of the rootfs the stand-in sends before it drops the connection. */
    private static volatile int cut = Integer.MAX_VALUE;

    @BeforeClass public static void serve() throws Exception {
        byte[] rootfs = stubs.Rootfs.tarGz();
        // Another test run may hold the port for a while.
        for (long end = System.currentTimeMillis() + 60_000; server == null; Thread.sleep(500)) {
            try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0); }
            catch (BindException e) { if (System.currentTimeMillis() > end) throw e; }
        }
        server.createContext("/linux/rootfs.tar.gz", x -> {
            // A cut download ends early (chunked, so the client sees the end at once).
            x.sendResponseHeaders(200, cut < rootfs.length ? 0 : rootfs.length);
            try (OutputStream out = x.getResponseBody()) { out.write(rootfs, 0, Math.min(cut, rootfs.length)); }
            catch (IOException ignored) {}
        });
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    private static Context installed() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        Linux.install(ctx, d -> {});
        return ctx;
    }

    @Test public void execReturnsOutputOfFailingCommandAndThrowsOnTimeout() throws Exception {
        Context ctx = installed();
        assertTrue(Linux.installed(ctx));
        String out = Linux.exec(ctx, "echo $HOME; ls /nowhere; exit 3", 20);
        assertTrue(out, out.startsWith("/root\n") && out.contains("nowhere"));
        long t = System.currentTimeMillis();
        try { Linux.exec(ctx, "sleep 30", 1); fail(); }
        catch (IOException expected) { assertTrue(System.currentTimeMillis() - t < 10_000); }
    }

    @Test public void interruptedInstallLeavesLinuxNotInstalled() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        cut = stubs.Rootfs.tarGz().length / 2;
        try { Linux.install(ctx, d -> {}); fail(); }
        catch (IOException expected) { assertFalse(Linux.installed(ctx)); }
        finally { cut = Integer.MAX_VALUE; }
        Linux.install(ctx, d -> {});
        assertTrue(Linux.installed(ctx));
    }

    @Test public void sessionRunsShellCommands() throws Exception {
        Context ctx = installed();
        TermSession s = TermSession.start(ctx, 24, 80, null);
        int[] exited = {-1};
        s.setListener(new TermSession.Listener() {
            @Override public void onScreenChanged() {}
            @Override public void onTitleChanged(String title) {}
            @Override public void onExited(int code) { exited[0] = code; }
            @Override public void onBell() {}
        });
        s.write("cd /tmp && pwd\r");
        waitFor(s, "/tmp\n");
        s.write("exit 4\r");
        for (long end = System.currentTimeMillis() + 10_000; exited[0] < 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, exited[0]);
        assertEquals(4, s.exitCode);
        s.finish();
        assertFalse(TermSession.all.contains(s));
    }

    private static void waitFor(TermSession s, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (s.emulator.screenText().contains(text)) return;
        fail(s.emulator.screenText());
    }

    @Test public void screenFollowsCursorMovesWrapsAndClears() {
        TermSession.Emulator e = new TermSession.Emulator(3, 5);
        e.append("abcdefg\r\nxy\u001b[1;4HZ\u001b[2B\u001b[2DQ");
        assertEquals("abcZe\nfg\nxyQ", e.screenText());
        e.append("\u001b[1;2H\u001b[K\u001b[2;1H\u001b[1J\r\n12345678");
        assertEquals(" g\n12345\n678", e.screenText());
        e.append("\u001b[2J");
        assertEquals("\n\n", e.screenText());
    }
}
