/*
 * Shows a dialog with two number pickers for year and month, both preset to the current date in
 * the default time zone. On OK it passes the choice as a zero-padded "year-month" string to the
 * OnTimeSelect listener and then dismisses. Cancel only dismisses.
 */
package com.pelredor.neo.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.pelredor.neo.R;

import java.util.Calendar;
import java.util.TimeZone;

public class YearMonthPicker extends BaseDialogFragment {

    public static final String  ID               = "YearMonthPicker";

    private OnTimeSelect onTimeSelect;

    NumberPicker number_picker_month;
    NumberPicker number_picker_year;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_year_month_picker,
                null, false);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_select_month);

        Calendar cld = Calendar.getInstance(TimeZone.getDefault());
        number_picker_month = (NumberPicker) root.findViewById(R.id.np2);
        number_picker_month.setMaxValue(12);
        number_picker_month.setMinValue(1);
        // Calendar.MONTH counts from 0, so 1 is added to fit the picker's 1 to 12 range; for
        // example, the value 2 becomes 3.
        number_picker_month.setValue(cld.get(Calendar.MONTH) + 1);

        number_picker_year = (NumberPicker) root.findViewById(R.id.np1);
        // The year picker allows 1900 to 2100. NumberPicker clamps any value set outside that
        // range to the nearest bound.
        number_picker_year.setMaxValue(2100);
        number_picker_year.setMinValue(1900);
        number_picker_year.setValue(cld.get(Calendar.YEAR));

        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    public void setOnTimeSelectListener(OnTimeSelect o) {
        onTimeSelect = o;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_ok:
                // Without a listener the choice is dropped, but the dialog still closes.
                if (onTimeSelect != null) {
                    // The year is padded to four digits and the month to two, so month 3 is
                    // written as "03" after a hyphen.
                    String year_month_str = String.format("%1$04d-%2$02d",
                            number_picker_year.getValue(), number_picker_month.getValue());
                    onTimeSelect.onTimeSelect(year_month_str);
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    public interface OnTimeSelect {
        public void onTimeSelect(String year_month);
    }
}
