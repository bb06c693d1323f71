/*
 * Watches touches on the photo RecyclerView only to attach fresh click and long-click listeners to
 * the item under the finger. Each listener carries the fragment reference, and this class never
 * consumes the touch event itself.
 */
package velterel.channelplay.easyfix.photos;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    final CheckInPicturesFragment fragment;

    RecyclerTouchListener(CheckInPicturesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {

            // Click Event
            child.setOnClickListener(new ImageClickListener(this, child));

            // Long Click Event
            child.setOnLongClickListener(new ImageLongClickListener(this, child));
        }
        // Returning false lets the touch reach the child, whose newly set listeners then handle
        // the tap or long press.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
