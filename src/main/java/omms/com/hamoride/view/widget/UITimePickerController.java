package omms.com.hamoride.view.widget;

import android.content.res.Resources;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import omms.com.hamoride.view.exception.IllegalNumberException;

/**
 * Rewires the minute wheel of a UITimePicker so that it steps by unit minutes. The wheel then
 * holds an item index (0 to 60/unit - 1) shown as 00, unit, 2*unit, ...; UITimePicker converts
 * between that index and minutes. The subclasses differ in the platform's minute widget.
 */
public abstract class UITimePickerController {

	/** 分の刻み（初期値1分） */
	int unit = 1;

	/**
	 * 分の刻みを設定する
	 *
	 * @param unit 分の刻み。60を割り切れる30以下の値
	 * @throws IllegalNumberException 60を割り切れない値、または30を超える値の場合
	 */
	public void setIncrementTimeUnit(int unit) throws IllegalNumberException {
		if (unit < 1 || unit > 30 || 60 % unit != 0) {
			throw new IllegalNumberException();
		}
		this.unit = unit;
	}

	/**
	 * 分の選択肢の数を取得する
	 *
	 * @return 60 / 分の刻み（例: 15分刻みの場合4）
	 */
	public int getItemLength() {
		return 60 / unit;
	}

	/**
	 * タイムピッカーの分の選択肢を刻みに合わせて置き換え、初期時刻を設定する
	 *
	 * @param timePicker 対象のタイムピッカー
	 * @param calendar   初期時刻
	 */
	public abstract void overrideTimePicker(UITimePicker timePicker, Calendar calendar);

	/**
	 * 分の表示文字列を作成する（15分刻みの場合 "00", "15", "30", "45"）
	 */
	protected String[] createDisplayedValues() {
		String[] displayedValues = new String[getItemLength()];
		for (int i = 0; i < displayedValues.length; i++) {
			displayedValues[i] = String.format(Locale.US, "%02d", i * unit);
		}
		return displayedValues;
	}

	/**
	 * Finds the platform's minute widget inside the picker by its framework id "minute", or
	 * returns null when the picker's layout has none.
	 */
	protected View findMinuteView(TimePicker timePicker) {
		int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
		if (minuteId == 0) {
			return null;
		}
		return timePicker.findViewById(minuteId);
	}

	/**
	 * Sets the initial time. With the wheel rewired, UITimePicker.setCurrentMinute turns the
	 * minutes into an item index, rounding up to the next step.
	 */
	protected void setTime(UITimePicker timePicker, Calendar calendar) {
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}
}
