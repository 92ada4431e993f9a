package com.jaldaza.goitstudio.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** 暗色模式底部圆点的拱形底板：上沿为弧线，其余填满，颜色由调用方给定。 */
public class ArcBg extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArcBg(int color) {
        paint.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        RectF b = new RectF(getBounds());
        // 椭圆的上半部分铺满整个区域：高度取两倍，只画 180°~360° 的弧。
        RectF oval = new RectF(b.left, b.top, b.right, b.top + b.height() * 2);
        canvas.drawArc(oval, 180, 180, true, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
