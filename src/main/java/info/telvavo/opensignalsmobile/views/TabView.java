/*
 * Draws a filled tab shape: a rectangle inset by a fixed margin on each side, plus a right
 * triangle in each margin sloping from the top of the inner edge down to the bottom outer corner,
 * giving a trapezoid wider at the bottom. The colour comes from the tabViewColor attribute in the
 * XML constructors, otherwise stays at the primary background, and setColor(int) changes it and
 * redraws.
 */
package info.telvavo.opensignalsmobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.utils.DesignTools;

public class TabView extends View {

    private Paint paint;
    /**
     * Side margin in dp, converted to pixels on each draw.
     */
    private int marginConstant = 15;

    /**
     * Default kept only by the single-argument constructor; the attribute constructors always
     * overwrite it.
     */
    private int color = getResources().getColor(R.color.primaryBackground);

    public TabView(Context context) {
        super(context);

        initView();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

        setColor(context, attrs);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        setColor(context, attrs);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        setColor(context, attrs);
    }

    private void setColor(Context context, AttributeSet attrs) {
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TabView, 0, 0);

        // A missing attribute reads as 0 and gives colorPrimary; 1 or any other value gives
        // primaryBackground.
        switch (a.getInt(R.styleable.TabView_tabViewColor, 0)) {
            case 0:
                color = getResources().getColor(R.color.colorPrimary);
                break;
            case 1:
                color = getResources().getColor(R.color.primaryBackground);
                break;
            default:
                color = getResources().getColor(R.color.primaryBackground);
                break;
        }

        // Returns the TypedArray to the system once its value has been read.
        a.recycle();
    }

    private void initView() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int marginPixels = DesignTools.dpToPx(marginConstant);

        paint.setColor(color);

        RectF rect = new RectF();
        // The rectangle spans the full height between the two margins.
        rect.set(marginPixels,0,getWidth() - marginPixels,getHeight());
        canvas.drawRect(rect,paint);

        // Paint's default style is already FILL, so the rectangle drawn above is filled as well.
        paint.setStyle(Paint.Style.FILL);

        Path leftPath = new Path();

        // The left triangle has vertices at (margin, height), (0, height) and (margin, 0).
        leftPath.moveTo(marginPixels,getHeight());
        leftPath.lineTo(0,getHeight());
        leftPath.lineTo(marginPixels,0);
        leftPath.lineTo(marginPixels,getHeight());
        leftPath.close();

        canvas.drawPath(leftPath, paint);

        Path rightPath = new Path();

        // Mirrors the left triangle: with width 200, margin 30 and height 40, the vertices are
        // (170, 40), (200, 40) and (170, 0).
        rightPath.moveTo(getWidth() - marginPixels,getHeight());
        rightPath.lineTo(getWidth(),getHeight());
        rightPath.lineTo(getWidth() - marginPixels,0);
        rightPath.lineTo(getWidth() - marginPixels,getHeight());
        rightPath.close();

        canvas.drawPath(rightPath, paint);

    }

    /**
     * Public overload, separate from the private attribute reader; invalidate schedules onDraw so
     * the new colour appears.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

}
