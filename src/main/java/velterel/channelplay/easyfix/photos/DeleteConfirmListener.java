/*
 * Deletes the photo file at the long-pressed item's position once the user confirms. It then
 * rebuilds the photo list from the directory, clears the large preview and sets the capture
 * button's label to retake or take, depending on whether any photos remain.
 */
package velterel.channelplay.easyfix.photos;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import in.easyfix.partners.R;

import java.io.File;

import velterel.channelplay.easyfix.adapters.ImagePreviewAdapter;

class DeleteConfirmListener implements View.OnClickListener {

    final ImageLongClickListener longClickListener;
    final AlertDialog dialog;

    DeleteConfirmListener(ImageLongClickListener longClickListener, AlertDialog dialog) {
        this.longClickListener = longClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        File photoDir = new File(longClickListener.touchListener.fragment.photoDirPath);

        if (photoDir.listFiles() != null) {
            File[] files = photoDir.listFiles();

            // The item's adapter position is used as an index into the directory listing, so the
            // list and the directory must be in the same order. The length check skips the delete
            // when the position is past the end, for example position 3 with only 3 files.
            if (files != null && files.length > longClickListener.touchListener.fragment.recyclerView.getChildAdapterPosition(longClickListener.itemView)) {
                if (files[longClickListener.touchListener.fragment.recyclerView.getChildAdapterPosition(longClickListener.itemView)].getAbsolutePath() != null) {
                    if (files[longClickListener.touchListener.fragment.recyclerView.getChildAdapterPosition(longClickListener.itemView)].delete()) {
                        // The directory is listed again after the delete so that the new adapter
                        // holds only the remaining files.
                        photoDir = new File(longClickListener.touchListener.fragment.photoDirPath);
                        files = photoDir.listFiles();

                        longClickListener.touchListener.fragment.recyclerView.setAdapter(new ImagePreviewAdapter(files));
                        if (longClickListener.touchListener.fragment.recyclerView.getAdapter() != null) {
                            longClickListener.touchListener.fragment.recyclerView.getAdapter().notifyDataSetChanged();
                        }

                        longClickListener.touchListener.fragment.fullScreenImage.invalidate();
                        // Clearing the bitmap empties the preview, which may have been showing the
                        // deleted photo.
                        longClickListener.touchListener.fragment.fullScreenImage.setImageBitmap(null);

                        // The length here is the count after the delete, so deleting the only
                        // photo leaves 0 and switches the button back to the take-photo label.
                        if (files.length > 0) {
                            longClickListener.touchListener.fragment.takePictureButton.setText(longClickListener.touchListener.fragment.getString(R.string.retake_photo));
                        } else {
                            longClickListener.touchListener.fragment.takePictureButton.setText(longClickListener.touchListener.fragment.getString(R.string.take_photo));
                        }
                    }
                }
            }
        }
        // Dismissal sits outside every check, so the dialog closes even when nothing was deleted.
        dialog.dismiss();
    }
}
