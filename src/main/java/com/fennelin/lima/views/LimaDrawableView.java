/*
 * Draws a logo figure scaled to the view's height: a rounded outline, an optionally filled body, a
 * horizontal strip shifted above centre and an icon bitmap inside that strip. initAttributes
 * builds the paints, the tinted bitmap paint and the decoded icon once. setLimaColor then picks
 * the fill colour, the strip colour and whether the body is filled, and onDraw reads those fields
 * on each pass. Geometry comes from three ratios of half the view height, with every shape drawn
 * around the view centre.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fennelin.lima.models.ThemeColor;
import com.fennelin.lima.util.LimaHelper;
import com.limatechnology.lima.android.R;

/**
 * Custom Lima Logo Drawable
 */
public class LimaDrawableView extends View {


    /**
     * Fractions of half the view height: the half-width of the outer and strip rectangles, the
     * upward shift of the strip, and the strip's half-height.
     */
    private static final float DEFAULT_WIDTH_RATIO = 0.56f;
    private static final float DEFAULT_OFFSET_RATIO = 0.23f;
    private static final float DEFAULT_HEIGHT_RATIO = 0.22f;

    private Paint strokePaint;
    private Paint stripPaint;
    private Paint fillPaint;
    private Paint bitmapPaint;

    private int strokeWidth;
    private int fillColor;    // color and alpha combined
    private int stripColor;    // color and alpha combined
    private float widthRatio;
    private float offsetRatio;
    private float heightRatio;
    private int cornerRadiusX;
    private int cornerRadiusY;
    private RectF outerRect;
    private RectF stripRect;
    private RectF bitmapRect;
    private boolean filled;
    private Path stripPath;
    private RectF arcRect;



    private ThemeColor limaStyle;

    private Bitmap logoBitmap;


    public LimaDrawableView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public LimaDrawableView(Context context, AttributeSet attrs){
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public LimaDrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }


    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.id, android.R.attr.color, android.R.attr.layout_width, android.R.attr.layout_height});


        // Everything starts transparent and unfilled, so only the white strokes and the icon show
        // until setLimaColor chooses colours.
        filled = false;
        stripColor = getResources().getColor(R.color.transparent);
        fillColor = getResources().getColor(R.color.transparent);


        a.recycle();


        // Initial bounds only; onDraw resets all three rectangles from the view height before each
        // use.
        stripRect = new RectF(-230, -430, 230 , 430);
        outerRect = new RectF(-230, -430, 230, 430);
        bitmapRect = new RectF(-230, -430, 230, 430);

        // Two density-independent pixels, truncated to whole pixels; rectangle edges are inset by
        // this amount so the stroke stays inside the view.
        strokeWidth = (int)(2 * getResources().getDisplayMetrics().density);
        cornerRadiusX = 5;
        cornerRadiusY = 5;
        widthRatio = DEFAULT_WIDTH_RATIO;
        offsetRatio = DEFAULT_OFFSET_RATIO;
        heightRatio = DEFAULT_HEIGHT_RATIO;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setARGB(230, 255, 255,255);

        stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripPaint.setStyle(Paint.Style.FILL);
        stripPaint.setStrokeWidth(strokeWidth);

        stripPaint.setColor(stripColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(1);

        fillPaint.setColor(fillColor);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        stripPath = new Path();
        stripPath.addArc(new RectF(0, 0, 50, 50), 45f, 270f);

        arcRect = new RectF( 25 + 50, 0,
                3 * 25 + 50, 2 * 25);


        // SRC_IN keeps the icon's alpha and replaces its colours with blue; onDraw uses this paint
        // only for EARLY_BIRD.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor((R.color.lima_color_blue)), PorterDuff.Mode.SRC_IN);
        bitmapPaint.setColorFilter(colorFilter);

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_lima);




    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);



        canvas.save();
        canvas.translate(canvas.getWidth()/2, canvas.getHeight()/2);



        // With the origin at the centre, dl is half the height. Example: height 200 gives dl 100,
        // so with a 2 px stroke the outer rectangle spans x -54 to 54 and y -98 to 98.
        int dl = canvas.getHeight()/2;


        // base rectangle, filled only when requested
        outerRect.set(-(widthRatio * dl)     + (strokeWidth ),
                -dl + (strokeWidth ),
                widthRatio * dl      - (strokeWidth ),
                dl  - (strokeWidth ));


        // The fill is drawn first so the strip and the strokes painted later sit on top of it.
        if (filled){
            canvas.drawRoundRect(outerRect, cornerRadiusX, cornerRadiusY, fillPaint);
        }


        canvas.save();

        // The strip is shifted up by offsetRatio times dl: with dl 100 that is 23 px, and dy is
        // 22, so the strip covers y -45 to -1 relative to the centre.
        canvas.translate(0, -offsetRatio * dl);


        int dy =  (int)(heightRatio * dl);


        stripRect.set(-(widthRatio * dl)     + (strokeWidth ),
                -dy ,
                widthRatio * dl      - (strokeWidth ),
                dy);


        // The icon box is half the strip's width and height, and offsetRatio is subtracted as a
        // raw value. With dl 100 and a 2 px stroke it spans x -26 to 26 and y about -11.2 to 10.8.
        bitmapRect.set(-((widthRatio * dl)/2)     + (strokeWidth),
                -(dy/2) - offsetRatio,
                (widthRatio * dl)/2      - (strokeWidth),
                (dy/2) - offsetRatio);

        // draw the strip
        canvas.drawRoundRect(stripRect, cornerRadiusX, cornerRadiusY, stripPaint);
        // The strip is filled, then outlined with the same rounded rectangle.
        canvas.drawRoundRect(stripRect, cornerRadiusX, cornerRadiusY, strokePaint);
        if (this.limaStyle == ThemeColor.EARLY_BIRD){
            canvas.drawBitmap(logoBitmap, null, bitmapRect, bitmapPaint);
        }else {
            canvas.drawBitmap(logoBitmap, null, bitmapRect, null);
        }

        canvas.restore();



        // The previous restore removed the strip shift, so the outer outline is drawn centred; the
        // next restore removes the centre translation.
        canvas.drawRoundRect(outerRect, cornerRadiusX, cornerRadiusY, strokePaint);

        canvas.restore();

        // extends the strip path; the path itself is not drawn
        float x = 25 + (float)Math.acos(270d);
        float y = 25 + (float)Math.asin(270d);
        stripPath.lineTo(x + 50f, y - 50f);

        stripPath.addArc(arcRect, 225f, 135f);




    }

    private void setStripColor(int color) {
        stripColor = color;
        stripPaint.setColor(stripColor);
    }


    private void setFill(boolean fill){
        filled = fill;
    }

    private void setFillColor(int color){
        fillColor = color;
        fillPaint.setColor(fillColor);
    }

    /**
     * A null colour falls back to BLUE. BLACK and EARLY_BIRD fill the body with their theme colour
     * and use a blue or white strip, while any other colour leaves the body unfilled and paints
     * the strip in its theme colour. No redraw is requested here, so changes appear at the next
     * onDraw.
     */
    public void setLimaColor(ThemeColor color){

        if (color == null){
            color = ThemeColor.BLUE;
        }
        limaStyle = color;



        if (limaStyle == ThemeColor.BLACK){
            setFillColor(getResources().getColor(LimaHelper.getColorResource(color)));
            setStripColor(getResources().getColor(R.color.lima_color_blue));
            setFill(true);
        }else if (limaStyle == ThemeColor.EARLY_BIRD){
            setFillColor(getResources().getColor(LimaHelper.getColorResource(color)));
            setStripColor(getResources().getColor(R.color.white));
            setFill(true);
        }else {
            setFill(false);
            setStripColor(getResources().getColor(LimaHelper.getColorResource(color)));
        }
    }

    /**
     * Transparent until setLimaColor picks BLACK or EARLY_BIRD; other colours leave the last fill
     * colour unchanged.
     */
    public int getFillColor(){
        return fillColor;
    }
}
