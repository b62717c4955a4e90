package app.hasi.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutineStore {
  private static final String KEY = "items";
  private static final int MAX = 30;
  private static final String PREFS = "hasi_routines";
  static final String DAILY = "daily";
  static final String HOURLY = "hourly";
  static final String WEEKLY = "weekly";
  static final String WEEKDAYS = "weekdays";
  static final String MONTHLY = "monthly";

  static final class Routine {
    final String id;
    final String title;
    final String prompt;
    final int hour;
    final int minute;
    final boolean enabled;
    final String provider;
    final String skillId;
    final String frequency;
    final int weekday;
    final int dayOfMonth;
    final long startDate;
    final int daysMask;
    final String times;
    final int everyHours;
    final boolean autoRun;

    Routine(String id, String title, String prompt, int hour, int minute, boolean enabled) {
      this(id, title, prompt, hour, minute, enabled, "opencode", "", "days", Calendar.MONDAY, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), System.currentTimeMillis(), Recurrence.ALL, timeText(hour, minute), 1, true);
    }

    Routine(String id, String title, String prompt, int hour, int minute, boolean enabled, String provider, String skillId) {
      this(id, title, prompt, hour, minute, enabled, provider, skillId, "days", Calendar.MONDAY, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), System.currentTimeMillis(), Recurrence.ALL, timeText(hour, minute), 1, true);
    }

    Routine(String id, String title, String prompt, int hour, int minute, boolean enabled, String provider, String skillId, String frequency, int weekday, int dayOfMonth, long startDate) {
      this(id, title, prompt, hour, minute, enabled, provider, skillId, frequency, weekday, dayOfMonth, startDate, Recurrence.legacyMask(frequency, weekday), timeText(hour, minute), 1, true);
    }

    Routine(String id, String title, String prompt, int hour, int minute, boolean enabled, String provider, String skillId, String frequency, int weekday, int dayOfMonth, long startDate, int daysMask, String times, int everyHours, boolean autoRun) {
      this.id = id;
      this.title = title;
      this.prompt = prompt;
      this.hour = hour;
      this.minute = minute;
      this.enabled = enabled;
      this.provider = provider;
      this.skillId = skillId;
      this.frequency = frequency;
      this.weekday = weekday;
      this.dayOfMonth = dayOfMonth;
      this.startDate = startDate;
      this.daysMask = daysMask;
      this.times = times;
      this.everyHours = everyHours;
      this.autoRun = autoRun;
    }

    String time() {
      return timeText(hour, minute);
    }
  }

  private RoutineStore() {}

  static List<Routine> list(Context context) {
    List<Routine> result = new ArrayList<>();
    try {
      JSONArray items =
          new JSONArray(
              context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item != null) result.add(fromJson(item));
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  static void save(Context context, Routine editing, String title, String prompt, int hour, int minute, boolean enabled) throws Exception {
    save(context, editing, title, prompt, hour, minute, enabled, "opencode", "");
  }

  static void save(Context context, Routine editing, String title, String prompt, int hour, int minute, boolean enabled, String provider, String skillId) throws Exception {
    save(context, editing, title, prompt, timeText(hour, minute), enabled, provider, skillId, "days", Recurrence.ALL, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), System.currentTimeMillis(), 1, true);
  }

  static void save(Context context, Routine editing, String title, String prompt, int hour, int minute, boolean enabled, String provider, String skillId, String frequency, int weekday, int dayOfMonth, long startDate) throws Exception {
    save(context, editing, title, prompt, timeText(hour, minute), enabled, provider, skillId, frequency, Recurrence.legacyMask(frequency, weekday), dayOfMonth, startDate, 1, true);
  }

  static void save(Context context, Routine editing, String title, String prompt, String times, boolean enabled, String provider, String skillId, String frequency, int daysMask, int dayOfMonth, long startDate, int everyHours, boolean autoRun) throws Exception {
    title = clean(title);
    prompt = clean(prompt);
    provider = clean(provider);
    skillId = clean(skillId);
    times = clean(times);
    if (title.isEmpty()) throw new Exception("informe um nome");
    if (prompt.isEmpty()) throw new Exception("informe o que o agente deve fazer");
    if (title.length() > 80 || prompt.length() > 1500) throw new Exception("texto muito grande");
    if (times.isEmpty()) throw new Exception("informe pelo menos um horário");
    for (String time : times.split(",")) {
      String[] parts = time.trim().split(":");
      if (parts.length != 2) throw new Exception("horário inválido");
      int parsedHour = Integer.parseInt(parts[0]);
      int parsedMinute = Integer.parseInt(parts[1]);
      if (parsedHour < 0 || parsedHour > 23 || parsedMinute < 0 || parsedMinute > 59) {
        throw new Exception("horário inválido");
      }
    }
    if (!"opencode".equals(provider) && !"claude".equals(provider) && !"codex".equals(provider)) throw new Exception("provedor inválido");
    if (!"days".equals(frequency) && !"month".equals(frequency) && !"interval".equals(frequency) && !"daily".equals(frequency) && !"weekdays".equals(frequency) && !"weekly".equals(frequency) && !"monthly".equals(frequency) && !"hourly".equals(frequency)) throw new Exception("frequência inválida");
    // The mask holds one bit per weekday, so 127 means every day.
    if (daysMask <= 0 || daysMask > Recurrence.ALL) throw new Exception("selecione pelo menos um dia");
    if (dayOfMonth < 1 || dayOfMonth > 31) throw new Exception("data inválida");
    if (startDate <= 0) throw new Exception("data inicial inválida");
    if (everyHours < 1 || everyHours > 720) throw new Exception("intervalo inválido");
    List<Routine> routines = list(context);
    String id = editing == null ? UUID.randomUUID().toString() : editing.id;
    int[] first = firstTime(times);
    Routine routine = new Routine(id, title, prompt, first[0], first[1], enabled, provider, skillId, frequency, editing == null ? Calendar.MONDAY : editing.weekday, dayOfMonth, startDate, daysMask, times, everyHours, autoRun);
    boolean replaced = false;
    for (int index = 0; index < routines.size(); index++) {
      if (routines.get(index).id.equals(id)) {
        routines.set(index, routine);
        replaced = true;
        break;
      }
    }
    if (!replaced) {
      if (routines.size() >= MAX) throw new Exception("limite de agentes atingido");
      routines.add(routine);
    }
    persist(context, routines);
    schedule(context, routine);
  }

  static void remove(Context context, Routine routine) {
    List<Routine> routines = list(context);
    routines.removeIf(item -> item.id.equals(routine.id));
    persist(context, routines);
    cancel(context, routine);
  }

  static void setEnabled(Context context, Routine routine, boolean enabled) {
    List<Routine> routines = list(context);
    for (int index = 0; index < routines.size(); index++) {
      if (routines.get(index).id.equals(routine.id)) {
        Routine changed =
            new Routine(
                routine.id,
                routine.title,
                routine.prompt,
                routine.hour,
                routine.minute,
                enabled,
                routine.provider,
                routine.skillId
                ,routine.frequency,routine.weekday,
                routine.dayOfMonth,routine.startDate,
                routine.daysMask,routine.times,
                routine.everyHours,routine.autoRun);
        routines.set(index, changed);
        persist(context, routines);
        schedule(context, changed);
        return;
      }
    }
  }

  static JSONArray cloudJson(Context context) {
    JSONArray result = new JSONArray();
    for (Routine routine : list(context)) {
      try {
        result.put(toJson(routine));
      } catch (Exception ignored) {
      }
    }
    return result;
  }

  static void restoreCloud(Context context, JSONArray items) throws Exception {
    List<Routine> restored = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject object = items.optJSONObject(i);
      if (object == null) continue;
      Routine routine = fromJson(object);
      if (routine.title.isEmpty() || routine.prompt.isEmpty() || routine.times.isEmpty()) {
        throw new Exception("agendamento inválido no backup");
      }
      restored.add(routine);
    }
    if (restored.size() > MAX) throw new Exception("agendamentos sincronizados excedem o limite");
    for (Routine current : list(context)) cancel(context, current);
    persist(context, restored);
    for (Routine routine : restored) schedule(context, routine);
  }

  private static JSONObject toJson(Routine routine) throws Exception {
    return new JSONObject()
        .put("id", routine.id)
        .put("title", routine.title)
        .put("prompt", routine.prompt)
        .put("hour", routine.hour)
        .put("minute", routine.minute)
        .put("enabled", routine.enabled)
        .put("provider", routine.provider)
        .put("skill", routine.skillId)
        .put("frequency", routine.frequency)
        .put("weekday", routine.weekday)
        .put("dayOfMonth", routine.dayOfMonth)
        .put("startDate", routine.startDate)
        .put("daysMask", routine.daysMask)
        .put("times", routine.times)
        .put("everyHours", routine.everyHours)
        .put("autoRun", routine.autoRun);
  }

  private static Routine fromJson(JSONObject item) {
    String frequency = item.optString("frequency", "days");
    int hour = item.optInt("hour", 9);
    int minute = item.optInt("minute", 0);
    int weekday = item.optInt("weekday", Calendar.MONDAY);
    String times = item.optString("times", "");
    if (times.isEmpty()) times = timeText(hour, minute);
    int mask = item.optInt("daysMask", 0);
    if (mask <= 0) mask = Recurrence.legacyMask(frequency, weekday);
    return new Routine(
        item.optString("id"),
        item.optString("title"),
        item.optString("prompt"),
        hour,
        minute,
        item.optBoolean("enabled", true),
        item.optString("provider", "opencode"),
        item.optString("skill", ""),
        frequency,
        weekday,
        item.optInt("dayOfMonth", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
        item.optLong("startDate", System.currentTimeMillis()),
        mask,
        times,
        item.optInt("everyHours", 1),
        item.optBoolean("autoRun", true));
  }

  static void scheduleAll(Context context) {
    for (Routine routine : list(context)) schedule(context, routine);
  }

  private static void persist(Context context, List<Routine> routines) {
    JSONArray items = new JSONArray();
    try {
      for (Routine routine : routines) items.put(toJson(routine));
    } catch (Exception ignored) {
      return;
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, items.toString()).apply();
  }

  private static void schedule(Context context, Routine routine) {
    PendingIntent pending = pending(context, routine);
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (!routine.enabled) {
      alarms.cancel(pending);
      return;
    }
    alarms.setWindow(AlarmManager.RTC_WAKEUP, Recurrence.nextMillis(routine), 5 * 60 * 1000L, pending);
  }

  static void reschedule(Context context, Routine routine) {
    schedule(context, routine);
  }

  private static void cancel(Context context, Routine routine) {
    context.getSystemService(AlarmManager.class).cancel(pending(context, routine));
  }

  static PendingIntent pending(Context context, Routine routine) {
    Intent intent = new Intent(context, RoutineReceiver.class).setAction("app.hasi.assistant.ROUTINE").putExtra("id", routine.id);
    return PendingIntent.getBroadcast(context, routine.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static String timeText(int hour, int minute) {
    return String.format(Locale.US, "%02d:%02d", hour, minute);
  }

  // Hour and minute of the first entry in a comma-separated list, 09:00 if it cannot be read.
  private static int[] firstTime(String times) {
    int[] result = new int[2];
    String[] parts = times.split(",")[0].trim().split(":");
    try {
      result[0] = Integer.parseInt(parts[0]);
      result[1] = Integer.parseInt(parts[1]);
      return result;
    } catch (Exception ignored) {
      return new int[] {9, 0};
    }
  }

  private static String clean(String value) {
    return value == null ? "" : value.replace('\u0000', ' ').trim();
  }
}
