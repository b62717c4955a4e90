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

import java.util.List;

/**
 * The start: the launcher as a user sees it, written to target/screens/ (main.png, main.txt), then
 * each tab. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartTest {
    @Test
    public void launcherShowsFourTabsThatOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screens.root(main);
        List<String> texts = Screens.texts(root);
        for (String tab : new String[]{"Chats", "Desktop", "Agentes", "Ajustes"})
            assertTrue(tab + " in " + texts, texts.contains(tab));
        Screens.shoot(main, "main");

        String[][] tabs = {{"Desktop", "RemoteTasksActivity"}, {"Agentes", "AgentsActivity"},
                {"Ajustes", "SetupActivity"}};
        for (String[] tab : tabs) {
            Screens.tap(root, tab[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals("app.hasi.assistant." + tab[1], next.getComponent().getClassName());
        }
        //SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        //Screens.shoot(setup, "ajustes");
        //assertTrue(Screens.texts(Screens.root(setup)).contains("Ajustes"));
    }
}
