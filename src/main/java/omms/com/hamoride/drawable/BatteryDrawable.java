/*
 * Draws a battery gauge as a row of maxLevel rounded bars across the bounds. The first getLevel()
 * bars are filled and the rest are outlined only, and each level change triggers a redraw.
 */
package omms.com.hamoride.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * プログラムでバッテリーを描画するdrawable
 *
 */
public class BatteryDrawable extends Drawable {

    private final int ROUND = 3;
    //バッテリーバーの最大値
    public int maxLevel = 8;
    //バッテリーバーのpadding
    public int padding = 10;


    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 55, 150, 55));
        paint.setStrokeWidth(4);

        Rect bounds = getBounds();
        int allw = bounds.right;
        int allh = bounds.bottom;

        // Bar width is the per-bar slot minus the padding. For example, with bounds.right 200,
        // maxLevel 8 and padding 10, each slot is 25 and each bar is 15 wide, starting at x =
        // 25·i. Width and height come from bounds.right and bounds.bottom, and bars start at x 0.
        int w = (allw / maxLevel) - padding;

        int realLevel = getLevel();

        for (int i = 0; i < maxLevel; i++) {
            int leftX = (w + padding) * i;

            // The level is compared with the bar index, so it is a bar count here, not the usual
            // 0–10000 scale: level 3 fills bars 0 to 2.
            if (i < realLevel) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }else{
                paint.setStyle(Paint.Style.STROKE);
            }
            RectF rect = new RectF(leftX, 0, leftX + w, allh);
            canvas.drawRoundRect(rect, ROUND, ROUND, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    protected boolean onLevelChange(int level) {
        //レベルの変更があったら再描画する
        invalidateSelf();
        return super.onLevelChange(level);
    }
}
