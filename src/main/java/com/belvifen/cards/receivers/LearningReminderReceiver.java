/*
 * Schedules, cancels and delivers a daily reminder. scheduleReminder parses the time and sets a
 * repeating wake-up alarm aimed at this receiver, and cancelReminder removes the alarm by
 * rebuilding the same PendingIntent. onReceive posts a notification that opens ActivityLogin. The
 * schedule, cancel and showNotification helpers take the receiver class or notification id as
 * parameters, so other receivers in the package can use them.
 */
package com.belvifen.cards.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityLogin;

import java.util.Calendar;

/**
 * The daily learning reminder: an alarm at the chosen time ("HH:mm") that shows a notification
 * opening the app.
 */
public class LearningReminderReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "reminders";

    public static void scheduleReminder(Context context, String time) {
        // The time must contain a colon with a number on each side; otherwise parseInt throws, or
        // the second index is out of range.
        String[] parts = time.split(":");
        schedule(context, LearningReminderReceiver.class, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public static void cancelReminder(Context context) {
        cancel(context, LearningReminderReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is always 1, so a new reminder replaces a previous one that is still showing.
        showNotification(context, 1, context.getString(R.string.reminder_learning_text));
    }

    /** A daily alarm for the receiver at the next hour:minute. */
    static void schedule(Context context, Class<? extends BroadcastReceiver> receiver, int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time not strictly after now moves to tomorrow. Example: at 20:30, "08:15" first fires
        // tomorrow at 08:15, while "21:00" fires today.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps, and the alarm then
        // repeats every INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                alarmIntent(context, receiver));
    }

    static void cancel(Context context, Class<? extends BroadcastReceiver> receiver) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, receiver));
    }

    private static PendingIntent alarmIntent(Context context, Class<? extends BroadcastReceiver> receiver) {
        // Request code 0 and an intent that depends only on the receiver class give an equal
        // PendingIntent each time. cancel therefore matches the alarm that schedule set, and a new
        // schedule replaces the old one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void showNotification(Context context, int id, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this runs before every
            // notification; channels exist only from Android 8.0.
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.settings_reminder), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is set because the activity is started from a receiver's context, not from an
        // activity.
        Intent open = new Intent(context, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id also serves as the content intent's request code, which keeps the
        // intents of different notifications apart.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
