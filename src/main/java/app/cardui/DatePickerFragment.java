/*
 * Shows a date picker dialog preset to a given date, or to today if none was given. When the user
 * picks a date, it writes the locale-formatted date into a label of the host activity. It also
 * passes the date to ActivityEditCardBox as a year-month-day integer. setSelectedDate has to be
 * called before the dialog is created for the preset to apply.
 */
package app.cardui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityEditCardBox;

import java.util.Calendar;

/**
 * Fragment that shows a DatePicker
 *
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Date the dialog opens on; null means the current date is used.
     */
    private Calendar selectedDate;


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Update UI with new date
        TextView labelView = getActivity().findViewById(R.id.studyTargetChosenDate);
        Calendar cal = Calendar.getInstance();
        // set only changes the date fields; the time of day stays at the current time, which the
        // date format ignores.
        cal.set(year, month, day);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity());
        labelView.setText(dateFormat.format(cal.getTime()));

        // String to int (with leading zeros)
        // Month (January = 0!)
        month++;
        // Zero-padding keeps a fixed width: picking day 5 of month index 2 gives "03" and "05",
        // appended after the year. The resulting number reads year, month, day and orders
        // chronologically.
        String sMonth = month < 10 ? "0"+month : String.valueOf(month);
        String sDay = day < 10 ? "0"+day : String.valueOf(day);
        Integer newDate = Integer.parseInt(String.valueOf(year).concat(sMonth).concat(sDay));

        ((ActivityEditCardBox) getActivity()).setStudyTargetDate(newDate);

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (selectedDate == null) {
            // Use the current date as the default date in the picker if none was given
            selectedDate = Calendar.getInstance();
        }

        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);


        // DatePickerDialog takes the zero-based month, so Calendar.MONTH is passed unchanged.
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }
}
