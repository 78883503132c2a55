/*
 * A car-type row that acts as a Checkable item. The constructor inflates car_type_checkable, adds
 * it as a full-size child and keeps its radio button. onFinishInflate swaps in a RadioButton
 * declared directly among the XML children, if there is one. setChecked then mirrors the checked
 * flag onto that button and into the drawable state.
 */
package omms.com.hamoride.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import omms.com.hamoride.R;

public class CheckableCarTypeLinearLayout extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean checked;
	private RadioButton radioButton;

	public CheckableCarTypeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated without a parent and added by hand, so the explicit MATCH_PARENT
		// params below set its size.
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.car_type_checkable, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		addView(layout);
		this.radioButton = (RadioButton) layout.findViewById(R.id.radio);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof RadioButton) {
				this.radioButton = (RadioButton) v;
				break;
			}
		}
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean flag) {
		this.checked = flag;
		// The flag is always stored, but the button and drawable state are only updated when a
		// radio button was found.
		if (this.radioButton != null) {
			radioButton.setChecked(checked);
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		if (radioButton != null) {
			setChecked( ! isChecked() );
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that state_checked can be merged in, which lets selector
		// backgrounds show the checked look.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
