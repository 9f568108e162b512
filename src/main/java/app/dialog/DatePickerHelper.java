/*
 * Shows a date-picker dialog fragment that opens on today's date and forwards the chosen date to a
 * DateSetListener. showDatePicker shows the fragment and then stores the listener on it.
 * DatePickerFragment.onDateSet passes the picked values through unchanged.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class DatePickerHelper {

    public static abstract class DateSetListener{
        public abstract void onDateSet2(View view, int year, int month, int day);
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{


        DatePickerHelper.DateSetListener dateSetListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year= c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January is 0), which matches what DatePickerDialog
            // expects. onDateSet2 therefore receives months in the same 0 to 11 range.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // A fragment the system recreates, for example after rotation, has no listener, so the
            // picked date is dropped instead of delivered.
            DatePickerHelper.DateSetListener dateSetListener = this.dateSetListener;
            if(dateSetListener != null){
                dateSetListener.onDateSet2(view, year, month, day);
            }
        }
    }

    public void showDatePicker(FragmentManager fragmentManager, final DatePickerHelper.DateSetListener dateSetListener) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(fragmentManager, "datePicker");
        ((DatePickerFragment)newFragment).dateSetListener = dateSetListener;
    }

}
