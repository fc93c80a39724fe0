/*
 * Lets the user pick the learning reminder time in a TimePickerDialog that opens at the current
 * time, in the device's 12- or 24-hour style. When a time is picked, the old reminder is cancelled
 * and the time is shown as HH:mm in the host activity's learningReminderChosenTime view. It is
 * then saved under "reminderTime" in the "reprefs" preferences and passed to
 * LearningReminderReceiver to schedule the new reminder.
 */
package app.cardui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.alpmann.cards.R;
import com.belvifen.cards.receivers.LearningReminderReceiver;

import java.util.Calendar;

public class ReminderTimeDialog extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

   @Override
   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
       // remove alarm manager:
       LearningReminderReceiver.cancelReminder(getActivity());


       // The host activity must contain this view; otherwise the setText call below throws.
       TextView reminderTime = getActivity().findViewById(R.id.learningReminderChosenTime);
       String hour = String.valueOf(hourOfDay);
       String minuteS = String.valueOf(minute);
       // Both parts are padded to two digits; for example, 9 and 5 become "09:05", the string that
       // is displayed, stored and scheduled.
       if (hour.length() == 1) {
           hour = "0" + hour;
       }
       if (minuteS.length() == 1) {
           minuteS = "0" + minuteS;
       }
       String fullString = hour + ":" + minuteS;
       reminderTime.setText(fullString);

       SharedPreferences settings = getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE);
       // commit writes synchronously, so the value is saved before scheduleReminder runs.
       settings.edit().putString("reminderTime", fullString).commit();

       LearningReminderReceiver.scheduleReminder(getActivity(), fullString);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Use the current time as the default values for the picker
       final Calendar now = Calendar.getInstance();
       int hour = now.get(Calendar.HOUR_OF_DAY);
       int minute = now.get(Calendar.MINUTE);

       // Create a new instance of TimePickerDialog and return it
       return new TimePickerDialog(getActivity(), this, hour, minute,
               DateFormat.is24HourFormat(getActivity()));
   }
}
