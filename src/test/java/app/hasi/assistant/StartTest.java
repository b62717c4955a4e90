package app.hasi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.BindException;
import java.util.List;

import stubs.ControlPlane;

/**
 * The start: the launcher as a user sees it, written to target/screens/ (main.png, main.txt), then
 * each tab. The control-plane stand-in runs in-process unless one already listens on its port.
 * The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartTest {
    @Test
    public void launcherShowsFourTabsThatOpenTheirScreens() throws Exception {
        ControlPlane plane = null;
        try { plane = ControlPlane.start(8787); } catch (BindException running) { /* the README's stand-in */ }
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = Screens.root(main);
            List<String> texts = Screens.texts(root);
            for (String tab : new String[]{"Chats", "Desktop", "Agentes", "Ajustes"})
                assertTrue(tab + " in " + texts, texts.contains(tab));
            Screens.shoot(main, "main");

            Class<?>[] tabs = {RemoteTasksActivity.class, AgentsActivity.class, SetupActivity.class};
            String[] labels = {"Desktop", "Agentes", "Ajustes"};
            for (int i = 0; i < labels.length; i++) {
                Screens.tap(root, labels[i]);
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(tabs[i].getName(), next.getComponent().getClassName());
            }
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            Screens.shoot(setup, "ajustes");
            assertTrue(Screens.texts(Screens.root(setup)).contains("Skills"));
        } finally {
            if (plane != null) plane.stop();
        }
    }
}
