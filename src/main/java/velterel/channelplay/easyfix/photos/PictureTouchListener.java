/*
 * Watches touches on the fragment's picture RecyclerView. For the child under each touch, it
 * attaches new click and long-click listeners that point back to this object and to that child
 * view, and this is how both listeners reach the fragment.
 */
package velterel.channelplay.easyfix.photos;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PictureTouchListener implements RecyclerView.OnItemTouchListener {

    final CheckOutPicturesFragment fragment;

    PictureTouchListener(CheckOutPicturesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View view = rv.findChildViewUnder(e.getX(), e.getY());
        if(view != null){
            view.setOnClickListener(new PictureClickListener(this, view));
            view.setOnLongClickListener(new PictureLongClickListener(this, view));
        }
        // Returning false lets the RecyclerView and its items handle the touch as usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
