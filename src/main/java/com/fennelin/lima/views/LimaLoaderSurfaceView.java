/*
 * Animates an installation loader on a SurfaceView. It draws a ring that fills, a progress arc,
 * flame shapes and a gradient background that keeps changing colour, then plays a shrinking exit
 * that ends on a closing shape. surfaceCreated sizes everything from the view width and starts
 * DrawThread. Each frame, DrawThread calls drawPhase to paint from the current state, then update
 * to step the phase machine (INIT, END, END2, ENDED) and rebuild the background paint. When the
 * ring is full, update asks the hosting InstallationActivity whether Lima was found or whether the
 * exit can start. The public setters change fields that the draw thread reads on its next frame.
 */
package com.fennelin.lima.views;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.activity.installation.InstallationActivity;
import com.fennelin.lima.models.ThemeColor;
import com.fennelin.lima.views.particles.ParticleSystem;

public class LimaLoaderSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Shrink factor for the END and END2 exit. It starts at 1 and drops every frame, and the
     * geometry clamps values below 0.5 to 0.5.
     */
    private float scale;
    private DrawThread drawThread;
    private Context context;
    private Paint paint;
    /**
     * radius starts at a quarter of the view width and is halved when END hands over to END2.
     * direction is +1 or -1 and flips at that same point, which reverses the rotation.
     */
    private int radius, direction, wobbleSpeed;
    /**
     * rotation is measured in turns, so 1 means 360 degrees. wobble is a growing phase value that
     * makes the flame curves sway.
     */
    private float rotation, wobble;
    private float density;
    private ParticleSystem ring;
    private int startColor, midColor, endColor;
    /**
     * fromColor and toColor hold the colours captured by setLimaBackground, and the blend toward
     * the theme palette starts from them.
     */
    private int fromColor, toColor;
    private ArgbEvaluator evaluator;
    /**
     * Read in pairs. In cycle c the gradient blends from entries 2c and 2c+1 toward 2c+2 and 2c+3.
     * With 8 entries and cycle capped at 2, the last blend runs from entries 4 and 5 to entries 6
     * and 7.
     */
    private final int[] gradientColors = {Color.parseColor("#A812F4"), Color.parseColor("#6122E5"), Color.parseColor("#ED4264"), Color.parseColor("#FFEDBC"), Color.parseColor("#C04848"), Color.parseColor("#480048"), Color.parseColor("#00D2FF"), Color.parseColor("#3A7BD5")};
    /**
     * Holds three colours per ThemeColor, read at ordinal*3, ordinal*3+1 and ordinal*3+2. The 24
     * entries therefore cover ordinals 0 to 7.
     */
    private final static int[] colorPalettes = {
            Color.parseColor("#04aada"), Color.parseColor("#04beda"), Color.parseColor("#00dfd2"),
            Color.parseColor("#04aada"), Color.parseColor("#04beda"), Color.parseColor("#00dfd2"),
            Color.parseColor("#ea1947"), Color.parseColor("#f63571"), Color.parseColor("#f8473a"),
            Color.parseColor("#f34b1e"), Color.parseColor("#f56431"), Color.parseColor("#f8a53a"),
            Color.parseColor("#f34b1e"), Color.parseColor("#f56431"), Color.parseColor("#f8a53a"),
            Color.parseColor("#04aada"), Color.parseColor("#04beda"), Color.parseColor("#00dfd2"),
            Color.parseColor("#8349c7"), Color.parseColor("#9451a7"), Color.parseColor("#9967a7"),
            Color.parseColor("#7bc24f"), Color.parseColor("#4fc265"), Color.parseColor("#75d59b")
    };
    private ThemeColor limaColor;
    /**
     * drawLoader false hides the ring, except while a fade is running once Lima is displayed.
     * limaBackground switches the background from the cycling gradient to the theme palette.
     */
    private boolean drawLoader, displayed, limaBackground;


    private Phase phase;

    /**
     * The sweeps are in degrees from 0 to 360. dotCount is the number of flames drawn. transition
     * is the 0..1 blend fraction of the current colour change.
     */
    private float arcSweep, progressSweep;
    private int dotCount;
    private int cycle;
    private float transition;

    /**
     * Only size-independent state is set here; everything that depends on getWidth waits for
     * surfaceCreated.
     */
    public LimaLoaderSurfaceView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);
        drawLoader = true;
        phase = Phase.INIT;
        arcSweep = 0.f;
        progressSweep = 0.f;
        dotCount = 1;
        cycle = 0;
        transition = 0.f;
        limaBackground = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // initialize must run before the thread starts, because drawing and update use paint, ring
        // and evaluator.
        initialize();
        drawThread = new DrawThread(surfaceHolder, context, this);
        drawThread.setRunning(true);
        drawThread.start();
    }

    private void initialize() {
        radius = getWidth() / 4;
        direction = 1;
        rotation = 0.f;
        wobble = 0.f;
        wobbleSpeed = 1;
        scale = 1.f;
        density = getResources().getDisplayMetrics().density;
        evaluator = new ArgbEvaluator();
        cycle = 0;
        startColor = gradientColors[0];
        endColor = gradientColors[1];
        fromColor = gradientColors[0];
        toColor = gradientColors[1];
        displayed = false;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP));
        // The particle ring gets 50*density particles, is centred on the view, and has a radius of
        // a quarter of the width plus 50.
        ring = new ParticleSystem((int) (50 * density), getWidth() / 2, getHeight() / 2, getWidth() / 4 + 50, density);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the loop, then waits at most one second for the thread to finish. An exception is
        // logged and not retried, so the loop body runs only once.
        boolean retry = true;
        drawThread.setRunning(false);
        while (retry) {
            try {
                drawThread.join(1000, 0);
                retry = false;
            } catch (Exception e) {
                Crashlytics.logException(e);
                retry = false;
            }
        }
    }

    /**
     * Only clears the running flag. The thread exits after finishing its current frame and its
     * sleep.
     */
    public void stop() {
        if(drawThread!=null) {
            drawThread.setRunning(false);
        }
    }

    public class DrawThread extends Thread {

        SurfaceHolder holder;
        Context context;
        LimaLoaderSurfaceView view;
        Canvas canvas;
        boolean running;

        public DrawThread(SurfaceHolder holder, Context context, LimaLoaderSurfaceView view) {
            this.holder = holder;
            this.context = context;
            running = false;
            this.view = view;
        }

        void setRunning(boolean flag) {
            running = flag;
        }


        /**
         * Each pass locks the canvas under the holder's lock, draws, then advances one frame. The
         * finally block posts the canvas even if drawing throws. A null canvas, which happens when
         * the surface is not ready, stops the loop. The 10 ms sleep limits the loop to fewer than
         * 100 frames per second.
         */
        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    synchronized (holder) {
                        canvas = holder.lockCanvas();
                        if (canvas == null) {
                            LimaLoaderSurfaceView.this.stop();
                        } else if (view != null) {
                            view.drawPhase(canvas);
                            view.update();
                        } else {
                            LimaLoaderSurfaceView.this.stop();
                        }
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    sleep(10);
                } catch (Exception ignored) {
                }
            }
        }

    }

    private void drawPhase(Canvas canvas) {
        // INIT and END draw the ring. END2 draws the closing shape, and ENDED draws only the
        // background.
        if (phase == Phase.INIT) {
            drawRing(canvas);
        } else if (phase == Phase.LOOP) {
            // nothing is drawn in this phase
        } else if (phase == Phase.END) {
            drawRing(canvas);
        } else if (phase == Phase.END2 || phase == Phase.ENDED) {
            drawCheckmark(canvas);
        }
    }

    private void drawRing(Canvas canvas) {
        // The background is drawn first so that every later element sits on top of it.
        Paint gradient = fillBackground(canvas);


        // Returns early when the loader is hidden, unless a Lima-displayed fade is still running,
        // so the ring fades out instead of vanishing.
        if (!drawLoader&&!(displayed&&transition<1.f)) {
            return;
        }
        //transition on theme switch
        float alpha = Math.max(0.f, 1.f - 12.f*transition);


        // The alpha computed above goes from 1 down to 0 as transition goes from 0 to 1/12. At
        // 0.007 per frame that takes about 12 frames.
        canvas.save();
        // The ring layers are rotated by rotation turns around the centre. The canvas is restored
        // before the flames are drawn.
        canvas.rotate(rotation * 360, getWidth() / 2, getHeight() / 2);
        RectF rect = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);
        // In END the ring rectangle shrinks with scale but never below half the radius. For
        // example, scale 0.7 gives 0.7*radius.
        if (phase == Phase.END) {
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            int radius = (int) (this.radius * (Math.max(0.5f, scale)));
            rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        }

        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        int strokeWidth = (int) ((40 + (((1 - ((getWidth() / 4 - radius) / getWidth() / 4)) * 40) / 3)) * density);
        int scaledStrokeWidth = strokeWidth;
        if (phase == Phase.END || phase == Phase.END2) {
            scaledStrokeWidth = (int) (strokeWidth * scale);
        }
        // The faint base ring thickens as it sweeps in: at 180 degrees its stroke is half the full
        // width.
        ringPaint.setStrokeWidth(scaledStrokeWidth * (arcSweep / 360));
        ringPaint.setARGB(100, 255, 255, 255);
        // for transition on theme switch
        if(displayed&&transition<1.f) {
            ringPaint.setAlpha((int) (alpha * 100));
        }

        // A start angle of 270 degrees is the top of the circle, and positive sweeps run
        // clockwise.
        canvas.drawArc(rect, 270, arcSweep, false, ringPaint);

        if (progressSweep > 0) {
            Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(scaledStrokeWidth);
            // Alpha rises from 100 at scale 1 toward 255 as scale falls. For example, scale 0.5
            // gives (int)77.5 + 100 = 177.
            progressPaint.setARGB((int) ((1.f - scale) * 155) + 100, 255, 255, 255);
            // for transition on theme switch
            if (displayed && transition < 1.f) {
                progressPaint.setAlpha((int) (alpha * ((int) ((1.f - scale) * 155) + 100)));
            }

            canvas.drawArc(rect, 270, progressSweep, false, progressPaint);
        }

        // Particles are skipped while the fade runs.
        if(!displayed || !(transition<1.f)) {
            ring.draw(canvas);
        }

        if (phase == Phase.END) {
            // The inner ring drawn in END thickens as scale falls, up to half the stroke width at
            // scale 0.5.
            ringPaint.setStrokeWidth(strokeWidth * (1.f - Math.max(0.5f, scale)));
            ringPaint.setARGB(200, 255, 255, 255);
            // for transition on theme switch
            if (displayed && transition < 1.f) {
                ringPaint.setAlpha((int) (alpha*200));
            }
            canvas.drawArc(rect, 270, 360, false, ringPaint);
        }

        canvas.restore();

        if (arcSweep >= 360 && (phase != Phase.END2 || phase != Phase.END)) {
            // Flame i is rotated by (360 - 40i) degrees plus twice the ring rotation, so flames
            // sit 40 degrees apart. Each flame is a quadratic curve 100 dp wide whose control
            // point sways with sin(i - wobble). It is then shifted to just inside the ring's top
            // edge.
            for (int i = 0; i < dotCount; i++) {
                canvas.save();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                int centerX = getWidth() / 2;
                int centerY = getHeight() / 2;
                paint.setARGB(200, 255, 255, 255);
                // for transition on theme switch
                if (displayed && transition < 1.f) {
                    // Flames are made fully transparent while the fade runs.
                    paint.setAlpha(0);
                }
                Path flame = new Path();
                flame.moveTo(centerX - (50 * density), centerY);
                flame.quadTo(centerX + (float) (13 * density * Math.sin((i - wobble))), (float) (centerY - (50 * density) + Math.abs(Math.sin(4f * (i - wobble))) * 50), centerX + (50 * density), centerY);
                flame.close();
                canvas.rotate((int) ((rotation*2.f )*360) + (360 - i * 40), getWidth() / 2, getHeight() / 2);
                canvas.translate(0, -radius + 13 * density);
                canvas.drawPath(flame, paint);
                canvas.restore();

            }
        }
        canvas.save();
        if (displayed && transition < 1.f) {
            gradient.setAlpha((int)(alpha*255));
        }
        // The background paint uses the default fill style, so this 360-degree arc fills the disc
        // inside the ring with the background gradient.
        canvas.drawArc(rect, 270, 360, false, gradient);
        canvas.restore();
    }

    private void drawCheckmark(Canvas canvas) {
        fillBackground(canvas);
        // In ENDED only the background is shown.
        if (phase == Phase.ENDED) {
            return;
        }
        canvas.save();
        int angle = (int) (rotation * 360);
        // A negative angle is clamped so the turn is at least 315 degrees. For example, -30
        // becomes max(330, 315) = 330, and -60 becomes 315.
        canvas.rotate(angle < 0 ? Math.max(360 - Math.abs(angle), 315) : angle, getWidth() / 2, getHeight() / 2);
        int strokeWidth = (int) (20 * density);
        Paint mainCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainCheckPaint.setStyle(Paint.Style.STROKE);
        mainCheckPaint.setStrokeWidth(strokeWidth);
        mainCheckPaint.setARGB(255, 255, 255, 255);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The oval keeps a width of scale*radius (minimum 0.5), while its height goes from radius
        // at scale 1 to 1 dp at scale 0.5. At scale 0.75 the height is radius/2 plus density.
        int checkRadiusX = (int) (Math.max(0.5f, scale) * radius);
        int checkRadiusY = (int) ((radius * ((Math.max(0.5f, scale) - 0.5f) / 0.5f)) + 1 * density);
        int pulseDotStroke = (int) (18*density);

        // Below scale 0.5, t goes from 0 to 1 as scale goes from 0.5 to 0. Two arcs of 270*t
        // degrees, placed in a 4d square with d = 30 dp, are joined by a line across the middle.
        if (scale <= .5f) {
            RectF trimmed = new RectF();
            float t = (.5f - scale) / .5f;
            canvas.save();

            int d = (int) (30*density);
            Path path = new Path();
            canvas.translate(getWidth() / 2 - (d*4)/2, getHeight() / 2 - (d*4)/2);
            path.moveTo(d, d);
            trimmed.set(0, 0, d * 2, d * 2);
            path.addArc(trimmed, 90, 270*t);
            path.moveTo(d, d*2);
            path.lineTo(d*3, d*2);
            path.moveTo(d*3, d*3);
            trimmed.set(d*2, d*2, d*4, d*4);
            path.addArc(trimmed, -90, t*270);
            mainCheckPaint.setStrokeWidth(pulseDotStroke);
            canvas.drawPath(path, mainCheckPaint);

            canvas.restore();
        } else {
            canvas.drawArc(new RectF(centerX - checkRadiusX, centerY - checkRadiusY, centerX + checkRadiusX, centerY + checkRadiusY), 270, 360, false, mainCheckPaint);
        }
        canvas.restore();
    }

    /**
     * Paints the whole canvas with the current gradient and returns that paint so drawRing can
     * reuse it for the inner disc.
     */
    private Paint fillBackground(Canvas canvas) {
        canvas.save();
        canvas.drawPaint(paint);
        canvas.restore();
        return paint;
    }

    private void update() {
        wobble += wobbleSpeed * .01f;
        if (phase == Phase.INIT) {
            // In INIT the ring makes one full turn every 1000 frames.
            rotation += direction * .001f;
        } else if (phase == Phase.END) {
            ring.stop();
            ring.update();
            // In END, rotation is capped at one turn. scale falls 0.03 per frame and reaches 0.5
            // after about 17 frames, and END2 then begins with scale reset to 1.
            rotation += direction * .002f;
            if (rotation > 1) {
                rotation = 1;

            }
            scale -= .03f;
            if (scale <= .5f) {
                phase = Phase.END2;
                scale = 1.f;
                radius /= 2;
                direction = -direction;
            }
        } else if (phase == Phase.END2) {
            ring.stop();
            ring.update();
            // In END2, scale takes 20 frames to reach 0.5, after which rotation speeds up, and 40
            // frames to reach 0. At 0 the activity is asked to unbind. Only when that succeeds
            // does the view move to ENDED, stop the thread and complete setup; otherwise it asks
            // again every frame.
            scale -= .025f;
            if (scale <= .5f) {
                rotation += direction * .03f;
            }
            if (scale <= 0) {
                scale = 0;
                if (context instanceof InstallationActivity) {
                    if (((InstallationActivity) context).unbindCoreService()) {
                        phase = Phase.ENDED;
                        drawThread.setRunning(false);
                        ((InstallationActivity) context).completeSetup();
                    }
                }
                rotation = 1;
            }
            if (radius > getWidth() / 6) {
                rotation += direction * .03f;
                radius--;
            } else if (phase != Phase.ENDED) {
                dotCount = 0;
                phase = Phase.END2;

            }
        }

        //drawing ring
        if (phase == Phase.INIT) {
            // The ring sweeps in over 36 frames at 10 degrees each, then progress grows 1 degree
            // per frame over 360 frames. A flame is added each time progress passes dotCount*40
            // degrees, up to 8 flames.
            if (arcSweep < 360) {
                arcSweep += 10;
            } else {
                if (progressSweep < 360) {
                    progressSweep += 1;
                    if (progressSweep > dotCount * 40 && dotCount <= 7) {
                        dotCount++;
                    }
                } else {
                    //is the ring loaded, but there is no connection with Lima yet?
                    if (context instanceof InstallationActivity) {
                        // If Lima was found at start, showLimaFound is called on every frame while
                        // progress stays full in INIT. Otherwise a successful unbind starts END.
                        if (((InstallationActivity) context).isLimaFoundAtStart()) {
                            ((InstallationActivity) context).showLimaFound(limaColor);
                        } else {
                            if (((InstallationActivity) context).unbindCoreService()) {
                                dotCount = 0;
                                scale = 1;
                                phase = Phase.END;
                                ((InstallationActivity) context).hideStatus();
                            }
                        }
                    }
                }
            }

            if(ring!=null) {
                ring.update();
            }
        }


        // Each colour blend lasts about 143 frames. On the Lima background the blend holds at 1;
        // otherwise transition wraps to 0 and the next pair starts. After the third blend the
        // gradient stays on the final pair.
        transition+=.007f;
        if(transition>1.f) {
            if(limaBackground) {
                transition = 1.f;
            } else {
                transition = 0;
                cycle++;
            }
        }
        if(cycle>=3) {
            cycle = 2;
            transition = 1.f;
        }
        // to is the index of the next pair, for example 6 when cycle is 2. It falls back to 0 if
        // that index would run past the array.
        int to = cycle*2+2;
        if(gradientColors.length<to) {
            to = 0;
        }



        if(limaBackground) {
            if(evaluator==null) {
                evaluator = new ArgbEvaluator();
            }
            if(limaColor==null) {
                limaColor = ThemeColor.BLUE;
            }
            // With a null theme the palette defaults to BLUE. Both midColor and endColor blend
            // from toColor.
            startColor = (Integer) evaluator.evaluate(transition, fromColor, colorPalettes[limaColor.ordinal()*3]);
            midColor = (Integer) evaluator.evaluate(transition, toColor, colorPalettes[limaColor.ordinal()*3+1]);
            endColor = (Integer) evaluator.evaluate(transition, toColor, colorPalettes[limaColor.ordinal()*3+2]);
        } else {
            startColor = (Integer) evaluator.evaluate(transition, gradientColors[cycle * 2], gradientColors[to]);
            endColor = (Integer) evaluator.evaluate(transition, gradientColors[cycle * 2 + 1], gradientColors[to + 1]);
        }

        // A new paint is built on every frame, and drawing picks it up on the next frame.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if(!limaBackground) {
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP));

        } else {
            int[] gradientColors = {startColor, midColor, endColor};
            // The middle colour stop follows the rotation; for example, rotation 0.5 puts it at
            // 0.25 of the width.
            float[] gradientPoints = {0, rotation/2f, 1};
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, gradientColors, gradientPoints, Shader.TileMode.CLAMP));
        }
    }

    public ThemeColor getLimaColor() {
        return limaColor;
    }

    public void setLimaColor(ThemeColor limaColor) {
        this.limaColor = limaColor;
    }

    public void setLimaDisplayed(boolean lima) {
        displayed = lima;
    }

    /**
     * Captures the colours currently on screen as the start of the blend and restarts the
     * transition, so the switch is smooth.
     */
    public void setLimaBackground(boolean limaBackground) {
        transition = 0.f;
        fromColor = startColor;
        toColor = endColor;
        this.limaBackground = limaBackground;
    }

    public void setDrawLoader(boolean drawLoader) {
        this.drawLoader = drawLoader;
    }

    private enum Phase {
        INIT, LOOP, END, END2, ENDED
    }

    /**
     * Returns to INIT with an empty ring and no flames. Colour cycle and transition are left as
     * they are, and the draw thread is not restarted.
     */
    public void reset() {
        phase = Phase.INIT;
        dotCount = 0;
        rotation = 0.f;
        wobble = 0.f;
        progressSweep = 0.f;
        arcSweep = 0.f;
        scale = 1.f;
        direction = 1;
        wobbleSpeed = 1;
    }

    /**
     * Maps the progress sweep to 0..1; for example, 180 degrees returns 0.5.
     */
    public float getProgress() {
        return progressSweep/360.f;
    }
}
