// Stand-in for the Pix image picker library (com.fxn.pix), which can't be had in any version.
// A real picker lets a person choose pictures from the camera or gallery. This stand-in offers
// nothing to pick: it returns RESULT_OK with the paths it was started with (the options'
// preselected paths, or an IMAGE_RESULTS extra), and RESULT_CANCELED when there are none.
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class Pix extends Activity {

    public static final String IMAGE_RESULTS = "image_results";

    public static void start(Fragment fragment, Options options) {
        Intent intent = new Intent(fragment.getActivity(), Pix.class);
        intent.putStringArrayListExtra(IMAGE_RESULTS, options.preSelectedUrls);
        fragment.startActivityForResult(intent, options.requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = getIntent().getStringArrayListExtra(IMAGE_RESULTS);
        if (paths == null || paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths));
        }
        finish();
    }
}
