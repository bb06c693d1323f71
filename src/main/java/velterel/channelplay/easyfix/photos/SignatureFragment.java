/*
 * Captures a handwritten signature for a job and checks the job out with it. onCreateView reads
 * jobId, userDetails and the job JSON from the arguments, puts a SignatureView inside canvasLayout
 * and looks up clientId for the job. Pressing the sign button, once storage permission is held,
 * draws canvasLayout into a bitmap, requires at least one file in the job's photo directory, and
 * passes the bitmap as Base64 JPEG to submitSignature. submitSignature either sends the check-out
 * with a PATCH request or queues it in offline storage with a zip path, then deletes the job's
 * local rows and opens the main screen. showButtonLayout and showProgressLayout swap the button
 * bar and the progress bar while this runs.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.MainScreenActivity;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineInspectionContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.contracts.RevisitReasonContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.ZipCreator;
import velterel.channelplay.easyfix.util.FileUploader;
import velterel.channelplay.easyfix.receivers.JobSyncManager;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class SignatureFragment extends Fragment {

    /**
     * Stays empty until onCreateView points it at a folder under the external storage root.
     */
    String signatureDirPath = "";
    /**
     * Joined with the directory and jobId, so jobId "42" gives
     * ".../easyFixSignature/signatureImage_42.jpg", the path handed to saveSignature.
     */
    String signatureFilePrefix = "signatureImage_";

    Button getSignButton, clearButton, cancelButton;
    LinearLayout canvasLayout;
    RelativeLayout buttonLayout, progressLayout;
    SignatureView signaturePad;
    String signatureFilePath;
    File signatureDir;
    View signatureCanvasView;
    /**
     * Created on the first save with canvasLayout's size at that moment, then reused for every
     * later save.
     */
    Bitmap signatureBitmap;

    /**
     * Folder named from jobId and user id. Whether it holds any file decides if a photo exists,
     * and its path is the source for the check-out zip.
     */
    private String photoDirPath;
    /**
     * Read from the job-details row in onCreateView; it stays null when no row matches. It is sent
     * as a request header and stored with queued check-outs.
     */
    private String clientId;

    /**
     * Parsed from the "jsonObject" argument. If parsing fails it keeps its previous value, which
     * is null on a fresh fragment.
     */
    private JSONObject jobJson;

    private ContentResolver contentResolver;
    private String jobId;
    private UserDetails userDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signature, container, false);

        signatureDirPath = Environment.getExternalStorageDirectory().getPath() + "/easyFixSignature/";

        jobId = getArguments().getString("jobId");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();
        // For jobId "42" and user id "7" the folder name is "easyFix/42_7" inside the app's
        // external files area.
        photoDirPath = requireContext().getExternalFilesDir("easyFix/" + jobId + "_" + userDetails.getUserId()).getAbsolutePath();

        try {
            jobJson = new JSONObject(getArguments().getString("jsonObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        signatureFilePath = signatureDirPath + signatureFilePrefix + jobId + ".jpg";

        canvasLayout = view.findViewById(R.id.canvasLayout);

        cancelButton = view.findViewById(R.id.buttonCancel);
        clearButton = view.findViewById(R.id.buttonClear);
        getSignButton = view.findViewById(R.id.buttonGetSign);
        buttonLayout = view.findViewById(R.id.linearLayoutSignature);
        progressLayout = view.findViewById(R.id.relativeLayout);


        // Built in code rather than inflated, as an inner class, so its touch and save code can
        // reach the fragment's buttons and fields.
        signaturePad = new SignatureView(getContext(), null);
        signaturePad.setBackgroundColor(Color.WHITE);
        canvasLayout.addView(signaturePad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Stays disabled until the first touch on the pad, which enables it in onTouchEvent.
        getSignButton.setEnabled(false);

        // The container rather than the pad is what gets drawn into the bitmap, so the pad's white
        // background is part of the image.
        signatureCanvasView = canvasLayout;

        getSignButton.setOnClickListener(buttonClickListener);
        clearButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        signatureDir = new File(signatureDirPath);

        // mkdir creates only the last folder, so this relies on the storage root already existing.
        if (!signatureDir.exists()) {
            signatureDir.mkdir();
        }


        // Only the first matching row is read. With no row, clientId keeps its old value.
        Cursor jobDataCursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns, "jobId = ? ",
                new String[]{jobId}, null);

        if (jobDataCursor != null) {
            if (jobDataCursor.moveToFirst()) {
                clientId = jobDataCursor.getString(jobDataCursor.getColumnIndex("clientId"));
            }
            jobDataCursor.close();
        }

        return view;
    }


    /**
     * Receives the answer to the request raised in hasStoragePermission with code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked. Any result whose first entry is granted triggers a
        // save, and this path neither disables the button nor calls showProgressLayout.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            signatureCanvasView.setDrawingCacheEnabled(true);
            signaturePad.saveSignature(signatureCanvasView, signatureFilePath);

        } else {
            Toast.makeText(getContext(), "The app was not allowed to write to your storage. " +
                    "Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Returns true at once below API 23 or when the permission is held. Otherwise it starts the
     * system request and returns false, so the click does nothing more and saving resumes in
     * onRequestPermissionsResult.
     */
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * One listener serves all three buttons and tells them apart by object identity.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                signaturePad.clearSignature();
                getSignButton.setEnabled(false);
            } else if (v == getSignButton) {

                if (hasStoragePermission()) {

                    // Disabled before saving so a second tap cannot start another submission. It
                    // is enabled again by the failure paths in saveSignature or by
                    // enableSubmitDelayed.
                    getSignButton.setEnabled(false);
                    showProgressLayout();
                    // Turned on before the view is drawn into the bitmap in saveSignature.
                    signatureCanvasView.setDrawingCacheEnabled(true);
                    signaturePad.saveSignature(signatureCanvasView, signatureFilePath);

                }



            } else if (v == cancelButton) {
                signaturePad.clearSignature();
                // Returns to the previous fragment. The pad is cleared first, which also disables
                // the sign button.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        }
    };


    /**
     * Collects every stroke into a single Path and redraws only the region each move touched. It
     * is a non-static inner class because it reads and changes the fragment's buttons, layouts,
     * paths and bitmap.
     */
    public class SignatureView extends View {

        private static final float STROKE_WIDTH = 5f;
        /**
         * A stroke reaches half its width beyond each point, so the dirty rectangle is widened by
         * 2.5 pixels on every side.
         */
        private static final float HALF_STROKE_WIDTH = STROKE_WIDTH / 2;
        private final Paint paint = new Paint();
        /**
         * Holds every stroke drawn since the last clearSignature; onDraw paints the whole of it
         * each time.
         */
        private final Path path = new Path();
        private final RectF bounds = new RectF();
        /**
         * Position of the previous handled event; it seeds the dirty rectangle of the next move.
         * Both start at 0.
         */
        private float lastX;
        private float lastY;

        /**
         * Used both by the buttons and after a submit, so the pad and the sign button always reset
         * together.
         */
        public void clearSignature() {
            path.reset();
            invalidate();
            getSignButton.setEnabled(false);
        }

        /**
         * Draws v into the shared bitmap and then checks that a photo file exists. Each of the
         * three "Photo is mandatory" paths enables the button again, shows the buttons and returns
         * before the pad is cleared, so the signature can be submitted again.
         */
        public void saveSignature(View v, String filePath) {

            // The size is fixed on the first call; RGB_565 has no alpha, which is fine because the
            // drawn background is white.
            if (signatureBitmap == null) {
                signatureBitmap = Bitmap.createBitmap(canvasLayout.getWidth(), canvasLayout.getHeight(), Bitmap.Config.RGB_565);
            }

            Canvas canvas = new Canvas(signatureBitmap);

            try {
                v.draw(canvas);

                if(photoDirPath != null) {

                    File photoDir = new File(photoDirPath);

                    // listFiles returns null when the folder is missing or cannot be read.
                    if(photoDir.listFiles() == null) {
                        Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                        getSignButton.setEnabled(true);
                        showButtonLayout();
                        return;
                    }
                    File[] photoFiles = photoDir.listFiles();
                    if(photoFiles == null || photoFiles.length == 0) {
                        Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                        getSignButton.setEnabled(true);
                        showButtonLayout();
                        return;
                    }

                    // Only the first entry is examined, so any file of any kind in the folder
                    // counts as the photo.
                    String photoAbsolutePath = photoFiles[0].getAbsolutePath();

                    if(photoAbsolutePath.equalsIgnoreCase("")) {
                        Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                        getSignButton.setEnabled(true);
                        showButtonLayout();
                        return;
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 40 keeps the payload small; NO_WRAP gives a Base64 string without
                    // line breaks, suitable as one JSON value.
                    signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                    // submitSignature runs here synchronously, before the stream is closed and
                    // before the pad is cleared.
                    submitSignature(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
                    stream.flush();
                    stream.close();

                }
                else {
                    Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                }

                // Reached after a submit and after the null-folder toast, so in both cases the pad
                // is emptied and the sign button disabled.
                clearSignature();

            } catch (Exception e) {
                return;
            }
        }

        /**
         * Round joins smooth the corners where successive line segments meet in the path.
         */
        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(STROKE_WIDTH);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float eventX = event.getX();
            float eventY = event.getY();

            // Every touch event enables the button, including actions that fall to the default
            // branch.
            getSignButton.setEnabled(true);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new sub-path begins at each finger-down, so separate strokes are not
                    // joined by a line.
                    path.moveTo(eventX, eventY);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The dirty rectangle starts as the box between the last handled point and
                    // this one.
                    resetBounds(eventX, eventY);
                    // Start tracking the dirty region.
                    // When the hardware tracks events, ACTION_MOVE will be invoked several times before
                    // a call to onDraw, so we need to track the dirty region.
                    final int historySize = event.getHistorySize();
                    // Points batched into one event since the last delivery are added in order, so
                    // fast strokes keep their shape and stay inside the dirty rectangle.
                    for (int i = 0; i < historySize; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        expandBounds(historicalX, historicalY);
                        path.lineTo(historicalX, historicalY);
                    }
                    path.lineTo(eventX, eventY);

                    // For bounds 10, 20, 30, 40 the region is 7.5, 17.5, 32.5, 42.5, cast down to
                    // 7, 17, 32, 42.
                    invalidate((int) (bounds.left - HALF_STROKE_WIDTH),
                            (int) (bounds.top - HALF_STROKE_WIDTH),
                            (int) (bounds.right + HALF_STROKE_WIDTH),
                            (int) (bounds.bottom + HALF_STROKE_WIDTH));
                    break;
                default:
                    logIgnoredEvent("Ignored touch event: " + event.toString());
                    // Returning false tells the framework this view did not consume the event;
                    // lastX and lastY are left unchanged.
                    return false;
            }

            lastX = eventX;
            lastY = eventY;

            return true;
        }

        // Ignored touch events are not logged.
        private void logIgnoredEvent(String message) {
        }

        /**
         * Grows the rectangle to include one point. The else-if is enough because a point cannot
         * lie both left of left and right of right while left is not greater than right.
         */
        private void expandBounds(float x, float y) {

            if (x < bounds.left) {
                bounds.left = x;

            } else if (x > bounds.right) {
                bounds.right = x;
            }

            if (y < bounds.top) {
                bounds.top = y;

            } else if (y > bounds.bottom) {
                bounds.bottom = y;
            }
        }

        private void resetBounds(float x, float y) {
            bounds.left = Math.min(lastX, x);
            bounds.right = Math.max(lastX, x);
            bounds.top = Math.min(lastY, y);
            bounds.bottom = Math.max(lastY, y);
        }
    }

    /**
     * Builds the check-out object from the job JSON plus the signature and chooses between sending
     * now and queuing locally. Every path except the live request shows the button bar again at
     * the end.
     */
    private void submitSignature(final String signatureBase64Str) {

        JSONObject checkOutObject = new JSONObject();

        try {

            Iterator<String> jobJsonKeys = jobJson.keys();

            while (jobJsonKeys.hasNext()) {
                String key = jobJsonKeys.next();
                // The "service_type" value is held as a JSON string and is parsed into a nested
                // object. Every other value is copied as a string. A JSONException, such as an
                // unparsable service_type, stops copying at that key and skips base64Str, and the
                // partial object is still used.
                checkOutObject.put(key, key.equalsIgnoreCase("service_type") ?
                        new JSONObject(jobJson.getString(key)) : jobJson.getString(key));
            }

            checkOutObject.put("base64Str",signatureBase64Str);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(photoDirPath != null) {

            try {
                // The folder path plus "_" and the current milliseconds. ".zip" is added wherever
                // it is used, so each attempt gets a distinct zip name.
                final String zipFilePath = photoDirPath +"_"+ System.currentTimeMillis();

                if(NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                    Cursor offlineDataCursor = contentResolver.query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns, "jobId = ? ", new String[]{jobId},
                            null);

                    // When earlier check-out rows for this job are already queued, this one is
                    // queued behind them instead of sent, and JobSyncManager is started.
                    if(offlineDataCursor != null && offlineDataCursor.getCount() > 0) {
                        new ZipCreator(photoDirPath, zipFilePath);
                        insertCheckOut(checkOutObject.toString(),zipFilePath + ".zip");
                        deleteJobData();
                        openMainScreen();
                        new JobSyncManager().start(getContext());
                        offlineDataCursor.close();
                        enableSubmitDelayed();
                    }
                    else {
                        if (offlineDataCursor != null) offlineDataCursor.close();
                        ApiRequester apiRequester = new ApiRequester();

                        apiRequester.setListener(new ApiRequester.ApiCallback() {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                                // The client id travels as a header next to the basic-auth
                                // headers; it is null when onCreateView found no job row.
                                headers.put("clientId", clientId);
                                return headers;
                            }

                            @Override
                            public void onError(VolleyError error, String requestTag) {
                                // A null error is handled like being offline: the check-out is
                                // queued locally and the job data removed. A non-null error keeps
                                // everything and shows the buttons again, so the signature can be
                                // submitted again once the button is re-enabled.
                                if (error == null) {

                                    try {
                                        new ZipCreator(photoDirPath, zipFilePath);
                                        insertCheckOut(checkOutObject.toString(),zipFilePath + ".zip");
                                        deleteJobData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    openMainScreen();
                                    showButtonLayout();
                                } else {
                                    enableSubmitDelayed();
                                    showButtonLayout();
                                }
                            }

                            @Override
                            public void onResponse(String response, String requestTag) {

                                // On success the photo folder is zipped and handed to FileUploader
                                // under jobId, and only then is the job's local data removed.
                                Toast.makeText(getActivity().getBaseContext(), "Successfully Checked Out",
                                        Toast.LENGTH_SHORT).show();

                                try {

                                    new ZipCreator(photoDirPath, zipFilePath);
                                    new FileUploader(zipFilePath + ".zip", jobId, getContext()).uploadFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                deleteJobData();
                                openMainScreen();
                                enableSubmitDelayed();
                                showButtonLayout();
                            }

                        });
                        // Sent as PATCH with the full check-out object as the JSON body.
                        apiRequester.requestJsonObject(getActivity().getBaseContext(), Request.Method.PATCH, "https://core.jobs.example/v1/jobs", checkOutObject);
                        // The layout is restored by the request callbacks.
                        return;
                    }
                } else {

                    // With no network, the same queuing path as above runs, except that
                    // JobSyncManager is not started and the sign button is not re-enabled.
                    new ZipCreator(photoDirPath, zipFilePath);
                    insertCheckOut(checkOutObject.toString(),zipFilePath + ".zip");
                    deleteJobData();
                    openMainScreen();
                    showButtonLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
        }

        showButtonLayout();
    }



    /**
     * The button layout and the progress layout are shown alternately, never together.
     */
    private void showButtonLayout() {

        if (progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
        }

        if (buttonLayout.getVisibility() == View.GONE) {
            buttonLayout.setVisibility(View.VISIBLE);
        }

    }

    private void showProgressLayout() {

        if (buttonLayout.getVisibility() == View.VISIBLE) {
            buttonLayout.setVisibility(View.GONE);
        }

        if (progressLayout.getVisibility() == View.GONE) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes one queued check-out row with status "Completed", the JSON text and the zip path.
     * Locale.US keeps the timestamp digits ASCII, for example "2024-01-05 09:30:00" in the format
     * shown.
     */
    private void insertCheckOut(String checkOutObject, String zipFilePath) {

        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String checkInTime = sdf.format(Calendar.getInstance().getTime());

        contentValues.put("jobId", jobId);
        contentValues.put("checkStatus", "Completed");
        contentValues.put("clientId", clientId);
        contentValues.put("efrId", userDetails.getUserId());
        contentValues.put("checkOutObject", checkOutObject);
        contentValues.put("checkInTime", checkInTime);
        contentValues.put("imagePath", zipFilePath);
        // Once this row exists, later check-outs for the same job take the queued branch in
        // submitSignature.
        contentResolver.insert(OfflineStorageContract.contentUri, contentValues);
    }


    /**
     * Removes the job from four providers, querying each first and deleting only when it has rows.
     * Open jobs are deleted on the strength of the upcoming-jobs count, not their own.
     */
    private void deleteJobData() {

        Cursor cursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {

                contentResolver.delete(UpComingJobsContract.contentUri, "jobId = ? ",
                        new String[]{jobId});

                contentResolver.delete(OpenJobsContract.contentUri, "jobId = ? ",
                        new String[]{jobId});
            }
            cursor.close();
        }

        cursor = contentResolver.query(OfflineInspectionContract.contentUri, OfflineInspectionContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {

                contentResolver.delete(OfflineInspectionContract.contentUri, "jobId = ? ",
                        new String[]{jobId});
            }
            cursor.close();
        }

        cursor = contentResolver.query(RevisitReasonContract.contentUri, RevisitReasonContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {

                contentResolver.delete(RevisitReasonContract.contentUri, "jobId = ? ",
                        new String[]{jobId});
            }
            cursor.close();
        }

        cursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {

                contentResolver.delete(JobDetailsContract.contentUri, "jobId = ? ",
                        new String[]{jobId});
            }
            cursor.close();
        }
    }
    /**
     * Enables the sign button again after 1500 ms. The no-argument Handler posts to the calling
     * thread's looper, which here is the main thread.
     */
    public void enableSubmitDelayed() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                getSignButton.setEnabled(true);
            }
        }, 1500);
    }

    /**
     * Starts the main screen with userDetails on top of the current activity. The fragment is not
     * popped from the back stack.
     */
    public void openMainScreen() {
        Intent main = new Intent(getActivity(), MainScreenActivity.class);
        main.putExtra("userDetails", userDetails);
        startActivity(main);
    }
}
