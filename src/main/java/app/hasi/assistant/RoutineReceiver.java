/*
 * Handles two broadcasts: on boot it re-arms every routine, and on a routine alarm it looks up the
 * routine named by the "id" extra and runs it. A routine only acts if it exists, is enabled and a
 * signed-in session exists. It is then re-armed for its next time and either started in a new chat
 * session or offered as a notification that opens the main screen with its prompt. Both paths post
 * under the routine id's hash code, so a newer notification for the same routine replaces the
 * older one.
 */
package app.hasi.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires when a routine is due: re-arms the next occurrence, then either runs the saved prompt in a
 * fresh session or posts a notification to start it by hand. After a reboot it re-arms everything.
 */
public final class RoutineReceiver extends BroadcastReceiver {
  static final String ACTION = "app.hasi.assistant.ROUTINE";
  private final static String CHANNEL = "hasi_routines";

  @Override public void onReceive(Context context, Intent intent) {
    // The boot broadcast carries no routine id; scheduling every routine is all it does.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      RoutineStore.scheduleAll(context);
      return;
    }
    if (!ACTION.equals(intent.getAction()))
      return;
    // A missing extra gives null, which no stored id equals, so the lookup below leaves routine
    // null and the receiver returns.
    String id = intent.getStringExtra("id");
    RoutineStore.Routine routine = null;
    for (RoutineStore.Routine item : RoutineStore.list(context))
      if (item.id.equals(id)) {
        routine = item;
        break;
      }
    // Returning here also skips the reschedule, so this firing does not re-arm the next
    // occurrence.
    if (routine == null || !routine.enabled || !AuthStore.hasSession(context))
      return;
    // The next occurrence is armed before the run starts.
    RoutineStore.reschedule(context, routine);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Agentes do HASi", NotificationManager.IMPORTANCE_DEFAULT));
    if (routine.autoRun)
      runAutomatically(context, manager, routine);
    else
      notifyManual(context, manager, routine);
  }

  /** Runs the prompt in a new, authorized session and posts a notification that opens its chat; the run ends at once if sending fails. */
  private void runAutomatically(Context context, NotificationManager manager, RoutineStore.Routine routine) {
    ChatHub hub = ChatHub.get(context);
    Sessions.Session session = hub.create(routine.provider);
    session.title = routine.title;
    hub.select(session);
    // The run is authorized before the prompt is sent, and it is ended again when send returns an
    // error, so a failed send leaves no open run.
    Guard.authorizeRun(session.id);
    String error = hub.send(session, routine.prompt, null);
    if (error != null)
      Guard.endRun(session.id);
    Intent open = new Intent(context, ChatActivity.class).putExtra("id", session.id)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The request code is one above the manual path's.
    PendingIntent content = PendingIntent.getActivity(context, routine.id.hashCode() + 1, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = (error == null ? "Executando: " : "Agente falhou: ") + routine.title;
    String body = error == null ? "O HASi está executando esta tarefa. Toque para acompanhar." : error;
    notify(context, manager, routine.id.hashCode(), title, body, content);
  }

  private void notifyManual(Context context, NotificationManager manager, RoutineStore.Routine routine) {
    Intent open = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("routine_prompt", routine.prompt);
    PendingIntent content = PendingIntent.getActivity(context, routine.id.hashCode(), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    notify(context, manager, routine.id.hashCode(), "Agente: " + routine.title,
        routine.prompt + " Toque para abrir o chat.", content);
  }

  private void notify(Context context, NotificationManager manager, int id, String title, String body, PendingIntent content) {
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(content)
        .setAutoCancel(true)
        .build();
    // Posting can throw when notifications aren't permitted.
    try {
      manager.notify(id, notification);
    } catch (SecurityException ignored) {
      // Notifications not permitted: skip rather than crash the receiver.
    }
  }
}
