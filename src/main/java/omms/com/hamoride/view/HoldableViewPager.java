package omms.com.hamoride.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be held. While held, touch events do not change the page, and
 * pages change only through setCurrentItem.
 */
public class HoldableViewPager extends ViewPager {

	/** スワイプ無効フラグ */
	private boolean holdSwipe = false;

	public HoldableViewPager(Context context) {
		super(context);
	}

	public HoldableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * スワイプによるページ切り替えの有効・無効を設定する
	 *
	 * @param holdSwipe trueの場合スワイプ無効
	 */
	public void setHoldSwipe(boolean holdSwipe) {
		this.holdSwipe = holdSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While held, touches are left to the page's own views instead of starting a drag.
		if (holdSwipe) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (holdSwipe) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
