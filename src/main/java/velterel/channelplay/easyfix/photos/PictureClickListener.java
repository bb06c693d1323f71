/*
 * Shows a tapped photo in the fragment's full-screen view. The item's adapter position picks a
 * file from the images folder listing, which is decoded with default options and passed through
 * the fragment's scaleBitmap with 200 before display.
 */
package velterel.channelplay.easyfix.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;

class PictureClickListener implements View.OnClickListener {

    final PictureTouchListener touchListener;
    final View itemView;

    PictureClickListener(PictureTouchListener touchListener, View itemView) {
        this.touchListener = touchListener;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View view) {
        File[] fileList = new File(touchListener.fragment.imagesDir).listFiles();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The position indexes the folder listing, so the list order and listFiles order must
        // agree.
        if(fileList[touchListener.fragment.pictureList.getChildAdapterPosition(itemView)].getAbsolutePath() != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileList[touchListener.fragment.pictureList.getChildAdapterPosition(itemView)].getAbsolutePath(),options);
            touchListener.fragment.fullScreenImage.invalidate();
            touchListener.fragment.fullScreenImage.setImageBitmap(touchListener.fragment.scaleBitmap(bitmap,200));
        }
    }
}
