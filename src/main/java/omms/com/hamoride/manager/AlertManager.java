/*
 * Builds the app's modal dialogs on top of the Android dialog classes, with button and title text
 * translated through LanguageManager. Three DialogFragment classes let the user pick a number, a
 * time or a date. Their static factory methods only fill public fields, so the caller must show
 * the returned fragment, and results come back through the two listener interfaces. The plain
 * alert methods pass their text to show, which fills the default_dialog layout. It then hands off
 * to showCustomDialog, which sizes the window, wires the buttons and displays it at once. The
 * error, warning and retry variants choose the message and the listeners; several of them default
 * to finishing the calling activity.
 */
package omms.com.hamoride.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.view.widget.UITimePicker;

import org.json.JSONObject;

/**
 * Keeps no state of its own; each call builds a new Dialog or fragment and returns it, so the
 * caller can dismiss it or change it further.
 */
public class AlertManager {

    /**
     * Receives the number picker's choice; the value passed is the zero-based index of the chosen
     * row, not the number shown on it.
     */
    public static interface OnSetNumberListener {
        public void setNumber(int value);
    }

    /**
     * Shared by the time and date dialogs: TimePickerDialog calls only setTime and
     * DatePickerDialog calls only setDate. The month in setDate is zero-based, as in DatePicker
     * and Calendar.
     */
    public static interface OnSetTimeListener {
        public void setTime(int hour, int minute);

        public void setDate(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Lists multiples of mMinValue up to mMaxValue in a NumberPicker. The public fields are read
     * in onCreateDialog and not saved in a Bundle, so they must be set first, as showNumberPicker
     * does.
     */
    public static class NumberPickerDialog extends DialogFragment {

        /**
         * Called once, on OK, with the selected index; cancel does not call it.
         */
        public OnSetNumberListener listener;
        public String mTitle;
        /**
         * First value and step of the list, and also the divisor for the row count, so it must not
         * be zero.
         */
        public int mMinValue;
        /**
         * Upper bound; only whole multiples of mMinValue that are not above it are listed.
         */
        public int mMaxValue;

        /**
         * Runs after onCreateDialog, once the window exists. It stretches the window to the full
         * screen and makes its background transparent, so only the layout's own content is drawn.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LanguageManager langrm = LanguageManager.getInstance();
            final View view = getActivity().getLayoutInflater().inflate(R.layout.number_dialog, null);

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(mTitle);

            final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);
            // Blocking focus on the picker's children keeps its text field from taking focus and
            // opening the keyboard, so the value changes only by scrolling.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // Integer division gives the row count: min 5 and max 32 give 6 rows, "5" through
            // "30", and 32 is never offered.
            int range = mMaxValue / mMinValue;
            String[] displayedValues = new String[range];
            for (int i = 0; i < range; i++) {
                displayedValues[i] = String.valueOf(mMinValue * (i + 1));
            }
            // The picker works on indices 0 to rows-1 and only displays the strings, so getValue
            // later returns an index.
            picker.setMinValue(0);
            picker.setMaxValue(displayedValues.length - 1);
            picker.setDisplayedValues(displayedValues);

            Button button = (Button) view.findViewById(R.id.positive_button);
            // OK and cancel labels are string resources passed through LanguageManager for the
            // current language.
            button.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_OK)));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses before notifying, so the listener runs with the dialog already
                    // closing.
                    NumberPickerDialog.this.dismiss();
                    // With min 5, choosing "15" gives index 2, which is what the listener
                    // receives; the number is mMinValue * (index + 1).
                    int value = picker.getValue();
                    listener.setNumber(value);
                }
            });

            Button button2 = (Button) view.findViewById(R.id.negative_button);
            button2.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_cancel)));
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NumberPickerDialog.this.dismiss();
                }
            });

            // A plain Dialog without a title bar hosts the layout, which draws its own title; the
            // feature is requested before setContentView, as the window requires.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            return dialog;
        }

        /**
         * Dismissing on pause means the dialog never outlives leaving or recreating the screen,
         * and the listener is not called in that case.
         */
        @Override
        public void onPause() {
            this.dismiss();
            super.onPause();
        }
    }

    /**
     * Picks an hour and minute starting from cal. API 21 and above get two NumberPickers with
     * quarter-hour minutes; older versions get a UITimePicker with any minute. cal and listener
     * must be set before the dialog is created.
     */
    public static class TimePickerDialog extends DialogFragment {

        /**
         * Minute step of the API 21 pickers; 60 / 15 gives the four rows "00", "15", "30" and
         * "45".
         */
        private static final int MINUTE_UNIT = 15;
        public OnSetTimeListener listener;
        /**
         * Read only for its hour and minute, to preset the pickers.
         */
        public java.util.Calendar cal;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LanguageManager langrm = LanguageManager.getInstance();
            LayoutInflater inflator = getActivity().getLayoutInflater();

            View view;
            // Both branches inflate a layout with its own title, OK and cancel buttons. The cancel
            // wiring after the branch relies on negative_button existing in both layouts.
            if (Build.VERSION.SDK_INT >= 21) {
                view = inflator.inflate(R.layout.time_dialog_lolipop, null);

                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.label_title_time)));

                final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.hour_picker);
                hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                //Hour
                String[] displayedHourValues = new String[24];
                for (int i = 0; i < 24; i++) {
                    displayedHourValues[i] = String.format("%02d", i);
                }
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(displayedHourValues.length - 1);
                hourPicker.setDisplayedValues(displayedHourValues);
                // Without wrapping, scrolling stops at 00 and 23 instead of going round.
                hourPicker.setWrapSelectorWheel(false);
                // Set before the minute is rounded, because rounding may move this hour on by one.
                hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));

                final NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.minute_picker);
                minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                //Minute
                String[] displayedMinuteValues = new String[60 / MINUTE_UNIT];
                for (int i = 0; i < displayedMinuteValues.length; i++) {
                    displayedMinuteValues[i] = String.format("%02d", i * MINUTE_UNIT);
                }
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue(displayedMinuteValues.length - 1);
                minutePicker.setDisplayedValues(displayedMinuteValues);
                minutePicker.setWrapSelectorWheel(false);

                // Rounds the current minute up to the next quarter hour. A minute of 7 gives index
                // 1 ("15") and 30 stays at index 2 ("30"). A minute of 50 gives index 4, which
                // wraps to 0 ("00") of the next hour.
                int minute = cal.get(Calendar.MINUTE);
                int minuteArg = minute / MINUTE_UNIT;
                int minuteMod = minute % MINUTE_UNIT;
                if (minuteMod > 0) {
                    minuteArg++;
                    if (displayedMinuteValues.length == minuteArg) {
                        minuteArg = 0;
                        // Only the hour picker moves, so 23:50 becomes 00:00 and the date in cal
                        // is not touched.
                        hourPicker.setValue((hourPicker.getValue() + 1) % 24);
                    }
                }

                minutePicker.setValue(minuteArg);

                Button button = (Button) view.findViewById(R.id.positive_button);
                button.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_OK)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimePickerDialog.this.dismiss();
                        int hour = hourPicker.getValue();
                        // Turns the index back into minutes: index 3 gives 45. The literal 15
                        // equals MINUTE_UNIT.
                        int minute = minutePicker.getValue() * 15;
                        listener.setTime(hour, minute);
                    }
                });
            } else {
                view = inflator.inflate(R.layout.time_dialog, null);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.label_title_time)));

                final UITimePicker timePicker = (UITimePicker) view.findViewById(R.id.start_time);
                // The older picker keeps cal's exact minute, with no rounding to quarter hours.
                timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                Button button = (Button) view.findViewById(R.id.positive_button);
                button.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_OK)));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TimePickerDialog.this.dismiss();
                        int hour = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        listener.setTime(hour, minute);
                    }
                });
            }

            Button button2 = (Button) view.findViewById(R.id.negative_button);
            button2.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_cancel)));
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TimePickerDialog.this.dismiss();
                }
            });

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            return dialog;
        }

        @Override
        public void onPause() {
            this.dismiss();
            super.onPause();
        }
    }

    /**
     * Picks a date starting from cal, using the DatePicker with spinners only; OK reports through
     * setDate with a zero-based month. cal and listener must be set before the dialog is created.
     */
    public static class DatePickerDialog extends DialogFragment {

        public OnSetTimeListener listener;
        /**
         * Read for year, month and day to preset the picker.
         */
        public java.util.Calendar cal;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LanguageManager langrm = LanguageManager.getInstance();

            final View view = getActivity().getLayoutInflater().inflate(R.layout.date_dialog, null);

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(langrm.getWord(getActivity().getApplicationContext(),this.getString(R.string.label_title_date)));

            final DatePicker startDate = (DatePicker) view.findViewById(R.id.start_date);
            startDate.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
            // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
            // unchanged; DATE is the day of the month.
            startDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            // Hides the calendar view beside the spinners, leaving only the spinners.
            setCalendarView(false, startDate);

            Button button = (Button) view.findViewById(R.id.positive_button);
            button.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_OK)));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DatePickerDialog.this.dismiss();
                    int year = startDate.getYear();
                    int month = startDate.getMonth();
                    int day = startDate.getDayOfMonth();
                    // For 5 March the call is setDate(year, 2, 5), since getMonth is zero-based.
                    listener.setDate(year, month, day);
                }
            });

            Button button2 = (Button) view.findViewById(R.id.negative_button);
            button2.setText(langrm.getWord(getActivity().getApplicationContext(), this.getString(R.string.lable_cancel)));
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DatePickerDialog.this.dismiss();
                }
            });

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            return dialog;
        }

        @Override
        public void onPause() {
            this.dismiss();
            super.onPause();
        }
    }

    /**
     * 数字選択ダイアログ表示
     *
     * @param title
     * @param min
     * @param max
     * @param listener
     */
    public static NumberPickerDialog showNumberPicker(String title, int min, int max, OnSetNumberListener listener) {

        // Only builds and fills the fragment; nothing appears until the caller shows it through a
        // FragmentManager. The text and pickers are built later, in onCreateDialog, from these
        // fields.
        NumberPickerDialog frag = new NumberPickerDialog();
        frag.mTitle = title;
        frag.mMinValue = min;
        frag.mMaxValue = max;
        frag.listener = listener;

        return frag;
    }

    /**
     * 時間選択ダイアログ表示
     *
     * @param listener
     */
    public static TimePickerDialog showTimePicker(Calendar cal, OnSetTimeListener listener) {

        // Like showNumberPicker, returns a fragment that is not yet shown; cal is read when the
        // dialog is created.
        TimePickerDialog frag = new TimePickerDialog();
        frag.cal = cal;
        frag.listener = listener;

        return frag;
    }

    /**
     * 日付選択ダイアログ表示
     *
     * @param listener
     */
    public static DatePickerDialog showDatePicker(Calendar cal, OnSetTimeListener listener) {

        // Sets the process-wide default Locale to the app's current language code before the
        // fragment exists. The change stays in force for all later locale-dependent formatting,
        // not only this dialog.
        final LanguageManager langmgr = LanguageManager.getInstance();
        final String currentLanguageCode = langmgr.getLanguageCode();
        Locale locale = new Locale(currentLanguageCode);
        Locale.setDefault(locale);

        DatePickerDialog frag = new DatePickerDialog();
        frag.cal = cal;
        frag.listener = listener;

        return frag;
    }

    /**
     * setCalendarViewShown exists from API 11 (Honeycomb), so on older versions the call is
     * skipped and the picker keeps its default look.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setCalendarView(boolean isShow, DatePicker datePicker) {
        if (Build.VERSION.SDK_INT >= 11) {
            datePicker.setCalendarViewShown(isShow);
        }
    }

    /**
     * Uses the default OK and cancel labels and no extension button; a null negativeListener hides
     * the cancel button.
     */
    public static Dialog show(Context context, int icon, String title, String message,
                              View.OnClickListener positiveListenr, View.OnClickListener negativeListener) {
        return show(context, icon, title, message, null, positiveListenr, null, negativeListener, null, null);
    }

    /**
     * Fills default_dialog and hands it to showCustomDialog, which wires OK and cancel and shows
     * the dialog. Each label is translated through LanguageManager unless an explicit text is
     * given. The extension button appears only when elText is set and is clickable only when
     * extensionListener is also set.
     */
    public static Dialog show(Context context, int icon, String title, String message,
                              String plText, View.OnClickListener positiveListenr,
                              String nlText, View.OnClickListener negativeListener,
                              String elText, View.OnClickListener extensionListener) {

        LanguageManager langrm = LanguageManager.getInstance();

        // View初期化
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.default_dialog, null);
        Button button = (Button) view.findViewById(R.id.positive_button);

        // TextView(OKボタン)の初期化
        button.setText(langrm.getWord(context.getApplicationContext(), context.getString(R.string.lable_OK)));
        if (plText != null) {
            button.setText(plText);
        }

        // TextView(キャンセルボタン)の初期化
        Button button2 = (Button) view.findViewById(R.id.negative_button);
        button2.setText(langrm.getWord(context.getApplicationContext(), context.getString(R.string.lable_cancel)));
        if (nlText != null) {
            button2.setText(nlText);
        }

        // アイアイコン、タイトル、メッセージの初期化
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        iconView.setImageResource(icon);
        // A null title leaves the layout's own title text in place; the message is set even when
        // it is null.
        if (title != null) {
            titleView.setText(title);
        }
        messageView.setText(message);
        // This is where cancel is hidden; showCustomDialog only skips wiring it when there is no
        // listener.
        if (negativeListener == null) {
            button2.setVisibility(View.GONE);
        }

        // TextView(中段ボタン)の初期化
        Button button3 = (Button) view.findViewById(R.id.extension_button);
        button3.setText(langrm.getWord(context, context.getString(R.string.lable_OK)));
        if (elText != null) {
            button3.setText(elText);
            // With a label but no listener, the button is shown disabled and does nothing.
            button3.setEnabled(extensionListener!=null);
            if (button3.isEnabled()) {
                button3.setOnClickListener(extensionListener);
            }
        } else {
            button3.setVisibility(View.GONE);
        }

        return showCustomDialog(context, view, positiveListenr, negativeListener);
    }

    /**
     * Works with any view that has positive_button and negative_button ids. With a positive
     * listener, the OK tap is wrapped so it disables the button, and the dialog becomes
     * non-cancelable. It is not dismissed, so the listener must close it or finish the activity.
     * With no positive listener, OK just dismisses.
     */
    public static Dialog showCustomDialog(Context context, View view,
                                          View.OnClickListener positiveListener, View.OnClickListener negativeListener) {

        final Dialog dialog = new Dialog(context);
        // requestFeature must come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(view);

        float density = context.getResources().getDisplayMetrics().density;
        // Leaves a 10 dp margin on each side: a screen 1080 px wide at density 3.0 gives 1080 - 60
        // = 1020 px.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels - 20 * density);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button button = (Button) view.findViewById(R.id.positive_button);
        if (positiveListener != null) {
            button.setOnClickListener(getWrapOnClickListener(positiveListener));
            dialog.setCancelable(false);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // The negative listener is used as given, with no dismiss added; with no listener the
        // button gets no click handler here.
        Button button2 = (Button) view.findViewById(R.id.negative_button);
        if (negativeListener != null) {
            button2.setOnClickListener(negativeListener);
        }

        // Shown here, so every caller receives a dialog that is already visible.
        dialog.show();
        return dialog;
    }

    /**
     * Builds an alert with only OK, then shows the cancel button again. Both handlers are replaced
     * after show: cancel dismisses, and OK calls positiveListener and then dismisses. This
     * replaces the disabling wrapper set by showCustomDialog. When positiveListener is non-null
     * the dialog stays non-cancelable.
     */
    public static Dialog showStoreConfirmDialog(Context context, String title, String message, final View.OnClickListener positiveListener) {
        final Dialog dialog = show(context, R.drawable.dg_confirm, title, message, null, positiveListener, null, null, null, null);
        Button button2 = (Button) dialog.findViewById(R.id.negative_button);
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button button = (Button) dialog.findViewById(R.id.positive_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // positiveListener must not be null; it runs before the dismiss, so the dialog is
                // still open when it runs.
                positiveListener.onClick(v);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * エラーダイアログを表示
     *
     * @param activity
     * @param response レスポンス値
     * @return エラーダイアログ
     */
    public static Dialog showErrorDialog(final Activity activity, ServiceResponse response) {
        // Passes no listener, so the default applies: OK clears the filter flag and finishes the
        // activity.
        return AlertManager.showErrorDialog(activity, response, null);
    }

    /**
     * Resolves the message from a string resource and uses it as is; only the title goes through
     * LanguageManager. A null activity gives null instead of a dialog.
     */
    public static Dialog showWarningDialog(Activity activity, int message, View.OnClickListener positive) {
        Dialog dlg = null;
        String warnmsg = null;
        if (activity != null) {
            warnmsg = activity.getString(message);
            LanguageManager langrm = LanguageManager.getInstance();
            dlg = AlertManager.show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.warning_title)),
                    warnmsg, positive, null);
        }
        return dlg;
    }

    /**
     * Takes a ready message; OK runs positive, or only dismisses when positive is null, and there
     * is no cancel button.
     */
    public static Dialog showWarningDialog(Activity activity, String message, View.OnClickListener positive) {
        Dialog dlg = null;
        if (activity != null) {
            LanguageManager langrm = LanguageManager.getInstance();
            dlg = AlertManager.show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.warning_title)),
                    message, positive, null);
        }

        return dlg;
    }

    /**
     * With a non-null negative listener the cancel button is shown; it does not dismiss on its
     * own.
     */
    public static Dialog showWarningDialog(Activity activity, String message, View.OnClickListener positive, View.OnClickListener negative) {
        Dialog dlg = null;
        if (activity != null) {
            LanguageManager langrm = LanguageManager.getInstance();
            dlg = AlertManager.show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.warning_title)),
                    message, positive, negative);
        }

        return dlg;
    }

    /**
     * Lets the caller replace the OK and cancel labels; a null text keeps the translated default.
     */
    public static Dialog showWarningDialog(Activity activity, String message, String pltxt, View.OnClickListener positive, String neltxt, View.OnClickListener negative) {
        Dialog dlg = null;
        if (activity != null) {
            LanguageManager langrm = LanguageManager.getInstance();
            dlg = AlertManager.show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.warning_title)),
                    message, pltxt, positive, neltxt, negative, null, null);
        }

        return dlg;
    }

    /**
     * No listeners, so OK only dismisses and back can cancel. activity must not be null.
     */
    public static Dialog showPinCodeErrorDialog(Activity activity) {
        LanguageManager langrm = LanguageManager.getInstance();
        String errMsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_pincode));
        return AlertManager.show(activity, R.drawable.dg_alert,
                langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                errMsg, null, null);
    }

    public static Dialog showHamoPointErrorDialog(Activity activity) {
        LanguageManager langrm = LanguageManager.getInstance();
        String errMsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_hamo_point));
        return AlertManager.show(activity, R.drawable.dg_alert,
                langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                errMsg, null, null);
    }

    /**
     * Uses its own guidance_dialog layout, labels OK as close, and goes straight to
     * showCustomDialog. With a null listener close dismisses; otherwise the listener has to close
     * the dialog.
     */
    public static Dialog showGuidanceDialog(Activity activity, View.OnClickListener positiveListener){
        LanguageManager langmgr = LanguageManager.getInstance();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.guidance_dialog, null);
        TextView titleTextView = (TextView)view.findViewById(R.id.guidance_dialog_title);
        titleTextView.setText(langmgr.getWord(activity.getApplicationContext(),activity.getString(R.string.guidance_dialog_title)));
        TextView messTextView = (TextView)view.findViewById(R.id.guidance_message);
        messTextView.setText(langmgr.getWord(activity.getApplicationContext(),activity.getString(R.string.guidance_dialog_message)));
        Button button = (Button)view.findViewById(R.id.positive_button);
        button.setText(langmgr.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)));
        return AlertManager.showCustomDialog(activity,view,positiveListener, null);
    }

    /**
     * 不明なエラーが発生した場合、エラーダイアログを表示
     *
     * @param activity
     * @return エラーダイアログ
     */
    public static Dialog showErrorDialog(final Activity activity) {

        // OK finishes the activity without dismissing the dialog first. Because a listener is
        // given, the dialog cannot be cancelled, so OK is the only way out.
        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };

        LanguageManager langrm = LanguageManager.getInstance();
        String msg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_other));
        return AlertManager.show(activity, R.drawable.dg_alert,
                langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                msg, positiveListener, null);
    }

    /**
     * エラーダイアログを表示
     *
     * @param activity
     * @param response レスポンス値
     * @return エラーダイアログ
     */
    public static Dialog showErrorDialog(final Activity activity, ServiceResponse response, View.OnClickListener positiveListenr) {

        // Chooses the message from the response and shows it with OK only. The default OK clears
        // the filter flag through AppModel and finishes the activity; a non-null positiveListenr
        // replaces it. Returns null when activity is null or finishing.
        Dialog dlg = null;
        LanguageManager langrm = LanguageManager.getInstance();
        if (activity != null) {
            String errmsg = null;

            View.OnClickListener positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppModel.setFiltered(activity, false);
                    activity.finish();
                }
            };

            try {
                // Any exception from here on, such as a null response, a failing getResultCode or
                // a missing error resource, falls to the catch and gives error_other.
                final Exception exception = response.exception;
                final int statusCode = response.statusCode;
                final JSONObject json = response.json;
                // The result code is read before the status check, so a failure while reading it
                // also lands in the catch, even for a failed request.
                final int rc = AppModel.getResultCode(json);
                // Transport failures win over the result code: an exception or any status other
                // than 200 gives error_other.
                if (exception != null || statusCode != 200) {
                    errmsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_other));
                    if (positiveListenr != null) {
                        positiveListener = positiveListenr;
                    }
                } else {
                    if (rc == 98) {
                        errmsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98));
                        if (positiveListenr != null) {
                            positiveListener = positiveListenr;
                        }
                    } else {
                        // A code of 0 leaves errmsg null, so the dialog shows an empty message
                        // with the default listener.
                        if (rc != 0) {
                            // 結果コードに対応する文字列リソース(error_<コード>)を名前で引く
                            String idname = "error_" + rc;
                            // For rc 12 this looks up error_12. When no such resource exists,
                            // getIdentifier returns 0, getString(0) throws, and the catch picks
                            // error_other.
                            int rid = activity.getResources().getIdentifier(idname, "string", activity.getPackageName());
                            errmsg = langrm.getWord(activity.getApplicationContext(), activity.getString(rid));
                            // For code 6 the caller's listener is taken even when it is null, so
                            // with no listener OK only dismisses instead of finishing the
                            // activity.
                            if (rc == 6) {
                                positiveListener = positiveListenr;
                            }
                            if (positiveListenr != null) {
                                positiveListener = positiveListenr;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                errmsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_other));
                if (positiveListenr != null) {
                    positiveListener = positiveListenr;
                }
            }

            // Checked after the message is built; no dialog is shown for an activity that is
            // already finishing.
            if (activity.isFinishing()) {
                return null;
            }

            dlg = show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                    errmsg, positiveListener, null);
        }
        return dlg;
    }

    /**
     * Shows a given message with OK only; a null activity gives null, and a null listener makes OK
     * just dismiss.
     */
    public static Dialog showErrorDialog(Activity activity, String errmsg, View.OnClickListener postiveListener) {
        LanguageManager langrm = LanguageManager.getInstance();

        Dialog dlg = null;
        if (activity != null) {
            dlg = AlertManager.show(activity, R.drawable.dg_alert,
                    langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                    errmsg, postiveListener, null);
        }
        return dlg;
    }

    /**
     * ステータスが不正の場合の機能制限エラーダイアログ
     *
     * @param activity
     * @param clickWarningDialog
     * @return エラーダイアログ
     */
    public static Dialog showDisableFunctionDialog(final Activity activity, View.OnClickListener clickWarningDialog) {

        // Starts from error_user_status and replaces it with the zone notice, translated through
        // LanguageManager, when one is set. The dialog is then made non-cancelable, so back cannot
        // close it. activity must not be null.
        LanguageManager langrm = LanguageManager.getInstance();
        String msg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_user_status));
        ZoneConfiguration zc = AppModel.getZoneConfigurationData(activity);
        if (zc != null) {
            if (!TextUtils.isEmpty(zc.notice)) {
                msg = langrm.getWord(activity.getApplicationContext(), zc.notice);
            }
        }

        Dialog dlg = AlertManager.showWarningDialog(activity, msg, clickWarningDialog);
        dlg.setCancelable(false);
        return dlg;
    }

    /**
     * Disables the tapped view before delegating, so a second tap on the same button does nothing.
     * The view stays disabled unless the listener enables it again, and the dialog itself is not
     * dismissed.
     */
    private static View.OnClickListener getWrapOnClickListener(final View.OnClickListener listener) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setEnabled(false);
                listener.onClick(v);

            }
        };
    }

    /**
     * エラーダイアログを表示
     *
     * @param activity
     * @param response レスポンス値
     * @return エラーダイアログ
     */
    public static Dialog showRetryDialog(final Activity activity, ServiceResponse response, View.OnClickListener positiveListenr) {

        // Offers a retry through positiveListenr, which defaults to clearing the filter flag and
        // finishing. Back cannot cancel this dialog; instead it clears the flag, dismisses and
        // finishes. There is no cancel or extension button.
        Dialog dlg = null;

        if (activity == null) return null;
        if (activity.isFinishing()) return null;

        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppModel.setFiltered(activity, false);
                activity.finish();
            }
        };

        DialogInterface.OnKeyListener backKey = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acting only on ACTION_DOWN runs the exit once per key press. Returning false
                // leaves the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AppModel.setFiltered(activity, false);
                        dialog.dismiss();
                        activity.finish();
                    }
                }
                return false;
            }
        };

        if (positiveListenr != null) {
            positiveListener = positiveListenr;
        }
        dlg = showRetryDialog(activity, response, positiveListener,null, backKey, null);

        return dlg;
    }

    /**
     * エラーダイアログを表示
     *
     * @param activity
     * @param response レスポンス値
     * @return エラーダイアログ
     */
    public static Dialog showRetryDialog(final Activity activity, ServiceResponse response,
                                         View.OnClickListener positiveListener, View.OnClickListener negativeListener,
                                         DialogInterface.OnKeyListener backkeyListener, View.OnClickListener extensionLitstener) {
        // Fills default_dialog with the alert icon, the error title and the error_other text, and
        // passes every listener on to the private overload. Returns null for a null or finishing
        // activity.
        Dialog dlg = null;
        if (activity == null) return dlg;
        if (activity.isFinishing()) return dlg;

        LanguageManager langrm = LanguageManager.getInstance();
        String errmsg = langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_other));

        final View view = LayoutInflater.from(activity).inflate(R.layout.default_dialog, null);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        iconView.setImageResource(R.drawable.dg_alert);
        // When getWord returns null, the layout's own title is kept.
        if (langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)) != null) {
            titleView.setText(langrm.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)));
        }
        messageView.setText(errmsg);

        dlg = AlertManager.showRetryDialog(activity, view, positiveListener, negativeListener, backkeyListener, extensionLitstener);
        return dlg;
    }

    /**
     * Like showCustomDialog, but the dialog is always non-cancelable. A non-null positive listener
     * also relabels OK with a fixed literal that is not passed through LanguageManager. A missing
     * negative or extension listener hides its button, and an optional key listener handles back.
     */
    private static Dialog showRetryDialog(Context context, View view,
                                          View.OnClickListener positiveListener, View.OnClickListener negativeListener,
                                          DialogInterface.OnKeyListener backkeyListener, View.OnClickListener extensionListener) {

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(view);

        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels - 20 * density);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button button = (Button) view.findViewById(R.id.positive_button);
        if (positiveListener != null) {
            // The wrapper disables OK on the first tap, so a retry cannot be started twice from
            // the same dialog.
            button.setOnClickListener(getWrapOnClickListener(positiveListener));
            button.setText("リトライ");
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        Button button2 = (Button) view.findViewById(R.id.negative_button);
        if (negativeListener != null) {
            button2.setOnClickListener(negativeListener);
        } else {
            button2.setVisibility(View.GONE);
        }

        Button button3 = (Button) view.findViewById(R.id.extension_button);
        if (extensionListener != null) {
            button3.setOnClickListener(extensionListener);
        } else {
            button3.setVisibility(View.GONE);
        }

        dialog.setCancelable(false);

        // Without a key listener, back does nothing, because the dialog is not cancelable.
        if (backkeyListener != null) {
            dialog.setOnKeyListener(backkeyListener);
        }

        dialog.show();

        return dialog;
    }
}
