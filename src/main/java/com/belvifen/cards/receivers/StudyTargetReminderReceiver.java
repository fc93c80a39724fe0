/*
 * Keeps a daily reminder only while some card box has a target date: reschedule either schedules
 * the alarm or cancels it through LearningReminderReceiver, and onReceive asks the database again
 * before it shows the notification.
 */
package com.belvifen.cards.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alpmann.cards.R;

import app.db.CardDatabase;

/**
 * The study-target reminder: while a card set has a study target ahead, a daily alarm shows a
 * notification that opens the app.
 */
public class StudyTargetReminderReceiver extends BroadcastReceiver {

    public static void reschedule(Context context) {
        if (CardDatabase.getInstance(context).hasBoxesWithTargetDate()) {
            LearningReminderReceiver.schedule(context, StudyTargetReminderReceiver.class, 18, 0);
        } else {
            cancelReminder(context);
        }
    }

    public static void cancelReminder(Context context) {
        LearningReminderReceiver.cancel(context, StudyTargetReminderReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check is repeated when the alarm arrives, because the alarm can still fire after the
        // last target date is gone, and then nothing is shown.
        if (CardDatabase.getInstance(context).hasBoxesWithTargetDate()) {
            LearningReminderReceiver.showNotification(context, 2, context.getString(R.string.reminder_study_target_text));
        }
    }
}
