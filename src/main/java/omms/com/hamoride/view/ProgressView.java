/*
 * A dialog in the mymenu_theme style whose content is the progress layout, inflated with the
 * activity's inflater.
 */
package omms.com.hamoride.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import omms.com.hamoride.R;

public class ProgressView extends Dialog {
	public ProgressView(Activity context) {
		super(context, R.style.mymenu_theme);
		View v = context.getLayoutInflater().inflate(R.layout.progress, null);
		setContentView(v);
	}
}
