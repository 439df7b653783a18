package radar.gps.free.gratis.utils.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives haptic feedback when a view is touched, and lets the touch go on to the view.
 */
public class HapticTouchListener implements View.OnTouchListener {

    private final int feedbackConstant;

    /**
     * @param feedbackConstant a HapticFeedbackConstants value, e.g. 3 (VIRTUAL_KEY)
     */
    public HapticTouchListener(int feedbackConstant) {
        this.feedbackConstant = feedbackConstant;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.performHapticFeedback(feedbackConstant);
        }
        return false;
    }
}
