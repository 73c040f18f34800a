// Stand-in for betterpickers' CalendarDatePickerDialogFragment (served 3.1.0 is built on the old support library): an androidx DialogFragment handing on to the platform's DatePickerDialog.
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class CalendarDatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener onDateSetListener;
    private int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    private String doneText;
    private String cancelText;
    private boolean themeDark;

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        this.onDateSetListener = listener;
        return this;
    }

    /** The first day of a week row, as a Calendar day (Calendar.SUNDAY = 1 ...). */
    public CalendarDatePickerDialogFragment setFirstDayOfWeek(int startOfWeek) {
        this.firstDayOfWeek = startOfWeek;
        return this;
    }

    public CalendarDatePickerDialogFragment setDoneText(String doneText) {
        this.doneText = doneText;
        return this;
    }

    public CalendarDatePickerDialogFragment setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public CalendarDatePickerDialogFragment setThemeDark() {
        this.themeDark = true;
        return this;
    }

    /** A platform date picker opened on today; Done hands the chosen day to the listener. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike betterpickers, which draws its own month grid and can be preselected to any date,
        // this stub always opens the platform DatePickerDialog on today, and setThemeDark only
        // chooses between the device-default dark and light dialog themes.
        Calendar today = Calendar.getInstance();
        int theme = themeDark ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog;
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), theme, (view, year, month, dayOfMonth) -> {
            if (onDateSetListener != null) {
                onDateSetListener.onDateSet(this, year, month, dayOfMonth);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        if (cancelText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        }
        return dialog;
    }
}
