package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import app.resources3.StyleIds;
import app.resources3.StringResources;
import res.ViewIds;
import app.result.PackageResult;
import app.slide.SlideSwitch;
import app.slide.SlideListener;

import com.quasatro.core.utils.ToolKits;

import matrix.Matrix;

public class TimePickerDialog extends AlertDialogFragment2 {

    protected int mode;
    protected long startTime;
    protected ResultCallback2 callback;

    Spinner hourSpinner, minuteSpinner, tenSecondsSpinner;

    public TimePickerDialog() {
    }

    static public TimePickerDialog newInstance(FragmentActivity fragm, int mode, long startTime, ResultCallback2 callback) {
        final TimePickerDialog d = new TimePickerDialog();
        d.setContentLayout(StyleIds.R);
        d.callback = callback;
        d.startTime = startTime;
        d.mode = mode;
        d.setIconResource(DrawableRes.g);
        d.setOverlayVisible(false);
        d.setInputVisible(false);
        d.showDialog(fragm, "QDialog");
        d.setMessage(fragm.getString(mode == 0 ? StringResources.T5 : StringResources.U5));
        d.setPositiveButtonText(fragm.getString(StringRes.m0));
        d.setNegativeButtonText(fragm.getString(StringRes.z0));
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onViewsReady(View view) {
        SlideSwitch switchs = view.findViewById(ViewIds.L3);
        // Switch on means mode 1 and off means mode 0. The listeners below change the mode and
        // refresh the views.
        switchs.setState(mode == 1);
        switchs.setSlideListener(new SlideListener() {
            @Override
            public void onSlideOn() {
                mode = 1;
                refreshViews();
            }

            @Override
            public void onSlideOff() {
                mode = 0;
                refreshViews();
            }
        });

        getMessageView().setText(Html.fromHtml(getString(mode == 0 ? StringResources.T5 : StringResources.U5)));

        // Inflate the picker only when IdRes.x is not already in the view, so repeated calls don't
        // add a second copy.
        if (view.findViewById(IdRes.x) == null) {
            ViewGroup container = view.findViewById(IdRes.w);
            getActivity().getLayoutInflater().inflate(LayoutRes.e, container);

            hourSpinner = container.findViewById(IdRes.J);
            minuteSpinner = container.findViewById(IdRes.K);
            tenSecondsSpinner = container.findViewById(IdRes.L);

            // A negative start time means no start time is set.
            if (startTime >= 0) {
                // Rows 2, 3 and 4 of column 1 supply hours, minutes and seconds for the spinners.
                Matrix matrix = ToolKits.getMatrixFromTime(startTime);
                if (matrix.get(2, 1).intValue() > 4) {
                    hourSpinner.setSelection(5);
                } else {
                    hourSpinner.setSelection(matrix.get(2, 1).intValue());
                }
                minuteSpinner.setSelection(matrix.get(3, 1).intValue());
                // The spinner holds tens of seconds, so seconds are floored: 47 s selects position
                // 4 and reads back as 40000 ms.
                tenSecondsSpinner.setSelection(matrix.get(4, 1).intValue() / 10);
            } else {
                // No start time: select the last hour entry and zero minutes and seconds
                hourSpinner.setSelection(5);
                minuteSpinner.setSelection(0);
                tenSecondsSpinner.setSelection(0);
            }
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // Only the positive button reports a result, and only when a callback was given.
                if (callback != null) {
                    callback.onComplete(new PackageResult(mode, selectedTime()));
                }
            }
            break;
        }
    }

    public TimeValue selectedTime() {
        int hours = hourSpinner.getSelectedItemPosition();
        // Any hour position above 4 is returned as -1, so toMillis() also yields -1.
        // onViewsReady() shows every start hour above 4 as position 5, so a 7-hour start time
        // comes back as -1.
        return new TimeValue(hours > 4 ? -1 : hours, minuteSpinner.getSelectedItemPosition(), tenSecondsSpinner.getSelectedItemPosition());
    }

    public class TimeValue {
        final int hours;
        final int minutes;
        final int tenSeconds;

        public TimeValue(int hours, int minutes, int tenSeconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.tenSeconds = tenSeconds;
        }

        public long toMillis() {
            if (hours < 0)
                return -1;
            // 1 h, 2 min and 3 tens of seconds give 3600000 + 120000 + 30000 = 3750000 ms.
            return (60000 * 60 * hours) + (minutes * 60000) + (10000 * tenSeconds);
        }
    }
}
