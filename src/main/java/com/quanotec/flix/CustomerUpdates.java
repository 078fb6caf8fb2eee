/*
 * Keeps track of when the signed-in account's subscription expires, shows that date on the home
 * screen and sends renewal reminders. While an activity is in the foreground, a one-minute loop
 * reads host, user and password from reflected static fields and copies them into a private
 * preferences file. It also lays a bilingual expiry label over the home screen. A periodic job
 * asks the server's player_api.php for the expiry, and an alarm plus a boot receiver repeat the
 * reminder check and the rescheduling. Every part shares state only through keys in that one
 * preferences file: host, user, pass, identity, expiry, expiryEpoch, nativeExpiry and notified.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public final class CustomerUpdates implements Application.ActivityLifecycleCallbacks {
    /**
     * Every entry point reads and writes this same file, including the job and both receivers,
     * which may run without any activity.
     */
    static final String PREF = "plume-customer-updates";
    static final String CHANNEL = "subscription-renewal";
    static final int JOB = 0xBE48;
    /**
     * Used as the notification id and as the request code of both the alarm broadcast and the
     * notification tap intent.
     */
    static final int NOTICE = 0xBE49;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards install so a second call does not register the callbacks twice.
     */
    static CustomerUpdates instance;

    final Application app;
    /**
     * The last resumed activity; it is cleared only when that same activity pauses.
     */
    Activity foreground;
    /**
     * Belongs to a single activity's window and is rebuilt when home runs for a different
     * activity.
     */
    TextView expiry;
    /**
     * Reruns home every 60 s while an activity is resumed; once foreground is null the run returns
     * without reposting, which ends the loop.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (foreground == null) return;
            home(foreground);
            main.postDelayed(this, 60_000);
        }
    };

    CustomerUpdates(Application app) { this.app = app; }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Creates the notification channel on API 26+ and starts the job and alarm right away, before
     * any screen is shown.
     */
    public static void install(Application app) {
        if (instance != null) return;
        instance = new CustomerUpdates(app);
        app.registerActivityLifecycleCallbacks(instance);
        VlcProgress.install(app);
        if (Build.VERSION.SDK_INT >= 26) ((NotificationManager)
            app.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(CHANNEL, "Subscription renewal", NotificationManager.IMPORTANCE_DEFAULT));
        schedule(app);
    }

    /**
     * Reads a public static field by name from class f8.h through reflection and maps null to an
     * empty string; a missing class or field throws into home's catch.
     */
    static String global(String name) throws Exception {
        Object value = Class.forName("f8.h").getField(name).get(null);
        return value == null ? "" : value.toString();
    }

    void home(Activity a) {
        // Every other activity is ignored, so the label and the preference sync only happen on
        // that screen.
        if (!a.getClass().getSimpleName().equals("HomeActivity")) return;
        try {
            String host = global("k");
            String user = global("m");
            String pass = global("n");
            // Without an http host or a user, nothing is stored or shown on this pass.
            if (!host.startsWith("http") || user.isEmpty()) return;
            // A value that the host screen saved under the host URL as key; it is empty when there
            // is none.
            String nativeValue = a.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).getString(host, "");
            SharedPreferences p = prefs(a);
            // Tells whether the account has changed since the last pass; changed is true when this
            // key differs from the saved one.
            String identity = AccountIdentity.key(host, user);
            boolean changed = !identity.equals(p.getString("identity", ""));
            SharedPreferences.Editor editor = p.edit()
                .putString("host", host).putString("user", user).putString("pass", pass)
                .putString("identity", identity);
            // Take a new native value, or any native value for a different account.
            boolean nativeChanged = !nativeValue.isEmpty()
                && (changed || !nativeValue.equals(p.getString("nativeExpiry", "")));
            if (nativeChanged) {
                editor.putString("expiry", nativeValue).putString("nativeExpiry", nativeValue).remove("expiryEpoch");
            }
            if (changed) {
                // On an account switch, the old account's reminder stamp and server date are
                // dropped; a blank expiry keeps the previous account's date off screen.
                editor.remove("notified").remove("expiryEpoch");
                if (nativeValue.isEmpty()) editor.putString("expiry", "");
            }
            editor.apply();
            // The label is attached to the decor view, which this code assumes is a FrameLayout;
            // any other kind fails the cast and ends up in the catch.
            if (expiry == null || expiry.getContext() != a) {
                expiry = new TextView(a); expiry.setTextColor(0xFFFFDA85); expiry.setTextSize(20);
                expiry.setGravity(Gravity.CENTER); expiry.setPadding(20, 8, 20, 8);
                expiry.setBackgroundColor(0xE018202C); expiry.setFocusable(false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lp.bottomMargin = 8; ((FrameLayout) a.getWindow().getDecorView()).addView(expiry, lp);
            }
            String value = p.getString("expiry", nativeValue);
            // A server epoch wins and the stored text is only a fallback; for example, "Unlimited"
            // parses to -1, so the Unlimited wording is shown instead of a date.
            long epoch = p.getLong("expiryEpoch", ExpiryPolicy.parse(value));
            expiry.setText(epoch > 0
                ? "Subscription expiry: " + ExpiryPolicy.date(epoch) + "\nتاريخ انتهاء الاشتراك: \u200e" + ExpiryPolicy.date(epoch)
                : value.equalsIgnoreCase("Unlimited")
                    ? "Subscription: Unlimited\nالاشتراك: غير محدود"
                    : "Subscription expiry: unavailable\nتاريخ انتهاء الاشتراك: غير متوفر");
            // Runs on every tick; schedule leaves a matching job alone, and notifyDue's stamp
            // stops repeat notices on the same day.
            schedule(a); notifyDue(a);
        } catch (Exception ignored) { Log.w("PlumeUpdates", "Account not ready"); }
    }

    static void schedule(Context c) {
        try {
            JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo existing = scheduler.getPendingJob(JOB);
            // 72 h is 259,200,000 ms. The job is only replaced when it is missing or has a
            // different interval, so calling this each minute does not restart the period.
            if (existing == null || existing.getIntervalMillis() != 72L * 60 * 60 * 1000) {
                scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(c, RefreshJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(72L * 60 * 60 * 1000).build());
            }
            scheduleReminder(c);
        } catch (Exception e) { Log.w("PlumeUpdates", "Scheduling deferred"); }
    }

    /**
     * Arms one alarm at 10:00 local time, five days before expiry, or tomorrow at 10:00 if that
     * time has passed. ReminderReceiver calls this again after each alarm, so reminders repeat
     * daily.
     */
    static void scheduleReminder(Context c) {
        SharedPreferences p = prefs(c);
        long epoch = p.getLong("expiryEpoch", ExpiryPolicy.parse(p.getString("expiry", "")));
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent receiver = PendingIntent.getBroadcast(c, NOTICE,
            new Intent(c, ReminderReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Any earlier alarm is cancelled first, so an unknown or unlimited expiry (epoch ≤ 0)
        // leaves no alarm set.
        alarms.cancel(receiver);
        if (epoch <= 0) return;

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(epoch);
        at.add(Calendar.DAY_OF_YEAR, -5);
        at.set(Calendar.HOUR_OF_DAY, 10); at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        // Example: the expiry is three days away, so the five-day mark is already past, and the
        // alarm moves to tomorrow at 10:00.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.setTimeInMillis(System.currentTimeMillis());
            at.add(Calendar.DAY_OF_YEAR, 1);
            at.set(Calendar.HOUR_OF_DAY, 10); at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
        }
        // Once the next slot is more than a day after expiry, the chain stops and no more alarms
        // are set.
        if (at.getTimeInMillis() > epoch + 86_400_000L) return;
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), receiver);
    }

    /**
     * Posts at most one notice per account, expiry and local day, and only while 0 to 5 calendar
     * days remain.
     */
    static void notifyDue(Context c) {
        try {
            SharedPreferences p = prefs(c);
            long epoch = p.getLong("expiryEpoch", ExpiryPolicy.parse(p.getString("expiry", "")));
            int days = ExpiryPolicy.remaining(epoch, System.currentTimeMillis(), TimeZone.getDefault());
            if (!ExpiryPolicy.due(days)) return;
            // Example stamp: identity + ":" + epoch + ":" + today's yyyy-MM-dd. A new day, a new
            // expiry or a new account each allow one more notice.
            String stamp = p.getString("identity", "") + ":" + epoch + ":"
                + ExpiryPolicy.date(System.currentTimeMillis());
            if (stamp.equals(p.getString("notified", ""))) return;
            NotificationManager manager = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created again here because this method also runs from the job and the
            // receivers.
            if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Subscription renewal", NotificationManager.IMPORTANCE_DEFAULT));
            // This returns before the stamp is saved, so a later call tries again once
            // notifications are enabled.
            if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return;
            Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (launch == null) return;
            PendingIntent intent = PendingIntent.getActivity(c, NOTICE, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            String body = (days == 0 ? "Your subscription expires today." : "Your subscription expires in " +
                days + " days.") + " Please renew. Expiry: " + ExpiryPolicy.date(epoch);
            manager.notify(NOTICE, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Renew your subscription").setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(intent).setAutoCancel(true).build());
            // The stamp is saved only after notify has been called.
            p.edit().putString("notified", stamp).apply();
        } catch (Exception e) { Log.w("PlumeUpdates", "Notification unavailable"); }
    }

    /**
     * Sends the credentials as a form POST to host/player_api.php and saves the result only when
     * the reply is 200, is within 1 MiB and has user_info.auth == 1. Any other case leaves the
     * preferences unchanged.
     */
    static void updateExpiry(Context c, String host, String user, String pass) {
        HttpURLConnection connection = null;
        try {
            while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
            connection = (HttpURLConnection) new URL(host + "/player_api.php").openConnection();
            connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = ("username=" + URLEncoder.encode(user, "UTF-8") +
                "&password=" + URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != 200) return;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1;) {
                    // Stops once the body would go over 1,048,576 bytes and saves nothing.
                    if (raw.size() + n > 1_048_576) return;
                    raw.write(buffer, 0, n);
                }
            }
            JSONObject user_info = new JSONObject(raw.toString("UTF-8")).optJSONObject("user_info");
            if (user_info == null || user_info.optInt("auth", 0) != 1) return;
            SharedPreferences.Editor editor = prefs(c).edit();
            // JSONObject.isNull is also true when exp_date is missing, so a missing key is stored
            // as Unlimited as well.
            if (user_info.isNull("exp_date")) editor.remove("expiryEpoch").putString("expiry", "Unlimited");
            else {
                long seconds = user_info.optLong("exp_date", 0);
                // A zero, negative or non-numeric exp_date saves nothing, because the return comes
                // before apply.
                if (seconds <= 0) return;
                // The server sends seconds; for example, 1,700,000,000 becomes 1,700,000,000,000
                // ms.
                long epoch = seconds * 1000L;
                editor.putLong("expiryEpoch", epoch).putString("expiry", ExpiryPolicy.date(epoch));
            }
            editor.apply();
        } catch (Exception e) { Log.w("PlumeUpdates", "Expiry refresh deferred"); }
        finally { if (connection != null) connection.disconnect(); }
    }

    @Override public void onActivityResumed(Activity activity) {
        CatalogPrefetch.resumed(activity);
        // LiveWheel is installed again after 500 ms for activities that have not finished yet.
        main.post(() -> LiveWheel.install(activity));
        main.postDelayed(() -> { if (!activity.isFinishing()) LiveWheel.install(activity); }, 500);
        // Removing the tick first keeps a single loop running; the first pass comes 1.2 s after
        // resume.
        foreground = activity; main.removeCallbacks(tick); main.postDelayed(tick, 1200);
    }
    @Override public void onActivityPaused(Activity activity) {
        if (foreground == activity) { foreground = null; main.removeCallbacks(tick); }
        // The label is detached from the paused activity and the reference dropped, so the next
        // home pass builds a new one for whichever activity is resumed.
        if (expiry != null && expiry.getContext() == activity) {
            if (expiry.getParent() instanceof ViewGroup) ((ViewGroup) expiry.getParent()).removeView(expiry);
            expiry = null;
        }
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public static final class RefreshJob extends JobService {
        volatile boolean stopped;
        /**
         * The network work runs on its own thread, and returning true tells the system that the
         * job goes on after this method returns.
         */
        @Override public boolean onStartJob(JobParameters parameters) {
            stopped = false;
            new Thread(() -> {
                try {
                    SharedPreferences p = prefs(RefreshJob.this);
                    String host = p.getString("host", "");
                    String user = p.getString("user", "");
                    String pass = p.getString("pass", "");
                    if (!host.isEmpty() && !user.isEmpty()) {
                        updateExpiry(RefreshJob.this, host, user, pass);
                        // The stopped flag is checked between steps, so a job stopped by the
                        // system skips the later steps and does not call jobFinished.
                        if (!stopped) CatalogPrefetch.background(RefreshJob.this, host, user, pass);
                    }
                    if (!stopped) { notifyDue(RefreshJob.this); scheduleReminder(RefreshJob.this); }
                } finally {
                    if (!stopped) jobFinished(parameters, false);
                }
            }, "Plume-BackgroundRefresh").start();
            return true;
        }
        @Override public boolean onStopJob(JobParameters parameters) {
            // Returning true asks the system to run the job again later.
            stopped = true;
            return true;
        }
    }

    public static final class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Alarms do not survive a reboot, so both the job and the alarm are set again here
            // before the due check.
            schedule(c);
            notifyDue(c);
        }
    }

    public static final class ReminderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Posts today's reminder if one is due, then sets the alarm for the next day.
            notifyDue(c); scheduleReminder(c);
        }
    }
}
