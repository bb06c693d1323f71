/*
 * Lets the user add up to six photos for a job, stamps each with the time and address, and stores
 * them in a per-job folder before submitting the check-in. onCreateView reads the arguments, fixes
 * the photo folder, starts the job loader and wires two buttons. One button opens the Pix picker,
 * whose result comes back in onActivityResult. The other checks the photo count and calls
 * submitCheckIn. That method either PATCHes the JSON through ApiRequester and uploads a zip, or
 * zips the folder and writes an offline row and new job status through saveCheckIn and
 * saveJobStatus.
 */
package velterel.channelplay.easyfix.photos;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.fxn.pix.Pix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.JobDetails;
import velterel.channelplay.easyfix.adapters.ImagePreviewAdapter;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.FileUploader;
import velterel.channelplay.easyfix.util.ImageCompressor;
import velterel.channelplay.easyfix.util.ZipCreator;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.RevisitContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.loader.JobLoader;
import velterel.channelplay.easyfix.model.AddressLookup;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.receivers.JobSyncManager;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Screen where the user collects up to six check-in photos for one job and then submits the
 * check-in. It is posted online, or zipped and queued in offline storage.
 */
public class CheckInPicturesFragment extends Fragment {

    /**
     * Read from the arguments. It is parsed as an int for the request and used as the key in every
     * provider query.
     */
    private String jobId;
    private String clientId;
    private UserDetails userDetails;
    /**
     * Absolute path of this job's photo folder. Every file in it counts as one check-in photo and
     * goes into the zip.
     */
    String photoDirPath;
    private ContentResolver contentResolver;
    /**
     * Handed to the picker as its pre-selected list.
     */
    ArrayList<String> selectedImages = new ArrayList<>();

    public Job jobData;

    //Widgets
    RecyclerView recyclerView;
    /**
     * Its label switches between take and retake depending on whether the folder already holds
     * files.
     */
    Button takePictureButton;
    Button startJobButton;
    ImageView fullScreenImage;
    /**
     * Shown by submitCheckIn and hidden again on every outcome.
     */
    ProgressBar progressBar;

    /**
     * Arguments go in the Bundle so they survive fragment re-creation. onCreateView reads them
     * back under the same three keys.
     */
    public static CheckInPicturesFragment newInstance(UserDetails userDetails, String jobId, String clientId) {
        CheckInPicturesFragment fragment = new CheckInPicturesFragment();
        Bundle args = new Bundle();
        // putSerializable lets UserDetails travel in the Bundle; onCreateView reads it back with a
        // cast.
        args.putSerializable("userDetails", userDetails);
        args.putString("jobId", jobId);
        args.putString("clientId", clientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_pictures, container, false);

        // Reads the keys newInstance wrote. Without arguments, getArguments() is null and these
        // calls throw.
        jobId = getArguments().getString("jobId");
        clientId = getArguments().getString("clientId");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");

        ((TextView) view.findViewById(R.id.tvDefaultText)).setText(getString(R.string.text_start_job));

        // Photos live in a folder per job and per session token, e.g. job "42" gives
        // ".../fieldService/42_<token>". Preview, limit checks and zipping all list this folder,
        // so its file count is the photo count.
        photoDirPath = getContext().getExternalFilesDir("fieldService/" + jobId + "_" + UserDetails.getSessionToken()).getAbsolutePath();

        // One resolver is shared by the loader and the storage methods.
        contentResolver = getActivity().getContentResolver();
        // Loads the job with its own loader id 15. jobData stays null until onLoadFinished runs, and
        // saveJobStatus reads it.
        getActivity().getSupportLoaderManager().initLoader(15, null, new LoaderManager.LoaderCallbacks<Job>() {
            @Override
            public Loader<Job> onCreateLoader(int id, Bundle args) {
                // Created only when no loader with id 15 exists yet; later initLoader calls reuse
                // the existing loader and its last Job.
                return new JobLoader(getContext(), contentResolver, jobId);
            }

            @Override
            public void onLoadFinished(Loader<Job> loader, Job job) {
                // Runs again on each delivery, so jobData follows the latest load.
                jobData = job;
            }

            // jobData keeps its last value after a reset.
            @Override
            public void onLoaderReset(Loader<Job> loader) {

            }
        });

        recyclerView = view.findViewById(R.id.recyclerViewPictures);
        takePictureButton = view.findViewById(R.id.buttonTakePicture);
        startJobButton = view.findViewById(R.id.buttonStartJob);
        fullScreenImage = view.findViewById(R.id.imageViewFullScreen);
        progressBar = view.findViewById(R.id.progressBar);

        // A horizontal strip of thumbnails.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The preview shows files already in the folder, so earlier photos from the same session
        // reappear. The label switches to "retake" once at least one exists.
        if (photoDirPath != null) {
            File photoDir = new File(photoDirPath);
            // listFiles gives null when the path is not a directory or cannot be read, and then no
            // adapter is set.
            if (photoDir.listFiles() != null) {
                File[] files = photoDir.listFiles();
                recyclerView.setAdapter(new ImagePreviewAdapter(files));

                if (files != null && files.length > 0) {
                    takePictureButton.setText(getString(R.string.retake_photo));
                } else {
                    takePictureButton.setText(getString(R.string.take_photo));
                }
            }
        }

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this));

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for 1.5 s so a quick second tap cannot open the picker twice.
                takePictureButton.setEnabled(false);
                // new Handler() binds to the current thread's looper, the main thread here, so the
                // re-enable runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takePictureButton.setEnabled(true);
                    }
                }, 1500);

                openImagePicker();
            }
        });

        startJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled for 1.5 s so a quick second tap cannot submit the check-in twice.
                startJobButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startJobButton.setEnabled(true);
                    }
                }, 1500);

                if (photoDirPath != null) {
                    File directory = new File(photoDirPath);
                    // Check-in needs one to six files in the photo folder. A missing or empty
                    // folder gives image_mandate, and more than six gives image_max_limit.
                    if (directory.exists() && directory.listFiles() != null && directory.listFiles().length != 0) {
                        // The first file's path must be non-empty text before the count is
                        // checked. For example, 4 files go on to submitCheckIn, and 7 files show
                        // image_max_limit.
                        if (directory.listFiles()[0].getAbsolutePath() != null && !directory.listFiles()[0].getAbsolutePath().equalsIgnoreCase("")) {
                            if (directory.listFiles().length <= 6) {
                                submitCheckIn();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.image_max_limit), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.image_mandate), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.image_mandate), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.image_mandate), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * The check-in is zipped and stored offline in three cases: offline, the job already has
     * queued offline rows, or the request fails with a null error. Otherwise it is posted and the
     * zip uploaded. An exception stops the progress bar and shows checkInFail.
     */
    private void submitCheckIn() {
        // Shown for the whole submission. Each outcome below hides it, directly or through
        // saveJobStatus.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Without a folder path no check-in can be built, so only a toast appears.
        if (photoDirPath != null) {
            try {
                // The zip base name is photoDirPath, "_" and the time as yyyyMMdd_HHmmss. ".zip"
                // is appended wherever the file is used.
                String checkInTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Because the base starts with photoDirPath, the zip is placed next to the photo
                // folder, not inside it.
                String zipFileName = photoDirPath + "_" + checkInTime;
                // jobId must parse as an int; otherwise the outer catch ends the method with
                // nothing sent or saved, and says so. The address is read as three "_"-separated
                // parts: address, pincode, GPS location. The fallback text gives empty strings for
                // all three.
                JSONObject jsonObj = new JSONObject().put("id", Integer.parseInt(jobId)).
                        put("checkinAddress", (getCheckInAddress().equals("Unbale to load address") || getCheckInAddress().split("_")[0] == null) ? "" : getCheckInAddress().split("_")[0]).
                        put("checkinPincode", (getCheckInAddress().equals("Unbale to load address") || getCheckInAddress().split("_")[1] == null) ? "" : getCheckInAddress().split("_")[1]).
                        put("checkinGpsLocation", (getCheckInAddress().equals("Unbale to load address") || getCheckInAddress().split("_")[2] == null) ? "" : getCheckInAddress().split("_")[2]).
                        put("action", "checkin");
                // Chooses between the online request and storing everything offline.
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    // If this job already has rows in offline storage, this check-in is queued
                    // behind them and the sync manager is started instead of posting.
                    Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns, "jobId = ? ",
                            new String[]{jobId}, null);
                    // A null cursor counts as no queued rows, so the check-in goes online.
                    if (cursor == null || cursor.getCount() <= 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        ApiRequester apiRequester = new ApiRequester();
                        apiRequester.setListener(new ApiRequester.ApiCallback() {
                            @Override
                            public Map<String, String> getHeaders() {
                                // Basic auth headers, plus the job's clientId.
                                Map<String, String> header = ApiRequester.getBasicAuthHeaders();
                                // clientId comes from this fragment's arguments, not from jobData.
                                header.put("clientId", clientId);
                                return header;
                            }

                            @Override
                            public void onResponse(String response, String url) {
                                // On success the zip is built only now, then uploaded, then job
                                // details open.
                                if (progressBar.getVisibility() == View.VISIBLE) {
                                    // Hidden before zipping, so the bar is gone even if zipping or
                                    // the upload throws.
                                    progressBar.setVisibility(View.GONE);
                                }
                                try {
                                    // The ZipCreator object is not kept; only the file at
                                    // zipFileName plus ".zip" is used next.
                                    new ZipCreator(photoDirPath, zipFileName);
                                    FileUploader fileUploader = new FileUploader(zipFileName + ".zip", jobId, getContext());
                                    fileUploader.uploadFile();
                                    // openJobDetails finishes the host activity, so it comes last.
                                    openJobDetails();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getContext(), getString(R.string.checkInFail), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(VolleyError error, String url) {
                                // Only a null error (no answer) leads to zipping and offline
                                // storage; a non-null error is the server's refusal and nothing is
                                // kept. The progress bar stops and the failure toast shows in both
                                // cases.
                                if (error == null) {
                                    try {
                                        new ZipCreator(photoDirPath, zipFileName);
                                        // saveCheckIn runs before saveJobStatus, because
                                        // saveJobStatus may open job details and finish the
                                        // activity.
                                        saveCheckIn("checkIn", jsonObj.toString(), zipFileName + ".zip");
                                        // action "start" makes saveJobStatus also update the upcoming
                                        // and revisit rows and open job details.
                                        saveJobStatus("2", "11", "Started", "start");
                                    } catch (Exception e) {
                                        // A failure while storing is only logged; the toast below
                                        // still reports the check-in as failed.
                                        e.printStackTrace();
                                    }
                                }
                                if (progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                // This toast also shows after the check-in was stored offline.
                                Toast.makeText(getContext(), getString(R.string.checkInFail), Toast.LENGTH_LONG).show();
                            }
                        });
                        // PATCH with the JSON body; onResponse or onError above runs when it
                        // completes.
                        apiRequester.requestJsonObject(getContext(), Request.Method.PATCH, "https://core.fieldservice.example/v1/jobs", jsonObj);
                    } else {
                        // Queued behind this job's existing rows. It is zipped, stored and given
                        // the new status as when offline, and then the sync manager starts.
                        new ZipCreator(photoDirPath, zipFileName);
                        saveCheckIn("checkIn", jsonObj.toString(), zipFileName + ".zip");
                        saveJobStatus("2", "11", "Started", "start");
                        JobSyncManager jobSyncManager = new JobSyncManager();
                        jobSyncManager.start(getContext());
                        cursor.close();
                    }
                } else {
                    // Offline takes the same storage path, but no sync is started here.
                    new ZipCreator(photoDirPath, zipFileName);
                    saveCheckIn("checkIn", jsonObj.toString(), zipFileName + ".zip");
                    // With action start, saveJobStatus may open job details and end this screen.
                    saveJobStatus("2", "11", "Started", "start");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                Toast.makeText(getContext(), getString(R.string.checkInFail), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the address for the last known fix, or "Unbale to load address" when fine location
     * permission is missing or no provider has a fix. Callers compare against this exact text, so
     * changing it here means changing it there too. Order tried: best provider if enabled, then
     * network, passive, GPS.
     */
    private String getCheckInAddress() {
        String address = "Unbale to load address";
        // Without fine-location permission no lookup happens and the fallback text is returned;
        // this method never requests the permission.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria locationCriteria = new Criteria();
            // With enabledOnly false the best provider may be switched off, hence the
            // isProviderEnabled check.
            String provider = locationManager.getBestProvider(locationCriteria, false);

            // When the best provider is enabled but has no fix, network, passive and GPS are tried
            // in that order. When it is disabled, that same order is tried directly.
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // getAddress re-reads this provider's last fix rather than using location.
                    address = getAddress(locationManager, provider);
                } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                    address = getAddress(locationManager, LocationManager.NETWORK_PROVIDER);
                } else if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                    address = getAddress(locationManager, LocationManager.PASSIVE_PROVIDER);
                } else if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                    address = getAddress(locationManager, LocationManager.GPS_PROVIDER);
                }
            } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                address = getAddress(locationManager, LocationManager.NETWORK_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                address = getAddress(locationManager, LocationManager.PASSIVE_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                address = getAddress(locationManager, LocationManager.GPS_PROVIDER);
            }
        }
        return address;
    }

    /**
     * Re-reads the last fix; every caller checks it is non-null just before.
     */
    private String getAddress(LocationManager locationManager, String provider) {
        Location location = locationManager.getLastKnownLocation(provider);
        return AddressLookup.getAddressFromLocation(getContext(), location.getLatitude(), location.getLongitude());
    }

    /**
     * The picker is limited to the slots left out of six. E.g. 4 files already saved gives
     * maxImages = 2; 6 or more shows image_max_limit and does not open.
     */
    private void openImagePicker() {
        int maxImages = 6;
        // isEmpty tests the path text and exists tests the folder, so a folder not made yet keeps
        // the full six.
        if (!photoDirPath.isEmpty()) {
            File folder = new File(photoDirPath);
            if (folder.exists()) {
                // listFiles is called again for each test. A null listing counts as no files.
                if (folder.listFiles() != null && folder.listFiles().length >= 6) {
                    Toast.makeText(getContext(), getString(R.string.image_max_limit), Toast.LENGTH_LONG).show();
                    return;
                } else if (folder.listFiles() != null && folder.listFiles().length > 0) {
                    maxImages = 6 - folder.listFiles().length;
                }
            }
        }

        String appName = getString(R.string.app_name);

        com.fxn.pix.Options options = com.fxn.pix.Options.init();
        // onActivityResult checks for request code 100 to pick out the picker's result.
        options.setRequestCode(100);
        options.setCount(maxImages);
        options.setFrontfacing(false);
        options.setPreSelectedUrls(selectedImages);
        options.setMode(com.fxn.pix.Options.Mode.Picture);
        options.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The picker gets the app name as its path, and onActivityResult later deletes the folder
        // of that name.
        options.setPath(appName);

        // Started from the fragment, so the result arrives in this fragment's onActivityResult.
        Pix.start(this, options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On grant the picker opens again; on denial only a toast shows.
            case 9921:
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    Toast.makeText(getContext(), "Approve permissions to open ImagePicker", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picked path is compressed into a new file in the photo folder, stamped, and written
        // again as JPEG at quality 90. A file that fails to write is dropped, with a toast.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // One path comes back under Pix.IMAGE_RESULTS for each picked image.
            ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);

            // Each path is handled in turn, and a failed write for one does not stop the rest.
            for (String path : returnValue) {
                File folder = new File(photoDirPath);
                // Checked inside the loop because the folder may not exist yet for the first photo
                // of a session.
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The name carries jobId and the current time in milliseconds.
                File imageFile = new File(folder, "CheckIn_" + jobId + "_" + System.currentTimeMillis() + ".jpg");

                ImageCompressor imageCompressor = new ImageCompressor();
                // compressImage returns the bitmap for the new file. It is then watermarked with
                // 25 px text, pixels on the bitmap itself, and written over that same file.
                Bitmap bitmap = imageCompressor.compressImage(path, imageFile);

                // timeStamp add on image start
                bitmap = addTimestampWatermark(bitmap, 25);
                // timeStamp on image end

                try (FileOutputStream stream = new FileOutputStream(imageFile)) {
                    // compress returns false instead of throwing when it cannot encode; turning
                    // that into an IOException sends it to the same cleanup.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        throw new IOException("The photo could not be written");
                    }
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Deleting the partial file means the folder holds only whole photos, so both
                    // the six-photo limit and the zip count them right.
                    imageFile.delete();
                    Toast.makeText(getContext(), "Unable to save the photo, please take it again", Toast.LENGTH_LONG).show();
                }
            }
            if (photoDirPath != null) {
                File photoDir = new File(photoDirPath);
                if (photoDir.listFiles() != null) {
                    File[] files = photoDir.listFiles();
                    // A new adapter over the fresh listing replaces the old one, so the preview
                    // shows every file now in the folder.
                    recyclerView.setAdapter(new ImagePreviewAdapter(files));
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    String folderName = getString(R.string.app_name);
                    File dir;
                    // On Android 11 (R) and later the app-named folder is app-specific external
                    // storage; before that it is the public external storage folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        dir = getContext().getExternalFilesDir(folderName);
                    } else {
                        dir = Environment.getExternalStoragePublicDirectory(folderName);
                    }

                    // The whole folder and its contents are removed once the compressed copies
                    // exist in photoDirPath.
                    if (dir.exists()) {
                        try {
                            // A failed delete is only logged, and the photos already saved are
                            // unaffected.
                            org.apache.commons.io.FileUtils.deleteDirectory(dir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Passes on the same clientId, jobId and userDetails this fragment was created with.
     */
    private void openJobDetails() {
        Intent intent = new Intent(getContext(), JobDetails.class);
        // After the start, finishing the host activity removes the check-in screen, so Back from
        // job details does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("clientId", clientId);
        intent.putExtra("jobId", jobId);
        intent.putExtra("userDetails", userDetails);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Scales so the longer side equals wantedWidth and keeps the aspect ratio. E.g. 4000x3000 with
     * 200 gives 200x150, and 3000x4000 gives 150x200.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        int wantedHeight;
        // A square image gives ratio 1 and takes the else branch, giving wantedWidth by
        // wantedWidth.
        if (ratio > 1) {
            wantedHeight = (int) (wantedWidth / ratio);
        } else {
            wantedHeight = wantedWidth;
            wantedWidth = (int) (wantedHeight * ratio);
        }
        // The last argument turns on filtering for smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
    }

    /**
     * One offline-storage row per check-in; the check-in JSON goes into the checkOutObject column.
     * Locale.US keeps the time digits ASCII whatever the device locale.
     */
    public void saveCheckIn(String checkinStatus, String checkInObject, String imagePath) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        String checkInTime = dateFormat.format(calendar.getTime());

        contentValues.put("jobId", jobId);
        // checkinStatus is stored in the column checkStatus; the call sites pass checkIn.
        contentValues.put("checkStatus", checkinStatus);
        contentValues.put("clientId", clientId);
        // efrId comes from userDetails, so the row records which user checked in.
        contentValues.put("efrId", userDetails.getUserId());
        contentValues.put("checkOutObject", checkInObject);
        contentValues.put("checkInTime", checkInTime);
        // imagePath holds the zip's path, not a single photo.
        contentValues.put("imagePath", imagePath);

        // One row per call, so a repeated check-in adds another row for the same jobId.
        contentResolver.insert(OfflineStorageContract.contentUri, contentValues);
    }

    /**
     * Copies jobData with new status fields into every job table holding this job; jobData must
     * already be loaded. Rows are only updated, never added to JobDetails.
     */
    public void saveJobStatus(String currentStatus, String etaStatus, String jobStatus, String action) {
        ContentValues values = new ContentValues();
        // Every column except the three status values and efrId is copied unchanged from jobData.
        values.put("jobId", jobData.getJobId());
        values.put("date", jobData.getDate());
        values.put("createdOn", jobData.getCreatedOn());
        values.put("service", jobData.getService());
        values.put("description", jobData.getDescription());
        // The status values come from the arguments; submitCheckIn passes Started, 2 and 11.
        values.put("jobStatus", jobStatus);
        values.put("currentStatus", currentStatus);
        values.put("etaStatus", etaStatus);
        values.put("serviceTypeToolNames", jobData.getServiceTypeToolNames());
        values.put("inspectionFlag", jobData.getInspectionFlag());
        values.put("requestedBy", jobData.getRequestedBy());
        values.put("cost", jobData.getCost());
        values.put("rating", jobData.getRating());
        values.put("name", jobData.getCustomerName());
        values.put("address", jobData.getAddress());
        values.put("phoneNumber", jobData.getPhoneNumber());
        values.put("latLng", jobData.getLatLng());
        values.put("collectedBy", jobData.getCollectedBy());
        values.put("services", jobData.getServices());
        values.put("clientId", jobData.getClientId());
        values.put("customerId", jobData.getCustomerId());
        // efrId is taken from userDetails, not from jobData.
        values.put("efrId", userDetails.getUserId());

        ContentValues contentValues = new ContentValues();
        contentValues.put("clientId", jobData.getClientId());
        contentValues.put("date", jobData.getDate());
        contentValues.put("efrId", userDetails.getUserId());
        contentValues.put("jobId", jobData.getJobId());

        // Only checks that the row exists; the cursor's columns are never read.
        Cursor cursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);
        // If the job has no JobDetails row, nothing else changes apart from hiding the progress
        // bar.
        if (cursor != null && cursor.getCount() != 0) {
            // Overwrites every column in values on all rows that match jobId.
            contentResolver.update(JobDetailsContract.contentUri, values, "jobId = ? ", new String[]{jobId});
            cursor.close();

            // For "eta" or "start", an existing upcoming row is updated and a revisit row is moved
            // to upcoming. Job details then open only through this branch.
            if (action.equals("eta") || action.equals("start")) {
                Cursor upcomingCursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                // Updated only when a row is present; a job missing from upcoming is added only
                // through the revisit move below.
                if (upcomingCursor != null && upcomingCursor.getCount() != 0) {
                    contentResolver.update(UpComingJobsContract.contentUri, values, "jobId = ? ", new String[]{jobId});
                }
                if (upcomingCursor != null) {
                    upcomingCursor.close();
                }

                Cursor revisitCursor = contentResolver.query(RevisitContract.contentUri, RevisitContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (revisitCursor != null && revisitCursor.getCount() != 0) {
                    // a started revisit job moves over to the upcoming jobs
                    contentResolver.delete(RevisitContract.contentUri, "jobId = ? ", new String[]{jobId});
                    // Inserted with the same values just written to JobDetails, after the revisit
                    // row is deleted.
                    contentResolver.insert(UpComingJobsContract.contentUri, values);
                }
                if (revisitCursor != null) {
                    revisitCursor.close();
                }
                openJobDetails();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the time and, when an address is known, its first "_" part in red centred text near
     * the bottom.
     */
    public Bitmap addTimestampWatermark(Bitmap bitmap, float textSize) {

        String checkTime = NetworkUtils.getCurrentTimestamp();
        String watermark = checkTime;
        // The address is looked up once for this test and again for the split.
        if (!getCheckInAddress().equalsIgnoreCase("Unbale to load address")) {
            watermark = checkTime + "\n" + getCheckInAddress().split("_")[0];
        }

        // Same size and config as the input. The original is drawn first, so the text lies on top.
        Bitmap bitmapWithWatermark = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bitmapWithWatermark);

        canvas.drawBitmap(bitmap, 0, 0, null);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);


        // Text wraps 20 px narrower than the image.
        StaticLayout staticLayout = new StaticLayout(watermark, textPaint, canvas.getWidth() - 20,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Height after wrapping, so an address that wraps to more lines moves the block higher.
        int textHeight = staticLayout.getHeight();


        // The text block ends 100 px above the bottom edge. E.g. a 1000 px image with 60 px of
        // text starts drawing at y = 840.
        float y = bitmap.getHeight() - textHeight - 100;


        // The layout draws from x = 0 with the width minus 20, so centred text sits 10 px left of
        // the image centre; a 1000 px wide image centres it at x = 490. restore undoes the
        // translate for any later drawing.
        canvas.save();
        canvas.translate(0, y);
        staticLayout.draw(canvas);
        canvas.restore();

        // The input bitmap is recycled here, so callers must use only the returned one.
        bitmap.recycle();

        return bitmapWithWatermark;
    }

}
