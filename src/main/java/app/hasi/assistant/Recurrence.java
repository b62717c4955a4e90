/*
 * Handles a routine's schedule: a seven-bit day-of-week mask, parsing and formatting a
 * comma-separated "HH:MM" list, finding the next firing time, and short Portuguese labels. The
 * interval and hourly frequencies add whole hours to the later of now and the start date. The
 * month and monthly frequencies fire on a fixed day of the month, and any other frequency uses the
 * day mask.
 */
package app.hasi.assistant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// Matemática de recorrência de uma rotina: máscara de dias + horários múltiplos,
// e o cálculo do próximo disparo.
final class Recurrence {
    static final String DAYS = "days", MONTH = "month", INTERVAL = "interval";
    /**
     * Bits 0 to 6 all set.
     */
    static final int ALL = 127; // dom..sáb

    private Recurrence() {}

    // bit = dia-da-semana - 1 (1=dom … 7=sáb → 0..6).
    static int maskOf(int... calendarDays) {
        int m = 0;
        // Out-of-range days are ignored, and repeated days set the same bit. maskOf(MONDAY=2,
        // WEDNESDAY=4) gives 2 | 8 = 10, and the weekday mask is 62.
        for (int d : calendarDays) if (d >= 1 && d <= 7) m |= 1 << (d - 1);
        return m;
    }
    static int weekdaysMask() { return maskOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY); }

    // Converte a frequência legada ("weekdays"/"weekly") em máscara de dias.
    static int legacyMask(String legacyFrequency, int weeklyDay) {
        if ("weekdays".equals(legacyFrequency)) return weekdaysMask();
        if ("weekly".equals(legacyFrequency)) return maskOf(weeklyDay);
        // Any other value, including null, means every day.
        return ALL;
    }

    // Lista de horários (cada um [hora, minuto]); se faltar, usa o horário legado.
    static List<int[]> times(RoutineStore.Routine r) {
        List<int[]> out = new ArrayList<>();
        String csv = r.times == null ? "" : r.times;
        // Entries without exactly one colon, non-numeric entries or out-of-range values are
        // skipped, keeping order and duplicates. "7:30, 25:00,x" gives only [7, 30], and no valid
        // entry at all falls back to r.hour and r.minute.
        for (String part : csv.split(",")) {
            String[] hm = part.trim().split(":");
            if (hm.length != 2) continue;
            try {
                int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
                if (h >= 0 && h <= 23 && m >= 0 && m <= 59) out.add(new int[]{h, m});
            } catch (NumberFormatException ignored) {}
        }
        if (out.isEmpty()) out.add(new int[]{r.hour, r.minute});
        return out;
    }

    static String timesText(List<int[]> ts) {
        StringBuilder sb = new StringBuilder();
        for (int[] t : ts) {
            if (sb.length() > 0) sb.append(',');
            // Zero-padded with ASCII digits, so [7, 5] becomes "07:05".
            sb.append(String.format(Locale.US, "%02d:%02d", t[0], t[1]));
        }
        return sb.toString();
    }

    // Próximo disparo (millis) a partir de agora.
    static long nextMillis(RoutineStore.Routine r) {
        long now = System.currentTimeMillis();
        if (INTERVAL.equals(r.frequency) || "hourly".equals(r.frequency)) {
            long h = "hourly".equals(r.frequency) ? 1L : Math.max(1, r.everyHours);
            // Not aligned to any time of day: with a past start date, now 10:00 and everyHours 3,
            // the result is 13:00.
            return Math.max(now, r.startDate) + h * 3600_000L;
        }
        List<int[]> ts = times(r);
        Calendar probe = Calendar.getInstance();
        probe.setTimeInMillis(now);
        probe.set(Calendar.SECOND, 0); probe.set(Calendar.MILLISECOND, 0);
        long best = Long.MAX_VALUE;
        // Checks today and the next 366 days, keeping the earliest match found.
        for (int d = 0; d <= 366; d++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(probe.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH, d);
            day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
            // Com início no futuro, pula os dias anteriores a ele.
            if (r.startDate > now && day.getTimeInMillis() < r.startDate) continue;
            int dow = day.get(Calendar.DAY_OF_WEEK), dom = day.get(Calendar.DAY_OF_MONTH);
            boolean ok = MONTH.equals(r.frequency) || "monthly".equals(r.frequency)
                    ? dom == Math.min(r.dayOfMonth, day.getActualMaximum(Calendar.DAY_OF_MONTH))
                    : hasDay(r.daysMask, dow);
            if (!ok) continue;
            for (int[] t : ts) {
                day.set(Calendar.HOUR_OF_DAY, t[0]); day.set(Calendar.MINUTE, t[1]);
                long when = day.getTimeInMillis();
                // A time equal to now does not count; only times strictly later do.
                if (when > now && when < best) best = when;
            }
        }
        // With no match in the scan, such as an empty mask, the result falls back to 24 hours from
        // now.
        return best == Long.MAX_VALUE ? now + 24L * 60 * 60 * 1000 : best;
    }

    // Rótulo curto dos dias da máscara (para a lista de rotinas).
    static String daysLabel(int mask) {
        // Only the full mask and the Monday-to-Friday mask get words; other masks list their days
        // from Sunday on, and an empty mask gives "nenhum dia".
        if (mask == ALL) return "todos os dias";
        if (mask == weekdaysMask()) return "dias úteis";
        String[] nomes = {"dom", "seg", "ter", "qua", "qui", "sex", "sáb"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) if (hasDay(mask, i + 1)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(nomes[i]);
        }
        return sb.length() == 0 ? "nenhum dia" : sb.toString();
    }

    static String shortDay(int calendarDay) {
        String[] n = {"", "dom", "seg", "ter", "qua", "qui", "sex", "sáb"};
        // Values outside 1..7 give an empty string.
        return calendarDay >= 1 && calendarDay <= 7 ? n[calendarDay] : "";
    }

    // Descrição curta da recorrência para a lista.
    static String summary(RoutineStore.Routine r) {
        String ts = timesText(times(r));
        // Interval and hourly summaries leave out the times, and the monthly summary shows
        // dayOfMonth as stored, without clamping.
        if (INTERVAL.equals(r.frequency)) return "a cada " + Math.max(1, r.everyHours) + " h";
        if ("hourly".equals(r.frequency)) return "a cada hora";
        if (MONTH.equals(r.frequency) || "monthly".equals(r.frequency)) {
            return "dia " + r.dayOfMonth + " · " + ts;
        }
        return daysLabel(r.daysMask) + " · " + ts;
    }

    /**
     * The shift binds tighter than &, so this tests bit calendarDay - 1 of the mask.
     */
    static boolean hasDay(int mask, int calendarDay) { return (mask & 1 << (calendarDay - 1)) != 0; }
}
