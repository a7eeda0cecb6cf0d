package com.fennelin.lima.views.particles;

import android.graphics.Canvas;

/**
 * A particle system is a collection of {@link Particle}s that define a location of origin.
 *
 * It has an init an update function which moves every particle based on the origin.
 *
 * Every particle is position on a random coordinate, turning on and off at different times.
 *
 * Decides if the system is drawing or not.
 *
 */
public class ParticleSystem {

    private final Particle[] particles;
    private boolean stopping;
    /**
     * Set to 1 once every particle has died; from then on update returns at once.
     */
    private int finished = 0;

    public ParticleSystem (int particleCount, int xOrigin, int yOrigin, int particleDispersion,
                           float scale) {
        particles = new Particle[particleCount];
        stopping = false;

        for (int i = 0; i < particles.length; i++) {
            double angle = Math.random() * Math.PI * 2;
            // Radius is the dispersion plus 0 to 50, e.g. dispersion 100 places a particle 100 to
            // 150 pixels from the origin.
            double xOffset = Math.cos(angle) * (particleDispersion + Math.random()*50);
            double yOffset = Math.sin(angle) * (particleDispersion + Math.random()*50);
            int particleX = (int) (xOrigin + xOffset);
            int particleY = (int) (yOrigin + yOffset);
            // The origin is the end point, so particles move inward; size is (int) (2 * scale),
            // e.g. scale 1.5 gives up to 3.
            particles[i] = new Particle(particleX, particleY, xOrigin, yOrigin, (int) (2 * scale));
        }
    }

    public void stop () {
        stopping = true;
    }

    public void update() {
        if (finished == 1) {
            return;
        }
        // Shadows the field; stays true only if no particle was alive in this pass.
        boolean finished = true;
        for (Particle particle : particles) {
            if (particle.isAlive()) {
                // stop() takes effect here: live particles die at their next reset instead of
                // respawning.
                particle.setStopping(stopping);
                particle.update();
                finished = false;
            }
        }
        if (finished) {
            this.finished = 1;
        }
    }

    public void draw(Canvas canvas) {
        for (Particle particle : particles) {
            if (particle.isAlive()) {
                particle.draw(canvas);
            }
        }
    }
}
