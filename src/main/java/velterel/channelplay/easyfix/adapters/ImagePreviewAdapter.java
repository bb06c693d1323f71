/*
 * Shows a list of image files as thumbnails in a RecyclerView. Each bind decodes the file at its
 * position, passes the bitmap with 100 to CheckInPicturesFragment.scaleBitmap, and sets the result
 * center-cropped on the holder's image view.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.easyfix.partners.R;

import java.io.File;

import velterel.channelplay.easyfix.photos.CheckInPicturesFragment;

public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ImageHolder> {

    private File[] files;

    public ImagePreviewAdapter(File[] files) {
        this.files = files;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_image_display, parent, false);

        return new ImageHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list rather than an exception.
        return files == null ? 0 : files.length;
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {

        Bitmap bitmap;

        // Default options, so the file is decoded at its full size before it is scaled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(files[position].getAbsolutePath(), options);

        if (null != files[position].getAbsolutePath()) {

            // decodeFile returns null for a file it cannot decode. No bitmap is set then, and the
            // view keeps whatever it showed before.
            if (bitmap != null) {

                Bitmap scaledBitmap = new CheckInPicturesFragment().scaleBitmap(bitmap, 100);
                holder.imageView.setImageBitmap(scaledBitmap);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Holds the image view, looked up once for each inflated item.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        private ImageHolder(View itemView) {

            super(itemView);
            Context context = itemView.getContext();
            imageView = itemView.findViewById(R.id.imageViewDisplay);
        }
    }
}
