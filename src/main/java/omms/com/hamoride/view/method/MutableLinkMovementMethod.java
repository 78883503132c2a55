package omms.com.hamoride.view.method;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that hands a tapped link to a listener instead of opening it. Without a
 * listener, links behave as with LinkMovementMethod.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    /**
     * リンクタップ時のリスナー
     */
    public interface OnUrlClickListener {
        /**
         * @param widget リンクがタップされたTextView
         * @param uri    リンクのhrefをパースしたUri（hrefが空の場合は空のUri）
         */
        void onUrlClick(TextView widget, Uri uri);
    }

    private OnUrlClickListener listener;

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the release of a tap on a link is taken over; everything else, including the
        // press that highlights the link, goes to LinkMovementMethod.
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The same hit test as LinkMovementMethod: the touch point, less padding and plus
            // scroll, gives the character offset under the finger.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
