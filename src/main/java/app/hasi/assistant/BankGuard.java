package app.hasi.assistant;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Modo banco: quando o usuário abre um app de banco, o HASi
// se desliga (Prefs + disableForBank) para a acessibilidade não travar o banco,
// e avisa para religar. O monitor depende da permissão de Uso de Apps.
final class BankGuard {
    private BankGuard() {}

    static final int ID_RUN = 40;     // notificação "modo banco ativo" (foreground service)
    static final int ID_BACK = 41;    // notificação "HASi pausado, reative"

    private static final String CHANNEL_RUN = "bank_guard_run";
    private static final String CHANNEL_BACK = "bank_guard_back";

    static boolean enabled(Context c) {
        return Prefs.bankGuard(c);
    }

    // Pacotes de banco conhecidos + lista do usuário (lida do Prefs).
    private static final String[] DEFAULTS = {
            "com.itau", "com.itau.empresas", "com.itau.investimentos",
            "com.bradesco", "com.bradesco.pj", "com.bradesco.investimentos",
            "com.nu.production", "com.nubank",
            "br.com.intermedium", "com.bancointer",
            "com.santander.app", "com.santander",
            "br.com.bb.android", "com.bb",
            "br.com.gabba.Caixa", "com.caixa",
            "com.c6bank.app",
            "com.picpay",
            "com.mercadopago.wallet",
            "com.banco.original", "com.original",
            "com.agibank", "com.bancopan", "com.neon", "com.next",
            "com.banrisul", "com.sicredi", "com.sicoob", "com.btg.pactual",
            "com.safra", "com.bv", "com.warren", "com.rico", "com.xpi",
            "com.genial", "com.n26", "com.pagseguro", "com.creditas", "com.portoseguro",
            "com.revolut", "com.google.android.apps.walletnfcrel"
    };
    private static Set<String> defaults;

    static boolean isBank(Context c, String pkg) {
        if (pkg == null || pkg.isEmpty() || pkg.equals(c.getPackageName())) return false;
        if (defaults == null) defaults = new HashSet<>(Arrays.asList(DEFAULTS));
        return defaults.contains(pkg) || Prefs.bankPackages(c).contains(pkg);
    }

    static boolean hasUsageAccess(Context c) {
        try {
            AppOpsManager aom = c.getSystemService(AppOpsManager.class);
            if (aom == null) return false;
            return aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) { return false; }
    }

    static void requestUsageAccess(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    // Launcher/home não conta como "app engolido" em lastOtherPackage.
    static boolean isLauncher(Context c, String pkg) {
        if (pkg == null) return false;
        try {
            List<ResolveInfo> homes = c.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            for (ResolveInfo r : homes) if (r.activityInfo != null && pkg.equals(r.activityInfo.packageName)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // App em primeiro plano (último ACTIVITY_RESUMED da última hora). Usado pelo
    // polling do BankGuardService. Devolve o PRÓPRIO pacote também.
    static String foregroundPackage(Context c) {
        try {
            UsageStatsManager usm = c.getSystemService(UsageStatsManager.class);
            if (usm == null) return null;
            long end = System.currentTimeMillis(), begin = end - 60L * 60_000L;
            UsageEvents ev = usm.queryEvents(begin, end);
            if (ev == null) return null;
            UsageEvents.Event evt = new UsageEvents.Event();
            String last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(evt);
                if (evt.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) last = evt.getPackageName();
            }
            return last;
        } catch (Exception e) { return null; }
    }

    // Último app que NÃO é o HASi/launcher/settings/systemui — o "app que engoliu" a tela.
    static String lastOtherPackage(Context c) {
        try {
            UsageStatsManager usm = c.getSystemService(UsageStatsManager.class);
            if (usm == null) return null;
            long end = System.currentTimeMillis(), begin = end - 60L * 60_000L;
            UsageEvents ev = usm.queryEvents(begin, end);
            if (ev == null) return null;
            UsageEvents.Event evt = new UsageEvents.Event();
            String last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(evt);
                if (evt.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) continue;
                String pkg = evt.getPackageName();
                if (pkg == null || pkg.equals(c.getPackageName())) continue;
                if ("com.android.settings".equals(pkg) || "com.android.systemui".equals(pkg)) continue;
                if (isLauncher(c, pkg)) continue;
                last = pkg;
            }
            return last;
        } catch (Exception e) { return null; }
    }

    // O usuário abriu um app de banco → desliga o HASi e inicia o monitor.
    static void onBankOpened(Context c) {
        if (!enabled(c) || Prefs.bankPaused(c)) return; // já pausado: a se religar via tap
        HasiService s = HasiService.get();
        if (s == null) return; // sem acessibilidade ligada não há o que desligar
        Prefs.setBankPaused(c, true);
        if (hasUsageAccess(c)) {
            try { c.startForegroundService(new Intent(c, BankGuardService.class)); }
            catch (Exception e) { showPaused(c); } // fallback: ao menos a notificação de pausa
        } else {
            showPaused(c); // sem Uso de Apps: só avisa
        }
        s.disableForBank(); // POR ÚLTIMO: a acessibilidade cai depois que o estado foi gravado
    }

    // Aviso "HASi pausado pelo modo banco" + ação Reativar → abre a
    // tela de Acessibilidade para religar.
    static void showPaused(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_BACK, "Reativar o HASi", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(c, 21,
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL_BACK)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("HASi pausado pelo modo banco")
                .setContentText("Toque para reativar o HASi quando terminar no banco.")
                .setStyle(new Notification.BigTextStyle().bigText("O HASi desligou a acessibilidade enquanto você usava o banco, para o banco não bloquear o aparelho. Toque para reativar."))
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Reativar", open).build())
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        try { nm.notify(ID_BACK, n); } catch (SecurityException ignored) {}
    }

    // Notificação persistente do monitor foreground: "modo banco ativo".
    static Notification running(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(CHANNEL_RUN, "Modo banco", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(c, 22,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, CHANNEL_RUN)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Modo banco ativo")
                .setContentText("O HASi volta ao normal quando você sair do banco.")
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(open)
                .build();
    }

    static void cancelPaused(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID_BACK);
    }

    // Para o monitor (mantém o estado de pausa).
    static void stopMonitor(Context c) {
        c.stopService(new Intent(c, BankGuardService.class));
    }

    // Limpa a pausa, para o monitor e remove o aviso.
    static void reset(Context c) {
        Prefs.setBankPaused(c, false);
        stopMonitor(c);
        cancelPaused(c);
    }
}
