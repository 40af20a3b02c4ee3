package com.meltelix.wibmo.core.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next child like a card turned over: the shown child turns away
 * about the vertical axis, then the next one turns in.
 */
public final class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT;

        float startDegrees() {
            return 0f;
        }

        float endDegrees() {
            return this == LEFT_RIGHT ? 90f : -90f;
        }
    }

    private static final long HALF_FLIP_MS = 250;

    private AnimationFactory() {
    }

    public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection dir) {
        Animation out = new FlipAnimation(dir.startDegrees(), dir.endDegrees(), 0);
        Animation in = new FlipAnimation(-dir.endDegrees(), dir.startDegrees(), HALF_FLIP_MS);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        if (viewAnimator.getDisplayedChild() >= viewAnimator.getChildCount() - 1) {
            viewAnimator.setDisplayedChild(0);
        } else {
            viewAnimator.showNext();
        }
    }

    static final class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees, long startOffset) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            setDuration(HALF_FLIP_MS);
            setStartOffset(startOffset);
            setFillAfter(false);
            setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
