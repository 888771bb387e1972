/*
 * Custom view that draws a filled circle in a primary color inside a ring stroked in a border
 * color. Each constructor calls initView, so the anti-aliased paint exists before onDraw runs. All
 * sizes are fractions of the view width.
 */
package info.telvavo.opensignalsmobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import info.telvavo.opensignalsmobile.R;

public class ColorGraphView extends View {

    /**
     * These are read during field initialization, which runs after the super constructor, so the
     * resources are already available.
     */
    private int color = getResources().getColor(R.color.primaryBlue);
    private int borderColor = getResources().getColor(R.color.level1DarkGrey);

    private int xCenter;
    private int yCenter;

    private Paint paint;

    public ColorGraphView(Context context) {
        super(context);
        initView();
    }

    public ColorGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ColorGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ColorGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        xCenter = getWidth() / 2;
        yCenter = getHeight() / 2;

        // For a width of 200, the radius is 66 and the margin is 20. The 15-wide stroke is centred
        // on an oval from 20 to 180, which leaves a gap between the circle and the ring. The oval
        // uses the height for its bottom edge, so on a view that is not square the ring is an
        // ellipse while the circle stays round.
        int radius  = (int) (0.33 * getWidth());
        int horizontalMargin = (int) (0.1 * getWidth());
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int) (0.075f * getWidth()));

        final RectF oval = new RectF();
        oval.set(horizontalMargin, horizontalMargin, getWidth() - horizontalMargin, getHeight() - horizontalMargin);

        // A full sweep of 360 degrees with useCenter false draws a closed ring outline.
        canvas.drawArc(oval, 0, 360, false, paint);

        // The fill is drawn after the ring, so it paints over any overlap.
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xCenter, yCenter, radius, paint);
    }

}
