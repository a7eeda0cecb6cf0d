package com.fennelin.lima.views.particles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Provides a particle on a surface to simulate start boxes of different sizes, random
 * trajectories, positions, and fading out animations.
 *
 * While not stopping, a particle moves from its start towards the end point and respawns at its
 * start when it has faded out or reached its lifetime; once stopping, it dies instead.
 *
 */
class Particle {

    private float posX;
    private float posY;
    private final float startX; // start or origin position
    private final float startY;
    private final double velocityX;
    private final double velocityY;
    private final float width;
    private final float height;
    private int lifetime;
    private int age;
    private int color;
    private int state; // 0 = alive, 1 = dead
    private final Paint paint;
    private boolean stopping;

    Particle(int startX, int startY, int endX, int endY, int size) {
        posX = startX;
        posY = startY;
        state = 0;
        width = randomInRange(1, size);
        height = width;
        // The first life is 100 updates; later ones are drawn from 20 to 100.
        lifetime = 100;
        age = 0;

        this.startX = startX;
        this.startY = startY;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        double deltaDist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Unit vector toward the end point, so a particle moves one pixel per update.
        velocityX = deltaX / deltaDist;
        velocityY = deltaY / deltaDist;
        stopping = false;
        color = Color.argb(randomInRange(220, 255), 255, 255, 255);
        paint = new Paint();
        paint.setColor(this.color);
    }

    private static int randomInRange(int min, int max) {
        // Inclusive of both ends: (220, 255) yields any of 36 values.
        return (int) (min + (Math.random() * (max - min + 1)));
    }

    void setStopping(boolean value) {
        stopping = value;
    }

    boolean isAlive() {
        return state == 0;
    }

    public void update() {
        if (state == 1) {
            return;
        }

        posX += velocityX;
        posY += velocityY;

        // The unsigned shift isolates the alpha byte; alpha drops 2 per update, e.g. 220 reaches 0
        // after 110 updates.
        int alpha = (color >>> 24) - 2;

        if (alpha <= 0) { // fully faded: respawn or die
            if (!stopping) {
                posX = startX;
                posY = startY;
                age = 0;

                lifetime = randomInRange(20, 100);
                color = Color.argb(randomInRange(220, 255), 255, 255, 255);
            } else {
                state = 1;
            }
        } else { // fade out
            // Replaces only the alpha byte and keeps the white RGB.
            color = (color & 0x00ffffff) + (alpha << 24);

            paint.setAlpha(alpha);
            age += 1;
        }

        // Checked after the fade, so a particle can reset here in the same update that moved it.
        if (age >= lifetime) {
            if (!stopping) {
                posX = startX;
                posY = startY;
                age = 0;

                lifetime = randomInRange(20, 100);
                color = Color.argb(randomInRange(220, 255), 255, 255, 255);
            } else {
                state = 1;
            }
        }
    }

    void draw(Canvas canvas) {
        // Applies the faded color, alpha included, before each draw.
        paint.setColor(color);
        canvas.drawRect(posX, posY, posX + width, posY + height, paint);
    }
}
