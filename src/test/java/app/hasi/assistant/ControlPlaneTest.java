/*
 * Tests the account, devices, sync of memories, skills and routines, Desktop chats and tasks,
 * finance and updates. They run through the app's activities and ControlPlaneClient against a
 * ControlPlane server started once per class. Each test registers a fresh account named with
 * System.nanoTime, so tests and runs never share an account's server state. Screens are reached as
 * a user reaches them: fromAjustes taps a row in SetupActivity and the caller builds the activity
 * from the intent it started. Server work completes off the main thread, so await pumps the main
 * looper every 20 ms until its condition holds or 30 s pass. press, hinted and field locate
 * buttons and fields by exact label, hint or position.
 */
package app.hasi.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ControlPlane;

/**
 * The HASi account, devices, sync, Desktop, finance and updates, through the app's own screens and
 * client against the control-plane stand-in, on the port R.string.hasi_control_plane_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPlaneTest {
    /**
     * Server shared by the whole class. stopPlane stops it and clears the reference after the last
     * test.
     */
    private static ControlPlane plane;

    @BeforeClass public static void startPlane() throws Exception {
        // Started once before all tests.
        plane = Screens.controlPlane(60);
    }

    @AfterClass public static void stopPlane() { plane.stop(); plane = null; }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void registerSignOutAndSignInAgainWithTheServersMessageOnAWrongPassword() {
        // nanoTime keeps this account new on the shared server.
        String email = "conta" + System.nanoTime() + "@hasi.test";
        // Reaches AuthActivity from the Ajustes sign-in row and registers. On success the screen
        // finishes.
        AuthActivity register = submit(fromAjustes("Entrar na conta HASi"), true, email, "segredo123");
        await(register::isFinishing);
        assertTrue(AuthStore.hasSession(ctx));
        // The stored e-mail is the one just registered.
        assertEquals(email, AuthStore.email(ctx));

        // logout clears the stored session.
        new ControlPlaneClient(ctx).logout();
        assertFalse(AuthStore.hasSession(ctx));
        // A login intent with "mode" set, reused for both attempts below.
        Intent login = new Intent(ctx, AuthActivity.class).putExtra("mode", "login");
        AuthActivity wrong = submit(login, false, email, "errada123");
        // The server's message for a wrong password must appear on the form, and no session is
        // stored.
        await(() -> Screens.find(Screens.root(wrong), "Senha incorreta.") != null);
        assertFalse(AuthStore.hasSession(ctx));
        AuthActivity right = submit(login, false, email, "segredo123");
        await(right::isFinishing);
        assertTrue(AuthStore.hasSession(ctx));
    }

    @Test public void devicesScreenListsThisPhoneRevokesTheDesktopAndSignsOut() throws Exception {
        String email = signIn();
        // Once signed in, the Ajustes row shows the account's e-mail, and tapping it opens the
        // devices screen.
        SessionManagerActivity screen = Robolectric.buildActivity(SessionManagerActivity.class, fromAjustes(email)).setup().get();
        View root = Screens.root(screen);
        // Waits for the list to load. The server lists this phone and a desktop session for the
        // account.
        await(() -> Screens.find(root, "Este aparelho") != null);
        Screens.tap(root, "Desktop de Ana");
        // Ending the desktop's session removes its row once the list reloads.
        press(sheet(), "Encerrar sessão");
        await(() -> Screens.find(root, "Este aparelho") != null && Screens.find(root, "Desktop de Ana") == null);

        Screens.tap(root, "Este aparelho");
        // This phone's sheet offers signing out, which finishes the screen and clears the session.
        press(sheet(), "Sair da conta");
        await(screen::isFinishing);
        assertFalse(AuthStore.hasSession(ctx));
    }

    @Test public void leavingTheDevicesScreenWhileARevokeRunsEndsTheSessionWithoutACrash() throws Exception {
        String email = signIn();
        org.robolectric.android.controller.ActivityController<SessionManagerActivity> screen =
                Robolectric.buildActivity(SessionManagerActivity.class, fromAjustes(email)).setup();
        View root = Screens.root(screen.get());
        await(() -> Screens.find(root, "Desktop de Ana") != null);
        Screens.tap(root, "Desktop de Ana");
        press(sheet(), "Encerrar sessão");
        // Destroys the screen while the revoke is still in flight. The revoke must still finish
        // and show its toast, with no crash from the destroyed activity.
        screen.pause().stop().destroy();
        await(() -> "Sessão encerrada.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void skillsMemoriesAndAgentsReachTheServerAndComeBackOnAFreshApp() throws Exception {
        signIn();
        // Seeds one memory, one skill and one routine locally before the account's first sync.
        MemoryStore.save(ctx, null, "Café", "Prefere café sem açúcar");
        SkillStore.save(ctx, "resumo", "Resumo", "Resume textos", "Resuma em três linhas.");
        RoutineStore.save(ctx, null, "Bom dia", "Resuma minha agenda", 8, 0, true);
        // First sync of the account: nothing remote yet, so the phone's state goes up.
        CloudSyncManager.enqueue(ctx);
        ControlPlaneClient client = new ControlPlaneClient(ctx);
        // Waits until the server holds non-empty state and exactly one agent. Exceptions become
        // AssertionError because BooleanSupplier cannot throw checked ones.
        await(() -> {
            try { return client.downloadUserState().getJSONObject("state").length() > 0 && client.downloadAgents().length() == 1; }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // A fresh app: the local stores are empty and the remote state comes back.
        MemoryStore.remove(ctx, MemoryStore.list(ctx).get(0).id);
        SkillStore.remove(ctx, "resumo");
        RoutineStore.remove(ctx, RoutineStore.list(ctx).get(0));
        // This second sync finds the remote state and refills the emptied stores.
        CloudSyncManager.enqueue(ctx);
        await(() -> MemoryStore.list(ctx).size() == 1 && RoutineStore.list(ctx).size() == 1);
        assertEquals("Café", MemoryStore.list(ctx).get(0).title);
        // anyMatch, because the local skill list is not asserted to hold only this one.
        assertTrue(SkillStore.list(ctx).stream().anyMatch(skill -> skill.id.equals("resumo")));
    }

    @Test public void theServersAgentsAndSkillsReachANewPhoneOfAnAccountThatHasState() throws Exception {
        signIn();
        ControlPlaneClient client = new ControlPlaneClient(ctx);
        // Another device left state, an agent and a skill on the server; this phone has none.
        SkillStore.save(ctx, "resumo", "Resumo", "Resume textos", "Resuma em três linhas.");
        // The skill and routine exist locally only so they can be uploaded as another device
        // would, together with a state object holding just a version.
        RoutineStore.save(ctx, null, "Bom dia", "Resuma minha agenda", 8, 0, true);
        client.uploadAgents(AgentStore.agentsForServer(ctx));
        client.uploadSkills(AgentStore.skillsForServer(ctx));
        client.uploadUserState(new org.json.JSONObject().put("version", 1));
        // Emptying the stores leaves this phone without them, so the sync must bring them back
        // from the server.
        SkillStore.remove(ctx, "resumo");
        RoutineStore.remove(ctx, RoutineStore.list(ctx).get(0));
        CloudSyncManager.enqueue(ctx);
        await(() -> RoutineStore.list(ctx).size() == 1 && SkillStore.list(ctx).size() == 1);
    }

    @Test public void skillsChangedWhileSignedInStayOnThePhoneAndReachTheServer() throws Exception {
        signIn();
        ControlPlaneClient client = new ControlPlaneClient(ctx);
        CloudSyncManager.enqueue(ctx);                     // the account now has state on the server
        // The state's skills array exists once the first sync has run.
        await(() -> remoteSkills(client) != null);
        SkillsActivity skills = Robolectric.buildActivity(SkillsActivity.class).setup().get();
        View root = Screens.root(skills);
        press(root, "Criar Skill Pessoal");
        View form = sheet();
        // The form's fields are found by their hints.
        hinted(form, "Ex.: farmalink-pedido").setText("resumo-reuniao");
        hinted(form, "Ex.: Pedidos no Pharmalink").setText("Resumo de reunião");
        hinted(form, "Explique brevemente o que ela faz").setText("Resume reuniões");
        hinted(form, "Descreva as regras, etapas e confirmações necessárias").setText("Liste decisões e tarefas.");
        press(form, "Salvar habilidade");
        // Saving asks for confirmation in a second sheet.
        press(sheet(), "Confirmar");
        // Compares the JSON text, in the form remoteSkills returns it.
        await(() -> remoteSkills(client).contains("\"id\":\"resumo-reuniao\""));
        // The new skill is first in the local list.
        assertEquals("resumo-reuniao", SkillStore.list(ctx).get(0).id);

        Screens.tap(root, "Resumo de reunião");
        press(root, "Desativar");
        // Disabling also goes through a confirming sheet. The flag must reach the server and stay
        // set locally.
        press(sheet(), "Desativar");
        await(() -> remoteSkills(client).contains("\"enabled\":false"));
        assertFalse(SkillStore.list(ctx).get(0).enabled);
        Screens.tap(root, "Resumo de reunião");
        press(root, "Remover");
        press(sheet(), "Remover");
        // Removal leaves an empty skills array on the server and nothing local.
        await(() -> "[]".equals(remoteSkills(client)));
        assertTrue(SkillStore.list(ctx).isEmpty());
    }

    /** The skills of the account's state on the server, as JSON; null while it has none. */
    private static String remoteSkills(ControlPlaneClient client) {
        // optJSONArray gives null when the state has no "skills" key. Failures become
        // AssertionError so that await lambdas can call this method.
        try {
            org.json.JSONArray skills = client.downloadUserState().getJSONObject("state").optJSONArray("skills");
            return skills == null ? null : skills.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void theDesktopTabSignedOutSignsInToHasiAndComesBackSignedIn() throws Exception {
        String email = "desktop" + System.nanoTime() + "@hasi.test";
        // Registers without storing the tokens, so the app stays signed out.
        new ControlPlaneClient(ctx).register("Ana", email, "segredo123");
        org.robolectric.android.controller.ActivityController<RemoteTasksActivity> tab =
                Robolectric.buildActivity(RemoteTasksActivity.class).setup();
        View root = Screens.root(tab.get());
        // The signed-out tab prompts for the HASi account, and its Entrar button starts
        // AuthActivity.
        await(() -> Screens.find(root, "Entre na conta HASi") != null);
        press(root, "Entrar");
        Intent next = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // Pausing before the login and resuming after it lets the tab notice the new session on
        // resume, which the last wait checks.
        tab.pause();
        AuthActivity login = submit(next, false, email, "segredo123");
        await(login::isFinishing);
        tab.resume();
        await(() -> Screens.find(root, "Chats do Desktop") != null);
    }

    @Test public void desktopChatAnswersAndTheDesktopTabShowsTheTaskWithItsEventsAndResult() throws Exception {
        signIn();
        // The first desktop chat session the server lists for the account.
        String session = new ControlPlaneClient(ctx).desktopChats().getJSONArray("sessions").getJSONObject(0).getString("sessionId");
        DesktopChatActivity chat = Robolectric.buildActivity(DesktopChatActivity.class,
                new Intent(ctx, DesktopChatActivity.class).putExtra("session_id", session)).setup().get();
        // The input is the first text field, and it is enabled once the chat is ready.
        EditText input = field(Screens.root(chat));
        await(input::isEnabled);
        input.setText("quanto é 2 + 3 * 4?");
        Screens.tap(Screens.root(chat), "Enviar");
        // The expected answer follows operator precedence: 3 * 4 is 12, plus 2 gives 14.
        await(() -> Screens.find(Screens.root(chat), "2 + 3 * 4 = 14") != null);

        RemoteTasksActivity desktop = Robolectric.buildActivity(RemoteTasksActivity.class).setup().get();
        // The tab lists the chat's task as completed. Its sheet then shows the succeeded event and
        // the result text.
        await(() -> Screens.find(Screens.root(desktop), "Concluída") != null);
        assertTrue(Screens.find(Screens.root(desktop), "Chats do Desktop") != null);
        Screens.tap(Screens.root(desktop), "Concluída");
        await(() -> sheet() != null && Screens.find(sheet(), "task.succeeded") != null);
        assertTrue(Screens.texts(sheet()).contains("2 + 3 * 4 = 14"));
        // Dismissed so that no sheet is left showing.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test public void aSecondTasksSheetFollowsItsEventsOnceTheFirstSheetIsClosed() throws Exception {
        String email = signIn();
        plane.closeDesktop(email, Instant.now());               // its tasks stay pending
        ControlPlaneClient client = new ControlPlaneClient(ctx);
        client.remoteCreate("primeira tarefa", "", "");
        String second = client.remoteCreate("segunda tarefa", "", "").getString("id");
        View root = Screens.root(Robolectric.buildActivity(RemoteTasksActivity.class).setup().get());
        // Waits until both tasks are listed.
        await(() -> Screens.find(root, "segunda tarefa") != null);
        Screens.tap(root, "primeira tarefa");
        await(() -> sheet() != null && Screens.find(sheet(), "primeira tarefa") != null);
        // The first sheet is closed before the second opens, and the second must still follow its
        // own task's events.
        ShadowDialog.getLatestDialog().dismiss();
        Screens.tap(root, "segunda tarefa");
        await(() -> sheet() != null && Screens.find(sheet(), "segunda tarefa") != null);
        // A cancel made through the client must appear live in the open sheet as task.canceled.
        client.cancelRemoteTask(second);
        await(() -> Screens.find(sheet(), "task.canceled") != null);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test public void financeShowsPlansAndTheCheckoutLinkLeavesTheAccountUnpaid() throws Exception {
        signIn();
        // Opened from the Ajustes finance row.
        FinanceActivity finance = Robolectric.buildActivity(FinanceActivity.class, fromAjustes("Uso e financeiro")).setup().get();
        await(() -> Screens.find(Screens.root(finance), "Assinar") != null);
        Screens.tap(Screens.root(finance), "Assinar");
        // The checkout opens as an ACTION_VIEW link to the local server's checkout path.
        await(() -> shadowOf(finance).peekNextStartedActivity() != null);
        Intent link = shadowOf(finance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().startsWith("http://127.0.0.1:8787/checkout/"));

        // ↻ refreshes the screen. The subscription shows PENDING and the account has no products,
        // since nothing was paid.
        Screens.tap(Screens.root(finance), "↻");
        await(() -> Screens.find(Screens.root(finance), "PENDING") != null);
        assertEquals(0, new ControlPlaneClient(ctx).entitlements().getJSONArray("products").length());
    }

    @Test public void updateAsksToInstallAppsThenOpensTheInstallerOnTheReleaseAndTheNoticeCanBeMuted() throws Exception {
        // With the "update" extra, home shows the sheet for release 2.3.30 along with its notes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("update", true)).setup().get();
        await(() -> sheet() != null && Screens.find(sheet(), "HASi 2.3.30 disponível") != null);
        assertTrue(Screens.texts(sheet()).toString(), Screens.find(sheet(), "Desktop: tarefas mostram o andamento ao vivo.") != null);
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // The update notification has id 3. Its second action is the mute intent, kept for the end
        // of the test.
        await(() -> shadowOf(manager).getNotification(3) != null);
        PendingIntent mute = shadowOf(manager).getNotification(3).actions[1].actionIntent;

        // Without permission to install apps, Atualizar opens the unknown-sources settings and
        // shows a toast asking for it.
        press(sheet(), "Atualizar");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Permita que o HASi instale apps"));
        // Granting the permission on the shadow package manager lets the second press open the
        // installer.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        press(sheet(), "Atualizar");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(FilesProvider.apkUri(), installer.getData());
        // The installer's URI must serve the same bytes as the downloaded APK, which parses as
        // version 2.3.30.
        try (InputStream in = ctx.getContentResolver().openInputStream(installer.getData())) {
            assertEquals("2.3.30", ctx.getPackageManager().getPackageArchiveInfo(FilesProvider.apkFile(ctx).getPath(), 0).versionName);
            assertArrayEquals(Files.readAllBytes(FilesProvider.apkFile(ctx).toPath()), in.readAllBytes());
        }
        // Opening the installer cancels notification 3.
        assertNull(shadowOf(manager).getNotification(3));

        // Sending the saved mute action turns update notices off.
        mute.send();
        await(() -> !Prefs.updateNotices(ctx));
    }

    @Test public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 10 beats 9. A missing part equals 0, and a suffix after "-"
        // is ignored.
        assertTrue(Updates.compare("2.3.30", "2.3.29") > 0);
        assertTrue(Updates.compare("2.10", "2.9.9") > 0);
        assertEquals(0, Updates.compare("2.3", "2.3.0"));
        assertEquals(0, Updates.compare("2.3.29-beta", "2.3.29"));
        // A release of 2.3.29 is not reported as newer.
        assertFalse(new Updates.Release("2.3.29", "", null).newer());
    }

    /** A new account, its tokens stored as AuthActivity stores them; returns the e-mail. */
    private String signIn() throws Exception {
        String email = "conta" + System.nanoTime() + "@hasi.test";
        ControlPlaneClient.Tokens tokens = new ControlPlaneClient(ctx).register("Ana", email, "segredo123");
        AuthStore.save(ctx, tokens.accessToken, tokens.refreshToken);
        // Also stores the e-mail from the server's tokens, which the devices test uses to reach
        // its screen from Ajustes.
        AuthStore.setEmail(ctx, tokens.email);
        return email;
    }

    /** The screen the Ajustes row showing that text opens. */
    private static Intent fromAjustes(String row) {
        // Taps the row in SetupActivity and returns the intent it started, for the caller to
        // build.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Screens.tap(Screens.root(setup), row);
        return shadowOf(setup).getNextStartedActivity();
    }

    /** Fills AuthActivity's form (switched to a new account when register) and sends it. */
    private static AuthActivity submit(Intent intent, boolean register, String email, String password) {
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        View root = Screens.root(screen);
        // A new account needs the "Criar uma conta" switch first, which brings up the name field.
        if (register) {
            press(root, "Criar uma conta");
            hinted(root, "Seu nome").setText("Ana");
        }
        hinted(root, "E-mail").setText(email);
        hinted(root, "Senha").setText(password);
        // The submit button's label differs between registering and signing in.
        press(root, register ? "Criar conta" : "Entrar");
        return screen;
    }

    private static EditText hinted(View v, String hint) {
        // Depth-first search for an EditText whose hint equals the text exactly. Returns null when
        // none matches.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = hinted(((ViewGroup) v).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button labelled exactly so. */
    private static void press(View v, String label) {
        // Only Button text that equals the label counts, unlike Screens.tap. On failure, the
        // message lists the texts shown under the view.
        View button = labelled(v, label);
        assertTrue(label + " in " + Screens.texts(v), button != null);
        button.performClick();
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static View labelled(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = labelled(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text field under the view. */
    private static EditText field(View v) {
        // Depth-first, so the first field in layout order is returned.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static View sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is closed, so waits can test
        // sheet() != null.
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    private static void await(BooleanSupplier condition) {
        // The condition is checked after each looper pass and before the deadline, so a condition
        // met on the last pass still succeeds.
        for (long end = System.currentTimeMillis() + 30_000; ; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 30 s");
            // The 20 ms sleep lets background threads progress. An interrupt fails the test.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
