/*
 * Lists the devices signed in to the user's account and lets the user end any of their sessions.
 * Each resume, refresh tap or retry clears the list to a loading line, then fetches devices on a
 * single background thread. The reply is parsed into Session values and posted back to the main
 * thread, which replaces the list with cards, a sign-in prompt or an error. Tapping a card opens a
 * confirmation, then revokes that device on the same thread. After a revoke the screen either
 * closes, for this phone's own session, or fetches the list again.
 */
package app.hasi.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManagerActivity extends Screen {
  /**
   * One worker thread runs fetches and revocations one after another, in the order they are
   * submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Views may only be touched on the main thread, so every result from the worker is posted
   * through this handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Each show or render method clears this container before filling it, so it only ever shows one
   * state.
   */
  private LinearLayout list;
  private ScrollView scroll;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    root.setFitsSystemWindows(true);

    LinearLayout header = Ui.row(this);
    header.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 4));
    ImageButton back = Ui.iconButton(this, R.drawable.ms_arrow_back, "Voltar", Ui.ACCENT_TEXT);
    back.setOnClickListener(v -> finish());
    header.addView(back);
    TextView title = Ui.single(Ui.title(this, "Sessões ativas", 26));
    title.setPadding(Ui.dp(this, 6), 0, 0, 0);
    header.addView(title, Ui.weight1());
    ImageButton refresh = Ui.iconButton(this, R.drawable.ms_refresh, "Atualizar", Ui.ACCENT_TEXT);
    refresh.setOnClickListener(v -> loadSessions());
    header.addView(refresh);
    root.addView(header, Ui.full());

    TextView hint = Ui.text(this, "Você vê os aparelhos que estão usando a sua conta HASi agora. Se um não estiver em suas mãos, encerre a sessão.", 14, Ui.MUTED);
    hint.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 12));
    root.addView(hint, Ui.full());

    scroll = new ScrollView(this);
    list = Ui.column(this);
    list.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 24));
    scroll.addView(list, Ui.full());
    // A height of 0 with weight 1 gives the scroll area whatever space the header and hint leave.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);
  }

  /**
   * Reloading on each resume also refreshes the list after returning from the sign-in screen
   * opened by renderNotSignedIn.
   */
  @Override protected void onResume() {
    super.onResume();
    loadSessions();
  }

  @Override protected void onDestroy() {
    // shutdownNow drops queued work and interrupts the running task, so a pending load does not
    // outlive the screen.
    io.shutdownNow();
    super.onDestroy();
  }

  private void loadSessions() {
    showLoading();
    io.execute(() -> {
      try {
        // Without a stored session the network is not called, and a sign-in prompt is shown
        // instead of an error.
        if (!AuthStore.hasSession(this)) {
          main.post(this::renderNotSignedIn);
          return;
        }
        JSONObject response = new ControlPlaneClient(this).devices();
        List<Session> sessions = parseSessions(response);
        main.post(() -> render(sessions));
      } catch (Exception error) {
        // An exception with no message falls back to a generic text, so the error screen never
        // shows "null".
        String message = error.getMessage() == null ? "Não foi possível carregar as sessões." : error.getMessage();
        main.post(() -> renderError(message));
      }
    });
  }

  /**
   * Entries that are not objects, that carry a revocation time under either key spelling, or that
   * have no id are skipped. For example, two devices where one has revoked_at set give a one-item
   * list. Missing name, platform and version are replaced here, so Session fields are never null.
   */
  private List<Session> parseSessions(JSONObject response) {
    ArrayList<Session> out = new ArrayList<>();
    JSONArray devices = response.optJSONArray("devices");
    // The local installation id is read once for the whole loop. An entry whose installation id is
    // absent is never marked current.
    String currentInstallation = AuthStore.installationId(this);
    if (devices == null) return out;
    for (int i = 0; i < devices.length(); i++) {
      JSONObject item = devices.optJSONObject(i);
      if (item == null) continue;
      String revoked = firstString(item, "revoked_at", "revokedAt");
      if (revoked != null) continue;
      String id = firstString(item, "id");
      if (id == null) continue;
      String installationId = firstString(item, "installation_id", "installationId");
      // A missing or unparseable time becomes 0, which sessionCard treats as "no access time".
      long lastSeen = parseInstant(firstString(item, "last_seen_at", "lastSeenAt"));
      String platform = firstString(item, "platform");
      String name = firstString(item, "name");
      String appVersion = firstString(item, "app_version", "appVersion");
      out.add(new Session(
        id,
        name == null ? fallbackName(platform) : name,
        platform == null ? "Aparelho" : platform,
        appVersion == null ? "" : appVersion,
        lastSeen,
        installationId != null && installationId.equals(currentInstallation)
      ));
    }
    return out;
  }

  private static String formatAccess(long lastSeenMs) {
    if (lastSeenMs <= 0) return "nunca";
    // Formats in the device's default locale and time zone, using the pattern dd/MM/yyyy HH:mm.
    return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(lastSeenMs));
  }

  private static long parseInstant(String value) {
    if (value == null) return 0;
    try {
      // Any text that Instant.parse rejects yields 0 instead of failing the whole list.
      return Instant.parse(value).toEpochMilli();
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Tries the keys in order, so the snake_case and camelCase spellings of a field are both
   * accepted. optString turns non-string values into text, so a numeric id 42 becomes "42". Blank
   * values and the literal text "null", which a JSON null may come back as, count as absent.
   */
  private static String firstString(JSONObject object, String... keys) {
    for (String key : keys) {
      String value = object.optString(key, "").trim();
      if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
    }
    return null;
  }

  /**
   * "desktop" and "android" get friendly names, ignoring case. Any other platform text is used as
   * the name itself.
   */
  private static String fallbackName(String platform) {
    if (platform == null || platform.isEmpty()) return "Aparelho desconhecido";
    if ("desktop".equalsIgnoreCase(platform)) return "HASi Desktop";
    // Android entries without a name may be any phone, so none is named after this one's model.
    if ("android".equalsIgnoreCase(platform)) return "Aparelho Android";
    return platform;
  }

  private void showLoading() {
    list.removeAllViews();
    list.addView(Ui.text(this, "Carregando sessões…", 16, Ui.MUTED), Ui.full());
  }

  private void renderNotSignedIn() {
    list.removeAllViews();
    list.addView(Ui.title(this, "Entre na conta HASi", 20), Ui.full());
    TextView body = Ui.text(this, "Você não está conectado neste telefone. Entre para ver e revogar sessões desta conta.", 14, Ui.MUTED);
    body.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
    list.addView(body, Ui.full());
    Button login = Ui.button(this, "Entrar", true);
    login.setOnClickListener(v -> startActivity(new Intent(this, AuthActivity.class).putExtra("mode", "login")));
    list.addView(login, Ui.full());
  }

  private void renderError(String message) {
    list.removeAllViews();
    list.addView(Ui.title(this, "Não foi possível carregar", 20), Ui.full());
    TextView body = Ui.text(this, message, 14, Ui.MUTED);
    body.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
    list.addView(body, Ui.full());
    Button retry = Ui.button(this, "Tentar novamente", true);
    retry.setOnClickListener(v -> loadSessions());
    list.addView(retry, Ui.full());
  }

  private void render(List<Session> sessions) {
    list.removeAllViews();
    if (sessions.isEmpty()) {
      list.addView(Ui.title(this, "Nenhuma sessão ativa", 20), Ui.full());
      TextView empty = Ui.text(this, "Não encontramos aparelhos conectados a esta conta.", 14, Ui.MUTED);
      empty.setPadding(0, Ui.dp(this, 8), 0, 0);
      list.addView(empty, Ui.full());
      return;
    }
    // Cards appear in the order the server returned the devices.
    for (Session session : sessions) list.addView(sessionCard(session), Ui.full());
  }

  private LinearLayout sessionCard(Session session) {
    LinearLayout card = Ui.column(this);
    card.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
    card.setBackground(Ui.rounded(this, Ui.CARD, 16));
    // The whole card is the tap target. The "Sair"/"Encerrar" label has no listener of its own.
    card.setOnClickListener(v -> confirmRevoke(session));

    LinearLayout titleRow = Ui.row(this);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    boolean isDesktop = "desktop".equalsIgnoreCase(session.platform);
    boolean isAndroid = "android".equalsIgnoreCase(session.platform);
    // Desktop, Android and any other platform each get a different icon.
    titleRow.addView(Ui.icon(this, isDesktop ? R.drawable.ic_remote : (isAndroid ? R.drawable.ms_chat_bubble : R.drawable.ms_tune), Ui.ACCENT_TEXT, 28));

    LinearLayout info = Ui.column(this);
    info.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
    info.addView(Ui.title(this, session.current ? "Este aparelho · " + session.name : session.name, 15));
    String platformLabel = session.platform;
    if (!session.appVersion.isEmpty()) platformLabel += " · HASi " + session.appVersion;
    // For example, platform "android", version "1.2" and a known time give "android · HASi 1.2 ·
    // acessado em " followed by the dd/MM/yyyy HH:mm time. With no version and no time, only
    // "android" is shown.
    String accessLine = session.lastSeen > 0 ? platformLabel + " · acessado em " + formatAccess(session.lastSeen) : platformLabel;
    LinearLayout.LayoutParams subLp = Ui.full();
    subLp.topMargin = Ui.dp(this, 2);
    TextView access = Ui.text(this, accessLine, 12, Ui.MUTED);
    info.addView(Ui.single(access), subLp);
    titleRow.addView(info, Ui.weight1());

    TextView action = Ui.single(Ui.text(this, session.current ? "Sair" : "Encerrar", 13, Ui.ERR));
    action.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
    action.setBackground(Ui.outlined(this, Ui.ERR_SOFT, 12, Theme.withAlpha(Ui.ERR, 0x66), 1));
    titleRow.addView(action, Ui.wrap());
    card.addView(titleRow, Ui.full());
    LinearLayout.LayoutParams lp = Ui.full();
    lp.bottomMargin = Ui.dp(this, 10);
    card.setLayoutParams(lp);
    return card;
  }

  private void confirmRevoke(Session session) {
    // The wording and button text differ for this phone's own session, which signs the user out
    // here, and for another device.
    Ui.confirmSheet(
      this,
      "Encerrar esta sessão?",
      session.current
        ? "Você será desconectado nesta conta. O Terminal HASi, ferramentas e dados neste aparelho continuam."
        : "O aparelho \"" + session.name + "\" será desconectado. Ele vai precisar entrar de novo com a sua conta.",
      session.current ? "Sair da conta" : "Encerrar sessão",
      true,
      () -> revoke(session)
    );
  }

  /**
   * Runs on the worker thread. For this phone's own session, LoginGate is told the session is lost
   * before the toast is posted.
   */
  private void revoke(Session session) {
    io.execute(() -> {
      try {
        ControlPlaneClient control = new ControlPlaneClient(this);
        control.revokeDevice(session.id);
        // This line is reached only if revokeDevice returns without throwing, so a failed server
        // call leaves the local sign-in untouched.
        if (session.current) LoginGate.sessionLost(this);
        main.post(() -> {
          Toast.makeText(this, session.current ? "Você saiu da conta HASi." : "Sessão encerrada.", Toast.LENGTH_SHORT).show();
          // Revoking this device's own session leaves nothing to list, so the screen closes.
          // Otherwise the list is fetched again to drop the revoked entry.
          // A screen already left has nothing to list again.
          if (session.current) finish(); else if (!isDestroyed()) loadSessions();
        });
      } catch (Exception error) {
        // On failure only a long toast is shown, and the list keeps its current cards.
        String message = error.getMessage() == null ? "Não foi possível encerrar a sessão." : error.getMessage();
        main.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
      }
    });
  }

  /**
   * Immutable snapshot of one active device entry. appVersion is "" when unknown, and lastSeen is
   * 0 when unknown.
   */
  private static final class Session {
    final String id;
    final String name;
    final String platform;
    final String appVersion;
    final long lastSeen;
    final boolean current;

    Session(String id, String name, String platform, String appVersion, long lastSeen, boolean current) {
      this.id = id;
      this.name = name;
      this.platform = platform;
      this.appVersion = appVersion;
      this.lastSeen = lastSeen;
      this.current = current;
    }
  }
}
