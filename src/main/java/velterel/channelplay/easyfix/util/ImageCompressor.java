/*
 * Decodes an image in two passes: the first reads only the dimensions and picks a power-of-two
 * sample size, the second decodes the pixels at that size. It then writes a JPEG copy to dest and
 * hands back the decoded bitmap.
 */
package velterel.channelplay.easyfix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes a picked image at a reduced size, writes it as a JPEG and returns the bitmap.
 */
public class ImageCompressor {

    private static final int MAX_SIDE = 1280;

    /**
     * Halves the size until the longer side is at most MAX_SIDE. Returns null when the image
     * cannot be decoded.
     */
    public Bitmap compressImage(String srcPath, File dest) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = 1;
        // Uses integer division. For a 4000x3000 image, 4000 > 1280 and then 2000 > 1280, while
        // 1000 fits, so inSampleSize ends at 4. When the bounds cannot be read the sizes are -1
        // and the loop never runs.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        // Must be reset, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returned even when writing the JPEG failed, so a non-null result does not prove that
        // dest was written.
        return bitmap;
    }
}
