/*
 * Shows the tapped thumbnail's photo in the fragment's large preview. The item's adapter position
 * picks a file from the photo directory listing, and that file is decoded and passed through the
 * fragment's scaleBitmap with 200 before it is displayed.
 */
package velterel.channelplay.easyfix.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;

class ImageClickListener implements View.OnClickListener {

    final RecyclerTouchListener touchListener;
    final View itemView;

    ImageClickListener(RecyclerTouchListener touchListener, View itemView) {
        this.touchListener = touchListener;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View v) {
        File photoDir = new File(touchListener.fragment.photoDirPath);
        File[] files = photoDir.listFiles();
        // Default options decode the file at full size, so any size reduction is left to
        // scaleBitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (files[touchListener.fragment.recyclerView.getChildAdapterPosition(itemView)].getAbsolutePath() != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(files[touchListener.fragment.recyclerView.getChildAdapterPosition(itemView)].getAbsolutePath(), options);
            touchListener.fragment.fullScreenImage.invalidate();
            touchListener.fragment.fullScreenImage.setImageBitmap(touchListener.fragment.scaleBitmap(bitmap, 200));
        }
    }
}
