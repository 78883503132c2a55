/*
 * Extends ScrollView to call a registered listener whenever scrolling brings the visible bottom
 * within a configurable margin of its first child's bottom.
 */
package omms.com.hamoride.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BottomGetScrollView extends ScrollView {

	private static final String TAG = BottomGetScrollView.class.getSimpleName();
	private ScrollToBottomListener scrollToBottomListener;
	/**
	 * Distance in pixels before the true bottom at which the listener fires; 0 means the exact
	 * end.
	 */
	private int scrollBottomMargin = 0;

	public BottomGetScrollView(Context context) {
		super(context);
	}

	public BottomGetScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomGetScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollToBottomListener(ScrollToBottomListener listener) {
		this.scrollToBottomListener = listener;
	}

	public void setScrollBottomMargin(int scrollBottomMargin) {
		this.scrollBottomMargin = scrollBottomMargin;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (scrollToBottomListener != null && child != null) {
			int height = getHeight();
			int childHeight = child.getHeight();
			// With height 800, child height 2000 and margin 100, each scroll change with t at 1100
			// or more fires again; t of 0 never fires, even if the child fits.
			if (t > 0 && (t + height) >= (childHeight - scrollBottomMargin)) {
				scrollToBottomListener.onScrollToBottom(this);
			}
		}
	}

	public interface ScrollToBottomListener {
		public void onScrollToBottom(BottomGetScrollView v);
	}
}
