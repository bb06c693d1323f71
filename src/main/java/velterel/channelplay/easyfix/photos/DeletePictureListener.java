/*
 * Deletes the photo file behind a long-pressed item once Accept is tapped in the confirmation
 * dialog, then refreshes the fragment's picture list, clears the full-screen preview and relabels
 * the camera button. PictureLongClickListener builds the dialog and passes itself and the dialog
 * here, and this class reaches the fragment through longClickListener.touchListener.fragment.
 */
package velterel.channelplay.easyfix.photos;

import android.view.View;

import in.easyfix.partners.R;

import java.io.File;

import velterel.channelplay.easyfix.adapters.ImagePreviewAdapter;

class DeletePictureListener implements View.OnClickListener {

    final PictureLongClickListener longClickListener;
    final androidx.appcompat.app.AlertDialog dialog;

    DeletePictureListener(PictureLongClickListener longClickListener, androidx.appcompat.app.AlertDialog dialog) {
        this.longClickListener = longClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        File imageFolder = new File(longClickListener.touchListener.fragment.imagesDir);
        if(imageFolder.listFiles() != null) {
            File[] fileList = imageFolder.listFiles();
            // The item's adapter position serves as an index into the folder listing, so the list
            // must show files in listFiles order; a position past the end of the array skips the
            // delete.
            if(fileList != null && fileList.length > longClickListener.touchListener.fragment.pictureList.getChildAdapterPosition(longClickListener.itemView)) {
                if(fileList[longClickListener.touchListener.fragment.pictureList.getChildAdapterPosition(longClickListener.itemView)].getAbsolutePath() != null) {
                    if (fileList[longClickListener.touchListener.fragment.pictureList.getChildAdapterPosition(longClickListener.itemView)].delete()) {
                        // After the delete the folder is listed again and a new adapter is built,
                        // so positions match the files that remain.
                        fileList = new File(longClickListener.touchListener.fragment.imagesDir).listFiles();
                        longClickListener.touchListener.fragment.pictureList.setAdapter(new ImagePreviewAdapter(fileList));
                        if (longClickListener.touchListener.fragment.pictureList.getAdapter() != null) {
                            longClickListener.touchListener.fragment.pictureList.getAdapter().notifyDataSetChanged();
                        }
                        longClickListener.touchListener.fragment.fullScreenImage.invalidate();
                        longClickListener.touchListener.fragment.fullScreenImage.setImageBitmap(null);
                        // For example, with two photos and one deleted, one remains and the button
                        // reads retake; deleting the last one sets it back to take.
                        if (fileList.length > 0)
                            longClickListener.touchListener.fragment.takePictureButton.setText(longClickListener.touchListener.fragment.getString(R.string.retake_photo));
                        else
                            longClickListener.touchListener.fragment.takePictureButton.setText(longClickListener.touchListener.fragment.getString(R.string.take_photo));
                    }
                }
            }
        }
        // The dialog closes whether or not a file was deleted.
        dialog.dismiss();
    }
}
