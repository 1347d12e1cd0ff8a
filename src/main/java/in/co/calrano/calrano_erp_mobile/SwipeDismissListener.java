/*
 * Gesture listener for the caller-ID overlay that calls the owner's sendMessage when the user
 * flings upward quickly from the lower part of the screen; onFling returns true only when it
 * acted.
 */
package in.co.calrano.calrano_erp_mobile;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeDismissListener extends GestureDetector.SimpleOnGestureListener {
  public final CallerIdOverlay owner;

  public SwipeDismissListener(CallerIdOverlay owner) {
    super();
    this.owner = owner;
  }

  // Reacts to a fast upward fling that starts in the lower part of the screen.
  @Override
  public boolean onFling(
      MotionEvent e1,
      MotionEvent e2,
      float velocityX,
      float velocityY
  ) {
    // The platform can pass a null start event, and the fling is then ignored.
    if (e1 == null) {
      return false;
    }
    int screenHeight = owner.themedContext.getResources().getDisplayMetrics().heightPixels;
    // Negative velocityY means upward motion, and dy is positive for an upward drag.
    boolean isFastEnough = velocityY < -1_800f;
    int minDy = owner.dp(80);
    float dy = e1.getRawY() - e2.getRawY();
    boolean isLongEnough = dy > minDy;
    boolean isMoreVerticalThanHorizontal = Math.abs(velocityX) < Math.abs(velocityY);
    // Example: on a 2,000 px tall screen the fling must start below y = 1,240.
    float lowerBand = (float) screenHeight * 0.62f;
    boolean startsLow = e1.getRawY() > lowerBand;
    if (isFastEnough && isLongEnough && isMoreVerticalThanHorizontal && startsLow) {
      owner.sendMessage();
      return true;
    }
    return false;
  }
}
