/*
 * Collects a new appointment date and time for a job, requires at least one check-out photo, and
 * submits a reschedule. onCreateView reads the fragment arguments, starts a loader that fills
 * jobDetails, reads clientId from the job details table, and wires the date, time, submit and back
 * buttons. submitReschedule builds the request JSON and takes one of two paths. When online with
 * nothing queued for the job, it sends the request and, on success, zips and uploads the photos.
 * Otherwise it zips the photos and queues a row in offline storage through insertCheckIn. After
 * either path, updateJobRecords removes the job from the local job, upcoming and revisit tables
 * and opens the main screen.
 */
package velterel.channelplay.easyfix.photos;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import in.easyfix.partners.R;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.MainScreenActivity;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.RevisitContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.loader.JobLoader;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.FileUploader;
import velterel.channelplay.easyfix.util.ZipCreator;
import velterel.channelplay.easyfix.receivers.JobSyncManager;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class RescheduleFragment extends Fragment {

    /**
     * Read from the "amount" argument and sent unchanged as "materialCharge" in the reschedule
     * payload.
     */
    private int amount;
    private ContentResolver contentResolver;
    /**
     * photoDirectory is also the prefix of the zip file name. clientId comes from the job details
     * row and stays null when no row matches.
     */
    private String photoDirectory, jobId, clientId;
    private JSONObject jobJson;
    /**
     * Set asynchronously by the loader callback, or synchronously in updateJobRecords if it is
     * still null when a submit finishes.
     */
    public Job jobDetails;
    private Button appointmentDateButton, appointmentTimeButton, submitButton;
    /**
     * Stays empty until a submit has both a date and a time; updateJobRecords uses the job's own
     * requestedBy value while it is empty.
     */
    String requestedTimestamp = "";
    private UserDetails userDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_reschedule, container, false);
        contentResolver = getActivity().getContentResolver();
        jobId = getArguments().getString("jobId");

        // The loader is registered on the activity's loader manager under id 18. Its result is
        // only stored, so a quick submit can run before jobDetails is set.
        getActivity().getSupportLoaderManager().initLoader(18, null, new LoaderCallbacks<Job>() {
            @Override
            public Loader<Job> onCreateLoader(int id, Bundle args) {
                return new JobLoader(getContext(), contentResolver, jobId);
            }

            @Override
            public void onLoadFinished(Loader<Job> loader, Job data) {
                jobDetails = data;
            }

            @Override
            public void onLoaderReset(Loader<Job> loader) {

            }
        });
        // The arguments must supply "jobId", "amount", "userDetails" and "jsonObject"; userDetails
        // is dereferenced straight away to build the photo path.
        amount = getArguments().getInt("amount");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        // The check-out photos: the folder CheckOutPicturesFragment fills for this job and user.
        photoDirectory = getContext().getExternalFilesDir("easyFix/" + jobId + "_" + userDetails.getUserId()).getAbsolutePath();
        // If parsing fails, jobJson stays null, and the has() calls in submitReschedule then throw
        // into that method's outer catch, so no reschedule is sent.
        try {
            jobJson = new JSONObject(getArguments().getString("jsonObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the first matching row's clientId is kept; it feeds the offline row and the request
        // header.
        Cursor cursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                clientId = cursor.getString(cursor.getColumnIndex("clientId"));

            }
            cursor.close();
        }


        appointmentDateButton = v.findViewById(R.id.buttonAppointmentDate);
        appointmentDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, hence the +1, and nothing is zero-padded, so
                        // month index 2 and day 5 give text ending in "-3-5".
                        String dateSelected = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        appointmentDateButton.setText(dateSelected);
                    }
                }, 1, 2, 5);
                // The minimum is set one minute in the past so that today stays selectable while
                // earlier days are blocked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000 * 60);
                datePickerDialog.show();


            }
        });

        appointmentTimeButton = v.findViewById(R.id.buttonAppointmentTime);
        appointmentTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                // Pads both parts to two digits: hour 9, minute 5 gives "09:05",
                                // and hour 14, minute 30 gives "14:30". The value is in 24-hour
                                // form even though the dialog opens in 12-hour mode.
                                String time = (hour < 10 ? "0" + hour : "" + hour) + (minute < 10 ? ":0" + minute : ":" + minute);
                                appointmentTimeButton.setText(time);
                            }
                        },
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE), false);
                timePickerDialog.show();

            }
        });


        submitButton = v.findViewById(R.id.buttonSubmitReschedule);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photoDirectory != null) {
                    File photoFolder = new File(photoDirectory);
                    // The submit needs at least one entry in the photo folder. listFiles() returns
                    // null when the path is not a readable directory, and that case is treated as
                    // no photo.
                    if (photoFolder.listFiles() == null || photoFolder.listFiles().length == 0 || photoFolder.listFiles()[0].getAbsolutePath() == null || photoFolder.listFiles()[0].getAbsolutePath().equalsIgnoreCase("")) {
                        Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                    } else {
                        // Blocks repeat taps for 3000 ms. The button comes back on a timer
                        // whatever the outcome of the submit, including validation toasts and
                        // network errors.
                        submitButton.setEnabled(false);
                        submitReschedule();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.setEnabled(true);
                            }
                        }, 3000);
                    }
                } else {
                    Toast.makeText(getContext(), "Photo is mandatory", Toast.LENGTH_LONG).show();
                }
            }
        });
        v.findViewById(R.id.buttonBackReschedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return v;
    }

    private void submitReschedule() {
        // An unchosen date or time is detected by the button still showing its placeholder text,
        // so these strings must match the layout's initial labels exactly.
        if (appointmentDateButton.getText().toString().equals("Select Appointment Date")) {
            Toast.makeText(getContext(), "Please Select the Date", Toast.LENGTH_LONG).show();
        } else if (appointmentTimeButton.getText().toString().equals("Select Appointment Time")) {
            Toast.makeText(getContext(), "Please Select the Time", Toast.LENGTH_LONG).show();
        } else {
            // Joins the two button texts and appends seconds, so "Y-3-5" and "09:05" become "Y-3-5
            // 09:05:00".
            requestedTimestamp = appointmentDateButton.getText().toString().trim() + " " + appointmentTimeButton.getText().toString().trim() + ":00";
            // The zip base is the photo folder path plus "_" and the current time. Callers add
            // ".zip" to it for the upload or the queued row.
            final String fileBase = photoDirectory + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            final JSONObject checkOutJson = new JSONObject();
            try {
                checkOutJson.put("jobId", jobId).put("requestedTimestamp", requestedTimestamp).put("materialCharge", amount);
                if (jobJson.has("statusReason")) {
                    checkOutJson.put("statusReason", jobJson.getString("statusReason"));
                }
                if (jobJson.has("reschRemarks")) {
                    checkOutJson.put("reschRemarks", jobJson.getString("reschRemarks"));
                }
                if (jobJson.has("reschReason")) {
                    checkOutJson.put("reschReason", jobJson.getString("reschReason"));
                }


                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns,
                            "jobId = ? ", new String[]{jobId}, null);
                    // When the job already has queued offline rows, this reschedule is queued
                    // after them and a sync is started, so it is not sent ahead of the earlier
                    // entries.
                    if (cursor != null && cursor.getCount() > 0) {
                        new ZipCreator(photoDirectory, fileBase);
                        insertCheckIn("Reschedule", checkOutJson.toString(), fileBase + ".zip");
                        updateJobRecords("1", "01", "Re-Scheduled","revisit");
                        new JobSyncManager().start(getContext());
                        cursor.close();
                        return;
                    }
                    if (cursor != null) cursor.close();

                    ApiRequester checkOutRequest = new ApiRequester();

                    checkOutRequest.setListener(new ApiRequester.ApiCallback() {

                        @Override
                        public void onResponse(String response, String tag) {
                            try {
                                new ZipCreator(photoDirectory, fileBase);
                                new FileUploader(fileBase + ".zip", jobId, getContext()).uploadFile();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateJobRecords("1", "01", "Re-Scheduled","revisit");
                        }


                        @Override
                        public void onError(VolleyError volleyError, String tag) {
                            // An error with a message is read as JSON, and its "message" field is
                            // shown. Nothing is queued and the local records stay unchanged, so
                            // the user can submit again.
                            if (volleyError != null) {
                                if (volleyError.getMessage() != null) {
                                    try {
                                        JSONObject errorJson = new JSONObject(volleyError.getMessage());
                                        Toast.makeText(getContext(), errorJson.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // With no error object, the request is zipped and queued like the
                                // offline path.
                                try {
                                    new ZipCreator(photoDirectory, fileBase);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                insertCheckIn("Reschedule", checkOutJson.toString(), fileBase + ".zip");
                                updateJobRecords("1", "01", "Re-Scheduled","revisit");
                            }
                        }

                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                            // clientId may be null here when the job details query found no row.
                            headers.put("clientId", clientId);
                            return headers;
                        }
                    });
                    // The reschedule payload is passed as the JSON body of a GET request.
                    checkOutRequest.requestJsonObject(getContext(), Request.Method.GET, "https://core.fieldservice.example/v1/jobs/revisitJob", checkOutJson);
                } else {
                    // The offline path zips, queues and updates the records, but it does not start
                    // JobSyncManager; the queued row waits for a later sync.
                    new ZipCreator(photoDirectory, fileBase);
                    insertCheckIn("Reschedule", checkOutJson.toString(), fileBase + ".zip");
                    updateJobRecords("1", "01", "Re-Scheduled","revisit");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openMainScreen() {
        Intent intent = new Intent(getActivity(), MainScreenActivity.class);
        intent.putExtra("userDetails", userDetails);
        startActivity(intent);
    }

    /**
     * Writes one offline-storage row holding the job, client, user, payload JSON and zip path,
     * stamped with the current local time.
     */
    public void insertCheckIn(final String checkStatus, String checkOutObject, String imagePath) {
        ContentValues values = new ContentValues();
        // Locale.US keeps the digits and format of the stored timestamp independent of the device
        // language.
        String checkInTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        values.put("jobId", jobId);
        values.put("checkStatus", checkStatus);
        values.put("clientId", clientId);
        values.put("efrId", userDetails.getUserId());
        values.put("checkOutObject", checkOutObject);
        values.put("checkInTime", checkInTime);
        values.put("imagePath", imagePath);
        contentResolver.insert(OfflineStorageContract.contentUri, values);
    }

    /**
     * checkRevisiting set to "revisit", which every call here passes, also clears the upcoming and
     * revisit entries and returns to the main screen.
     */
    public void updateJobRecords(String currentStatus, String etaStatus, String jobStatus, String checkRevisiting) {
        ContentValues values = new ContentValues();
        // jobDetails comes from the loader callback; until that has run, the job row is read here.
        if (jobDetails == null) {
            JobLoader jobLoader = new JobLoader(getContext(), contentResolver, jobId);
            jobDetails = jobLoader.loadInBackground();
            jobLoader.reset();
        }
        values.put("jobId", jobDetails.getJobId());
        values.put("date", jobDetails.getDate());
        values.put("createdOn", jobDetails.getCreatedOn());
        values.put("service", jobDetails.getService());
        values.put("description", jobDetails.getDescription());
        values.put("jobStatus", jobStatus);
        values.put("currentStatus", currentStatus);
        values.put("etaStatus", etaStatus);
        values.put("serviceTypeToolNames", jobDetails.getServiceTypeToolNames());
        // Uses the newly requested appointment when a submit set one; otherwise it keeps the job's
        // stored requestedBy value.
        values.put("requestedBy", requestedTimestamp.isEmpty() ? jobDetails.getRequestedBy() : requestedTimestamp);
        values.put("inspectionFlag", jobDetails.getInspectionFlag());
        values.put("cost", jobDetails.getCost());
        values.put("rating", jobDetails.getRating());
        values.put("name", jobDetails.getCustomerName());
        values.put("address", jobDetails.getAddress());
        values.put("phoneNumber", jobDetails.getPhoneNumber());
        values.put("latLng", jobDetails.getLatLng());
        values.put("collectedBy", jobDetails.getCollectedBy());
        values.put("services", jobDetails.getServices());
        values.put("clientId", jobDetails.getClientId());
        values.put("efrId", userDetails.getUserId());
        ContentValues openJobValues = new ContentValues();
        openJobValues.put("clientId", jobDetails.getClientId());
        openJobValues.put("date", jobDetails.getDate());
        openJobValues.put("efrId", userDetails.getUserId());
        openJobValues.put("jobId", jobDetails.getJobId());
        Cursor jobCursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns,
                "jobId = ? ", new String[]{jobId}, null);
        // Everything below runs only when the job details row exists. If the job has no row,
        // nothing is deleted and the main screen is not opened.
        if (jobCursor != null && jobCursor.getCount() != 0) {
            contentResolver.delete(JobDetailsContract.contentUri, "jobId = ? ",
                    new String[]{jobId});
            jobCursor.close();


            if(checkRevisiting.equals("revisit")){
                // Each table is queried first and deleted from only when it has a matching row.
                // Its cursor is closed in both cases.
                Cursor upcomingCursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (upcomingCursor != null && upcomingCursor.getCount() != 0) {
                    contentResolver.delete(UpComingJobsContract.contentUri, "jobId = ? ",
                            new String[]{jobId});
                }
                if (upcomingCursor != null) upcomingCursor.close();


                Cursor revisitCursor = contentResolver.query(RevisitContract.contentUri, RevisitContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (revisitCursor != null && revisitCursor.getCount() != 0) {
                    contentResolver.delete(RevisitContract.contentUri, "jobId = ? ",
                            new String[]{jobId});
                }
                if (revisitCursor != null) revisitCursor.close();
                // Starts MainScreenActivity with the same userDetails passed as an extra. This
                // fragment does not finish the activity.
                openMainScreen();
            }

        } else if (jobCursor != null) {
            jobCursor.close();
        }
    }
}
