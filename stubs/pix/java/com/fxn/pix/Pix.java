// Stand-in for the Pix image picker library (com.fxn.pix), which can't be had in any version.
// A real picker lets a person take pictures with the camera or choose them from the gallery. This
// stand-in answers as that person would: RESULT_OK with the newest pictures in the device's shared
// pictures folder (Environment.DIRECTORY_PICTURES), at most the count the app set, and
// RESULT_CANCELED when that folder has none.
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Pix extends Activity {

    public static final String IMAGE_RESULTS = "image_results";
    private static final String COUNT = "count";

    public static void start(Fragment fragment, Options options) {
        Intent intent = new Intent(fragment.getActivity(), Pix.class);
        intent.putExtra(COUNT, options.count);
        fragment.startActivityForResult(intent, options.requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] pictures = folder == null ? null : folder.listFiles(File::isFile);
        if (pictures == null || pictures.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Arrays.sort(pictures, Comparator.comparingLong(File::lastModified).reversed());
            ArrayList<String> paths = new ArrayList<>();
            int count = getIntent().getIntExtra(COUNT, 0);
            for (int i = 0; i < count && i < pictures.length; i++) {
                paths.add(pictures[i].getPath());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths));
        }
        finish();
    }
}
