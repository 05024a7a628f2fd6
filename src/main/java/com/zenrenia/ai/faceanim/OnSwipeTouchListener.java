/*
 * Turns touches on a view into four swipe callbacks: onTouch hands every event to a
 * GestureDetector, whose onFling picks the axis with the longer travel and calls one of the four
 * empty onSwipe methods, which a subclass overrides to act. A fling counts only when both its
 * travel and its speed along the chosen axis reach 100.
 */
package com.zenrenia.ai.faceanim;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells the four fling directions apart; the longer of the two distances decides.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the rest of the gesture reach the detector;
                // returning false here would mean no fling is ever reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector missed the down; without this
                // guard getX would throw.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Ties go vertical: a fling of 200 right and 200 down counts as a swipe down.
                boolean horizontal = Math.abs(diffX) > Math.abs(diffY);
                float distance = horizontal ? diffX : diffY;
                float velocity = horizontal ? velocityX : velocityY;
                // Both tests use only the chosen axis: 300 pixels left at speed 50 fails the speed
                // test, so no callback runs and false is returned.
                if (Math.abs(distance) < SWIPE_THRESHOLD || Math.abs(velocity) < SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                // Screen y grows downward, so a positive diffY calls onSwipeBottom and a negative
                // one onSwipeTop.
                if (horizontal) {
                    if (distance > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else if (distance > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
