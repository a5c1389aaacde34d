/*
 * Draws a round power-style button in an orange accent and lets ImageButton draw its image on top.
 * Each draw paints a blurred glow ring and a disc shaded by enabled, pressed and selected state.
 * It then adds a solid ring, four arc segments inside it, and an extra light ring while focused.
 * The four paints are built once in the constructor and reused on every draw. drawableStateChanged
 * forces a redraw so the colours follow press, focus and enable changes.
 */
package ru.mitatro.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public final class GlowPowerButton extends ImageButton {
    public static final int accentColor = Color.rgb(255, 100, 0);

    public final Paint
        strokePaint,
        glowPaint,
        fillPaint,
        highlightPaint;

    public GlowPowerButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(accentColor);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dp(2.4f));
        glowPaint.setShadowLayer(dp(18f), 0f, 0f, accentColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(accentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.rgb(255, 246, 235));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(dp(3.5f));

        // The glow comes from setShadowLayer, which hardware-accelerated drawing does not render
        // for shapes on many API levels; a software layer keeps it visible.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
    }

    /**
     * Converts density-independent units to pixels, e.g. 10 at density 2.0 gives 20 px.
     */
    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The 10 dp margin leaves room for the glow and focus ring; a 120 px view at density 2.0
        // gets a 40 px radius.
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(10f);

        canvas.drawCircle(centerX, centerY, radius, glowPaint);

        int fillColor;
        if (!isEnabled()) {
            fillColor = Color.rgb(37, 39, 43);
        } else if (isPressed()) {
            fillColor = Color.rgb(52, 25, 10);
        } else if (isSelected()) {
            fillColor = Color.rgb(29, 15, 8);
        } else {
            fillColor = Color.rgb(20, 17, 16);
        }

        fillPaint.setColor(fillColor);
        // The disc sits 3 dp inside the ring so the ring stroke covers its edge.
        canvas.drawCircle(centerX, centerY, radius - dp(3f), fillPaint);

        // strokePaint is shared with the arcs below, which widen it to 5 dp, so the ring width
        // must be reset on every draw.
        strokePaint.setStrokeWidth(dp(3f));
        canvas.drawCircle(centerX, centerY, radius, strokePaint);

        strokePaint.setStrokeWidth(dp(5f));
        float innerRadius = radius - dp(5.5f);
        RectF innerOval = new RectF(
                centerX - innerRadius,
                centerY - innerRadius,
                centerX + innerRadius,
                centerY + innerRadius
        );

        // Arcs start at 8, 98, 188 and 278 degrees and each spans 67, leaving four 23-degree gaps,
        // e.g. from 75 to 98.
        for (int segment = 0; segment < 4; segment++) {
            float startAngle = segment * 90f + 8f;
            canvas.drawArc(innerOval, startAngle, 67f, false, strokePaint);
        }

        if (isFocused()) {
            canvas.drawCircle(centerX, centerY, radius + dp(5f), highlightPaint);
        }

        // Called last so the button's image is drawn over the custom circles.
        super.onDraw(canvas);
    }
}
