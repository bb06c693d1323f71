/*
 * Shows one job to the signed-in user and drives its actions: accept, reject, ETA, check-in,
 * check-out, inspection, customer contact and navigation. The screen always renders a locally
 * stored row: the loader reads it, refreshJobFromServer fetches the job, saveJobDetails writes it
 * to the job and list tables, and restartJobLoader reloads so onLoadFinished calls bindJobViews.
 * Actions send a JSON request when online and nothing is queued for the job, else queue it with
 * saveCheckStatus; updateJobStatus then rewrites local rows from jobModel, so a load must have
 * finished first. Photo and inspection steps run as fragments in the frameLayout container.
 */
package velterel.channelplay.easyfix;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.loader.app.LoaderManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import in.easyfix.partners.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineInspectionContract;
import velterel.channelplay.easyfix.contracts.RevisitReasonContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.contracts.RevisitContract;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.loader.JobLoader;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.ApiRequester.ApiCallback;
import velterel.channelplay.easyfix.photos.CheckOutFragment;
import velterel.channelplay.easyfix.photos.InspectionFragment;
import velterel.channelplay.easyfix.photos.CheckInPicturesFragment;
import velterel.channelplay.easyfix.receivers.JobSyncManager;
import velterel.channelplay.easyfix.util2.ConfirmationMessages;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Serves both as the loader callback for the job row and as the map callback; bindJobViews asks
 * the map fragment for its map only when the row carries coordinates, and onMapReady then places
 * the marker.
 */
public class JobDetails extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Job>, com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Latest job from the loader, null until the first load finishes. updateJobStatus and
     * contactCustomer dereference it directly, so they rely on a load having completed before the
     * user can trigger them.
     */
    public Job jobModel;

    /**
     * Label of the radio button last checked in the ETA dialog. showEtaDialog resets it to empty
     * each time it opens, so the send button refuses until a choice is made, and the label text
     * itself is what sendEta sends as timeDuration.
     */
    String etaDuration;
    LinearLayout etaRejectLayout;
    private Button contactButton;
    LinearLayout contactLayout;
    LinearLayout instructionLayout;
    Button inspectionButton;
    /**
     * Assigned this in onCreate before initLoader runs, so onCreateLoader and the network
     * callbacks find it set.
     */
    private Context context;
    FrameLayout fragmentContainer;
    private TextView jobIdView;
    private TextView serviceView;
    private TextView serviceDescriptionView;
    private TextView jobStatusView;
    private TextView jobToolsView;
    private TextView customerRatingView;
    private TextView customerRatingTextView;
    private TextView messageView;
    private TextView userNameView;
    private TextView addressView;
    private LinearLayout checkInLayout;
    private LinearLayout acceptRejectLayout;
    private Button checkInButton;
    /**
     * Job and client ids come from the launching intent; jobId keys every table query and request
     * here, and clientId is added as a header to the accept, reject, ETA and refresh requests.
     */
    private String jobId;
    private String clientId;
    private ContentResolver contentResolver;
    private String phoneNumber;
    /**
     * Its user id goes into every request body and into the efrId column of each row written here,
     * and the object is passed on to the fragments and the main screen.
     */
    private UserDetails userDetails;
    /**
     * Overlay shown while an accept, reject, ETA or refresh request is in flight; the callbacks of
     * those requests hide it again.
     */
    private RelativeLayout progressLayout;
    private SupportMapFragment mapFragment;
    private Button navigateButton;

    /**
     * Handles the answer to requestLocationPermission, matched by request code 99. A grant only
     * shows a toast: the check-in fragment is not opened here, so the user taps Check In again and
     * showCheckInDialog then finds the permission granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String message;
        int length = Toast.LENGTH_LONG;
        if (requestCode == 99) {
            // An interrupted request delivers empty result arrays, which the length check treats
            // the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                androidx.core.content.ContextCompat.checkSelfPermission(
                        JobDetails.this,
                        "android.permission.ACCESS_FINE_LOCATION");
                length = Toast.LENGTH_SHORT;
                message = "Location is approved, now you can proceed with your work.";
            } else {
                length = Toast.LENGTH_LONG;
                message = "permission denied";
            }
            Toast.makeText(JobDetails.this, message, length).show();
        }
    }

    /**
     * Called by the loader manager for id 10, both on first init and after restartJobLoader; the
     * returned JobLoader reads the row for the current jobId through the content resolver.
     */
    @Override
    public androidx.loader.content.Loader<Job> onCreateLoader(int id, Bundle args) {
        contentResolver = getContentResolver();

        return new JobLoader(context, contentResolver, jobId);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Job> loader, Job job) {

        // A null job, when no row is stored yet, is kept as it is; bindJobViews then does nothing,
        // and the screen fills in once saveJobDetails stores the fetched job and restarts the
        // loader.
        jobModel = job;
        bindJobViews();
    }

    /**
     * Nothing holds the loader's data beyond jobModel, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Job> loader) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.job_details);

        etaRejectLayout = findViewById(R.id.layoutEtaReject);
        fragmentContainer = findViewById(R.id.frameLayout);

        // Reset the VM policy so no StrictMode VM checks apply
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        context = this;
        // The launching intent must supply userDetails, jobId and clientId; later code uses them
        // without checking for null.
        userDetails = (UserDetails) getIntent().getSerializableExtra("userDetails");
        jobId = getIntent().getStringExtra("jobId");
        clientId = getIntent().getStringExtra("clientId");
        contentResolver = getContentResolver();

        jobIdView = findViewById(R.id.jobId);
        serviceView = findViewById(R.id.service);
        serviceDescriptionView = findViewById(R.id.serviceDescription);
        jobStatusView = findViewById(R.id.jobStatus);
        jobToolsView = findViewById(R.id.jobTools);
        customerRatingView = findViewById(R.id.customerRating);
        customerRatingTextView = findViewById(R.id.customerRatingText);
        messageView = findViewById(R.id.message);
        userNameView = findViewById(R.id.userName);
        addressView = findViewById(R.id.address);
        contactButton = findViewById(R.id.contact);
        checkInButton = findViewById(R.id.checkIn);
        checkInLayout = findViewById(R.id.checkInLayout);
        acceptRejectLayout = findViewById(R.id.acceptRejectLayout);
        progressLayout = findViewById(R.id.progressBar);
        // Lets a long address be scrolled within the address view.
        addressView.setMovementMethod(new ScrollingMovementMethod());
        contactLayout = findViewById(R.id.layoutContact);
        instructionLayout = findViewById(R.id.layoutInstruction);
        inspectionButton = findViewById(R.id.buttonInspection);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Clicks on the Up arrow arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.job_details));

        // Loader id 10 must match the one in restartJobLoader. When a row for the job is already
        // stored it is bound from storage while the refresh below fetches newer data.
        getSupportLoaderManager().initLoader(10, null, this);

        // Contact offers two paths: the positive button asks the server to connect the user and
        // the customer through contactCustomer, the negative opens the dialer with a fixed number.
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final androidx.appcompat.app.AlertDialog contactDialog = new androidx.appcompat.app.AlertDialog.Builder(
                        JobDetails.this).create();
                contactDialog.setTitle("Contact");

                contactDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        "Contact Customer",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contactCustomer();
                                dialog.dismiss();
                            }
                        });

                contactDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Contact Acme",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent callIntent = new Intent(
                                        Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:+91 123 456 7890"));
                                startActivity(callIntent);

                                dialog.dismiss();
                            }
                        });

                contactDialog.show();

                // Dialog buttons exist only after show(), so their layout is changed afterwards.
                // Weight 1 on the one shared params object gives both buttons an equal share of
                // the button row.
                final Button positiveButton = contactDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE);
                final Button negativeButton = contactDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.weight = 1;
                layoutParams.gravity = Gravity.START;
                positiveButton.setLayoutParams(layoutParams);
                negativeButton.setLayoutParams(layoutParams);


            }
        });

        // Runs on every creation; it only reaches the network when online and when the stored job
        // is not already cancelled or completed.
        refreshJobFromServer();

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label picks the flow: bindJobViews sets it to check_in or check_out_job, so
                // the text compare chooses between the check-in confirmation and the check-out
                // fragment, and any other label does nothing. Each path also records a static
                // notification type on UserDetails.
                if (checkInButton.getText().toString().equalsIgnoreCase(getString(R.string.check_in))) {
                    showCheckInDialog();
                    UserDetails.setNotificationType("checkin");
                } else if (checkInButton.getText().toString().equalsIgnoreCase(getString(R.string.check_out_job))) {
                    showCheckOutFragment();
                    UserDetails.setNotificationType("checkout");
                }
            }
        });

        View accept = findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptJob();
            }
        });

        View reject = findViewById(R.id.reject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectJob();
            }
        });

        // Confirms before opening the inspection fragment. The listeners given to setButton are
        // empty; the real handlers go onto the button views after show(), which replaces the
        // dialog's automatic dismissal, so each handler dismisses the dialog itself.
        inspectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(
                        JobDetails.this).create();
                dialog.setTitle(ConfirmationMessages.inspectionConfirmation);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {

                    }
                });

                dialog.show();
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The container may have been hidden by back navigation, so it is made
                        // visible before the fragment is placed in it.
                        if (fragmentContainer.getVisibility() == View.GONE) {
                            fragmentContainer.setVisibility(View.VISIBLE);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(
                                R.id.frameLayout,
                                InspectionFragment.newInstance(
                                        userDetails,
                                        jobId,
                                        clientId));
                        // The back-stack entry lets Back remove the fragment again; onBackPressed
                        // hides the container at the same time.
                        transaction.addToBackStack(null);
                        transaction.commit();
                        dialog.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        });

        // mapFragment is null when the layout has no map fragment; bindJobViews checks for that
        // before requesting the map.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        navigateButton = findViewById(R.id.imageButtonNavigate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up mirrors Back: the container is hidden first, so onBackPressed skips its own hiding
        // and its super call pops a shown fragment or closes the screen.
        if (item.getItemId() == android.R.id.home) {
            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                fragmentContainer.setVisibility(View.GONE);
            }
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders jobModel: text fields first, then the action layouts chosen from jobStatus and, for
     * open jobs, the numeric currentStatus together with etaStatus, stored inspection rows and
     * inspectionFlag. Example: status Scheduled, currentStatus "1", etaStatus "11" shows check-in
     * with the check_in label and contact, and hides accept/reject, ETA and instructions. Runs
     * again after each loader restart, so each open-job branch sets all five action layouts, since
     * the views may hold state from an earlier bind.
     */
    private void bindJobViews() {
        if (jobModel != null) {
            // The map is set up only when latLng contains a comma. onMapReady() then parses both parts as
            // doubles.
            if (jobModel.getLatLng() != null && jobModel.getLatLng().contains(",") && jobModel.getLatLng().split(",") != null && jobModel.getLatLng().split(",")[0] != null) {
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
            }
            // The id label uses the intent's jobId, not a value from the model.
            jobIdView.setText(getString(R.string.id) + " - " + jobId);
            serviceView.setText(jobModel.getService());
            serviceDescriptionView.setText(jobModel.getDescription());
            jobStatusView.setText(jobModel.getJobStatus());
            jobToolsView.setText(jobModel.getServiceTypeToolNames());
            userNameView.setText("Customer Name: " + jobModel.getCustomerName());
            addressView.setText(jobModel.getAddress());
            customerRatingView.setText(jobModel.getRating());
            // phoneNumber must be non-null. An empty number hides the contact layout, but the
            // open-job branches below run afterwards and can show it again.
            phoneNumber = jobModel.getPhoneNumber();
            if (phoneNumber.length() == 0) {
                contactLayout.setVisibility(View.GONE);
            }
            // The listener is rebuilt on every bind and reads jobModel only when tapped, so it
            // uses the latest stored coordinates.
            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (jobModel.getLatLng().contains(",") && jobModel.getLatLng().split(",") != null && jobModel.getLatLng().split(",")[0] != null) {
                        // Both parts are formatted with %f, six decimals each, under an English
                        // locale so the decimal separator stays a dot; "12.97,77.59" becomes
                        // 12.970000 and 77.590000. A latLng with a comma but no second number
                        // throws when parsed.
                        String maps = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=loc:%f,%f", Double.parseDouble(jobModel.getLatLng().split(",")[0]), Double.parseDouble(jobModel.getLatLng().split(",")[1]));

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(maps));
                        // Google Maps is tried first by package; without it, any app handling the
                        // URL is tried, and only when both fail is the user asked to install a
                        // maps app.
                        intent.setPackage("com.google.android.apps.maps");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(maps));
                                startActivity(unrestrictedIntent);
                            } catch (ActivityNotFoundException innerEx) {
                                Toast.makeText(JobDetails.this, "Please install a maps application", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, "No location details available", Toast.LENGTH_SHORT).show();

                    }
                }

            });
            // The closed states show the date stored for them, the cancelled or completion date
            // chosen in saveJobDetails, and hide the actions; only completed jobs show the rating.
            // Every other status is treated as open and falls into the default branch.
            switch (jobModel.getJobStatus()) {
                case "Cancelled":
                    messageView.setText(getString(R.string.cancelled_date) + " " + NetworkUtils.formatDisplayDate(jobModel.getDate()));
                    checkInLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                    customerRatingView.setVisibility(View.GONE);
                    customerRatingTextView.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    break;
                case "Completed":
                case "Completed - Feedback":
                    messageView.setText(getString(R.string.completed_date) + " " + NetworkUtils.formatDisplayDate(jobModel.getDate()));
                    checkInLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                    customerRatingView.setVisibility(View.VISIBLE);
                    customerRatingTextView.setVisibility(View.VISIBLE);
                    contactLayout.setVisibility(View.GONE);
                    break;
                default:
                    // Open jobs show the requested date rather than the scheduled one held in the
                    // date column.
                    messageView.setText(
                            getString(R.string.requested_date) +
                                    " " + NetworkUtils.formatDisplayDate(jobModel.getRequestedBy()));
                    customerRatingView.setVisibility(View.GONE);
                    customerRatingTextView.setVisibility(View.GONE);

                    // currentStatus must be an integer string; parseInt throws on empty or other
                    // text. Values 0, 1, 20 and 2 each select a layout set, and any other number
                    // hides every action.
                    if (Integer.parseInt(jobModel.getCurrentStatus()) == 0) {
                        // With 0 only accept and reject are offered; the check-in layout becomes
                        // INVISIBLE rather than GONE, so it keeps its space.
                        if (acceptRejectLayout.getVisibility() == View.GONE) {
                            acceptRejectLayout.setVisibility(View.VISIBLE);
                        }
                        if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                            etaRejectLayout.setVisibility(View.GONE);
                        }

                        if (contactLayout.getVisibility() == View.VISIBLE) {
                            contactLayout.setVisibility(View.GONE);
                        }
                        if (checkInLayout.getVisibility() == View.VISIBLE || checkInLayout.getVisibility() == View.GONE) {
                            checkInLayout.setVisibility(View.INVISIBLE);
                        }
                        if (instructionLayout.getVisibility() == View.VISIBLE) {
                            instructionLayout.setVisibility(View.GONE);
                        }
                    } else if (Integer.parseInt(jobModel.getCurrentStatus()) == 1) {
                        // With 1, an empty or "01" etaStatus shows the ETA layout and hides
                        // check-in and contact; any other value, such as the "11" that sendEta's
                        // local update writes, shows check-in with the check_in label and contact.
                        String etaStatus = jobModel.getEtaStatus();
                        if (etaStatus.equals("") || etaStatus.equals("01")) {
                            if (etaRejectLayout.getVisibility() == View.GONE) {
                                etaRejectLayout.setVisibility(View.VISIBLE);
                            }
                            if (checkInLayout.getVisibility() == View.VISIBLE || checkInLayout.getVisibility() == View.GONE) {
                                checkInLayout.setVisibility(View.INVISIBLE);
                            }

                            if (contactLayout.getVisibility() == View.VISIBLE) {
                                contactLayout.setVisibility(View.GONE);
                            }

                        } else {
                            checkInButton.setText(R.string.check_in);
                            if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                                etaRejectLayout.setVisibility(View.GONE);
                            }
                            if (checkInLayout.getVisibility() == View.GONE || checkInLayout.getVisibility() == View.INVISIBLE) {
                                checkInLayout.setVisibility(View.VISIBLE);
                            }
                            if (contactLayout.getVisibility() == View.GONE) {
                                contactLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                            acceptRejectLayout.setVisibility(View.GONE);
                        }
                        if (instructionLayout.getVisibility() == View.VISIBLE) {
                            instructionLayout.setVisibility(View.GONE);
                        }
                    } else if (Integer.parseInt(jobModel.getCurrentStatus()) == 20) {
                        // With 20 the same button is labelled check_out_job, so a tap opens
                        // CheckOutFragment.
                        if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                            acceptRejectLayout.setVisibility(View.GONE);
                        }
                        if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                            etaRejectLayout.setVisibility(View.GONE);
                        }
                        if (contactLayout.getVisibility() == View.VISIBLE) {
                            contactLayout.setVisibility(View.GONE);
                        }
                        if (checkInLayout.getVisibility() == View.INVISIBLE || checkInLayout.getVisibility() == View.GONE) {
                            checkInLayout.setVisibility(View.VISIBLE);
                        }
                        checkInButton.setText(R.string.check_out_job);
                        if (instructionLayout.getVisibility() == View.VISIBLE) {
                            instructionLayout.setVisibility(View.GONE);
                        }
                    } else if (Integer.parseInt(jobModel.getCurrentStatus()) == 2) {
                        // With 2 the code looks for a stored inspection row, which
                        // fetchQuestionnaire writes. A row, or no row with inspectionFlag other
                        // than "NO" (compared case-insensitively), shows the instruction layout
                        // with check-in hidden; only no row with flag "NO" offers check-out. Each
                        // path closes the cursor itself.
                        Cursor cursor = getContentResolver().query(OfflineInspectionContract.contentUri,
                                OfflineInspectionContract.projectionColumns,
                                "jobId = ? ",
                                new String[]{jobId}
                                , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                                acceptRejectLayout.setVisibility(View.GONE);
                            }
                            if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                                etaRejectLayout.setVisibility(View.GONE);
                            }
                            if (contactLayout.getVisibility() == View.VISIBLE) {
                                contactLayout.setVisibility(View.GONE);
                            }
                            if (checkInLayout.getVisibility() == View.VISIBLE || checkInLayout.getVisibility() == View.GONE) {
                                checkInLayout.setVisibility(View.INVISIBLE);
                            }
                            if (instructionLayout.getVisibility() == View.GONE) {
                                instructionLayout.setVisibility(View.VISIBLE);
                            }
                            cursor.close();
                        } else if (jobModel.getInspectionFlag().equalsIgnoreCase("NO")) {
                            if (cursor != null) cursor.close();
                            if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                                acceptRejectLayout.setVisibility(View.GONE);
                            }

                            if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                                etaRejectLayout.setVisibility(View.GONE);
                            }

                            if (contactLayout.getVisibility() == View.VISIBLE) {
                                contactLayout.setVisibility(View.GONE);
                            }
                            if (checkInLayout.getVisibility() == View.INVISIBLE || checkInLayout.getVisibility() == View.GONE) {
                                checkInLayout.setVisibility(View.VISIBLE);
                            }
                            checkInButton.setText(R.string.check_out_job);
                            if (instructionLayout.getVisibility() == View.VISIBLE) {
                                instructionLayout.setVisibility(View.GONE);
                            }
                        } else {
                            if (cursor != null) cursor.close();
                            if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                                acceptRejectLayout.setVisibility(View.GONE);
                            }
                            if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                                etaRejectLayout.setVisibility(View.GONE);
                            }
                            if (contactLayout.getVisibility() == View.VISIBLE) {
                                contactLayout.setVisibility(View.GONE);
                            }
                            if (checkInLayout.getVisibility() == View.VISIBLE || checkInLayout.getVisibility() == View.GONE) {
                                checkInLayout.setVisibility(View.INVISIBLE);
                            }
                            if (instructionLayout.getVisibility() == View.GONE) {
                                instructionLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // Any other currentStatus hides every action layout.
                        if (acceptRejectLayout.getVisibility() == View.VISIBLE) {
                            acceptRejectLayout.setVisibility(View.GONE);
                        }

                        if (etaRejectLayout.getVisibility() == View.VISIBLE) {
                            etaRejectLayout.setVisibility(View.GONE);
                        }
                        if (contactLayout.getVisibility() == View.VISIBLE) {
                            contactLayout.setVisibility(View.GONE);
                        }
                        if (checkInLayout.getVisibility() == View.VISIBLE || checkInLayout.getVisibility() == View.GONE) {
                            checkInLayout.setVisibility(View.INVISIBLE);
                        }
                        if (instructionLayout.getVisibility() == View.VISIBLE) {
                            instructionLayout.setVisibility(View.GONE);
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Accepts the job through a PATCH with action "schedule"; the body is {"id": jobId, "action":
     * "schedule", "handymen": {"id": userId}}. A JSONException here is only logged, so the request
     * still goes out with whatever was built.
     */
    private void acceptJob() {
        JSONObject jsonRequestObject = new JSONObject();
        try {
            jsonRequestObject.put("id", jobId);
            jsonRequestObject.put("action", "schedule");
            jsonRequestObject.put("handymen", new JSONObject().put("id", userDetails.getUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When online but the job already has queued offline actions, this one is queued behind
        // them instead of being sent ahead, and JobSyncManager is started; the local state is
        // updated at once either way.
        if (NetworkUtils.isNetworkAvailable(this)) {
            Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri,
                    OfflineStorageContract.projectionColumns,
                    "jobId = ? ",
                    new String[]{jobId},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                saveCheckStatus("accept", jsonRequestObject.toString());
                updateJobStatus("1", "01", "Scheduled", "accept");
                new JobSyncManager().start(this);
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                // On the direct path the overlay stays visible until a callback arrives.
                progressLayout.setVisibility(View.VISIBLE);
                ApiRequester apiRequester = new ApiRequester();

                ApiCallback callback = new ApiCallback() {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                        headers.put("clientId", clientId);

                        return headers;
                    }

                    @Override
                    public void onError(VolleyError error, String url) {
                        progressLayout.setVisibility(View.GONE);
                        if (error != null) {
                            if (error.getMessage() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(error.getMessage());
                                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            refreshJobFromServer();
                        } else {
                            saveCheckStatus("accept", jsonRequestObject.toString());
                            updateJobStatus("1", "01", "Scheduled", "accept");
                        }
                    }

                    @Override
                    public void onResponse(String results, String url) {
                        progressLayout.setVisibility(View.GONE);
                        // Success writes currentStatus "1", etaStatus "01" and jobStatus
                        // Scheduled; the "accept" action then moves the job from unconfirmed to
                        // upcoming and opens the main screen.
                        updateJobStatus("1", "01", "Scheduled", "accept");
                    }
                };
                apiRequester.setListener(callback);
                apiRequester.requestJsonObject(context, Request.Method.PATCH, "https://core.example/v1/jobs", jsonRequestObject);
            }
        } else {
            // Offline, the acceptance is queued and applied locally at once, so the lists reflect
            // it immediately.
            saveCheckStatus("accept", jsonRequestObject.toString());
            updateJobStatus("1", "01", "Scheduled", "accept");

        }
    }

    /**
     * Confirms the start of work, then makes sure fine location is granted before opening the
     * check-in fragment. Handlers go on the button views after show(), so each one dismisses the
     * dialog explicitly.
     */
    private void showCheckInDialog() {
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();

        dialog.setTitle(ConfirmationMessages.jobStartConfirmation);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.reject), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dialog.show();
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permissions exist from Android M on; below it the permission is granted
                // at install, so the fragment opens directly. Without the permission,
                // requestLocationPermission asks and the fragment waits for a later tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        androidx.core.content.ContextCompat.checkSelfPermission(JobDetails.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {

                    requestLocationPermission();
                } else {
                    showCheckInFragment();
                }
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the job from the server and stores it through saveJobDetails, which restarts the
     * loader. Offline nothing happens and the screen keeps the stored row.
     */
    private void refreshJobFromServer() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Cursor cursor = contentResolver.query(
                    JobDetailsContract.contentUri,
                    JobDetailsContract.projectionColumns,
                    "jobId = ? ",
                    new String[]{jobId},
                    null);
            if (cursor != null) {
                String status = "";
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    status = cursor.getString(cursor.getColumnIndex("jobStatus"));
                }
                // The network is skipped only for a stored job whose status contains Cancelled or
                // Completed, which also covers "Completed - Feedback". A job with no stored row is
                // always fetched, its status staying empty.
                if (cursor.getCount() == 0 || (!status.contains("Cancelled") && !status.contains("Completed"))) {
                    progressLayout.setVisibility(View.VISIBLE);
                    ApiRequester apiRequester = new ApiRequester();
                    String url = "https://core.example/v1/jobs/" + jobId;
                    ApiCallback callback = new ApiCallback() {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                            headers.put("clientId", clientId);

                            return headers;
                        }

                        @Override
                        public void onError(VolleyError error, String url) {

                            progressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResponse(String results, String url) {
                            try {
                                // Storing the response also triggers the questionnaire and
                                // revisit-reason fetches and reloads the screen through the
                                // loader.
                                saveJobDetails(new JSONObject(results));
                                progressLayout.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    apiRequester.setListener(callback);
                    apiRequester.requestJsonObject(context, Request.Method.GET, url, null);
                }
                // The cursor is closed right after the request is queued; the callback does not
                // use it.
                cursor.close();
            }
        }
    }

    /**
     * Turns the job JSON into one row of flat values and upserts it by jobId into the job-details
     * table and, depending on currentStatus, etaStatus and noOfVisits, into the unconfirmed,
     * upcoming, revisit and open-jobs tables, then restarts the loader. Missing keys fall back to
     * empty text; any JSONException, such as a charged service without service_amount, aborts the
     * save before any table is written.
     */
    private void saveJobDetails(JSONObject jsonObject) {
        try {
            JSONObject serviceType = jsonObject.has("service_type") ? jsonObject.getJSONObject("service_type") : new JSONObject();
            String jobStatus = jsonObject.has("status") ? jsonObject.getString("status") : "";
            String jobClientId = "";
            if (jsonObject.has("client") && jsonObject.getJSONObject("client").has("clientId")) {
                jobClientId = jsonObject.getJSONObject("client").getString("clientId");
            }
            String createdOn = jsonObject.has("created_date")
                    ? NetworkUtils.formatDate(jsonObject.getString("created_date")) : "";
            String service = serviceType.has("service_type_name") ? serviceType.getString("service_type_name") : "";
            String toolNames = serviceType.has("serviceTypeToolNames") ? serviceType.getString("serviceTypeToolNames") : "";
            String estimatedCost = "0 Rs. (Variable)";
            JSONArray services = new JSONArray();
            String cost = " Rs.";
            String description = "";
            // Builds description and estimated cost from services. A job_charge_type of 0 or
            // absent adds "Service Variable Repair" once; other entries add their service_amount
            // and name. Example: charged entries 300 "Tap" and 200 "Sink" give "Tap, Sink" and
            // "500 Rs."; adding a type-0 entry gives "Tap, Sink,Service Variable Repair" and
            // leaves "0 Rs. (Variable)".
            if (serviceType.has("services")) {
                services = serviceType.getJSONArray("services");
                int totalAmount = 0;
                for (int i = 0; i < services.length(); i++) {
                    JSONObject serviceObject = services.getJSONObject(i);
                    int chargeType = serviceObject.has("job_charge_type") ? serviceObject.getInt("job_charge_type") : 0;
                    if (chargeType == 0) {
                        if (!description.contains("Service Variable Repair")) {
                            if (description.equals("")) {
                                description = "Service Variable Repair";
                            } else {
                                description = description + ",Service Variable Repair";
                            }
                        }
                    } else {
                        totalAmount += serviceObject.getInt("service_amount");
                        if (serviceObject.has("service_name")) {
                            String serviceName = serviceObject.getString("service_name");
                            if (description.equals("")) {
                                description = serviceName;
                            } else {
                                description = description + ", " + serviceName;
                            }
                        }
                    }
                }
                if (!description.contains("Service Variable Repair")) {
                    estimatedCost = totalAmount + " Rs.";
                }
            }
            String requestedBy = jsonObject.has("requested_date")
                    ? NetworkUtils.formatDate(jsonObject.getString("requested_date")) : "";

            String customerPhone = "";
            String customerName = "";
            String customerId = "";
            if (jsonObject.has("customer") && !jsonObject.isNull("customer")) {
                JSONObject customer = jsonObject.getJSONObject("customer");
                customerPhone = customer.has("mobile") ? customer.getString("mobile") : "";
                customerName = customer.has("name") ? customer.getString("name") : "";
                customerId = customer.has("id") ? customer.getString("id") : "";
            }

            String address = "";
            String latLng = "";
            if (jsonObject.has("address") && !jsonObject.isNull("address")) {
                JSONObject addressObject = jsonObject.getJSONObject("address");
                // The building is prefixed with ", " only when non-empty: building "B-4" and
                // address "Main Road" give "B-4, Main Road".
                if (addressObject.has("building") && !addressObject.getString("building").isEmpty()) {
                    address = addressObject.getString("building") + ", ";
                }
                if (addressObject.has("address")) {
                    address = address + addressObject.getString("address");
                }
                // gps is kept as raw "lat,lng" text. bindJobViews, the navigate button and onMapReady()
                // split it on the comma.
                latLng = addressObject.has("gps") ? addressObject.getString("gps") : "";
            }

            String date;
            String rating;
            // The date column depends on status: cancelled_date for Cancelled, completion_date for
            // the completed states, otherwise scheduled_date falling back to the requested date.
            // Cost and rating follow the same split.
            switch (jobStatus) {
                case "Cancelled":
                    date = jsonObject.has("cancelled_date")
                            ? NetworkUtils.formatDate(jsonObject.getString("cancelled_date")) : "";
                    cost = estimatedCost;
                    rating = "";
                    break;
                case "Completed":
                case "Completed - Feedback":
                    date = jsonObject.has("completion_date")
                            ? NetworkUtils.formatDate(jsonObject.getString("completion_date")) : "";
                    // With feedback present, the rating is easyfix_rating plus "/5", such as
                    // "4/5", or " /5" when feedback has no rating; without feedback it is empty.
                    if (jsonObject.has("feedback")) {
                        rating = jsonObject.getJSONObject("feedback").has("easyfix_rating")
                                ? jsonObject.getJSONObject("feedback").getString("easyfix_rating") + "/5" : " /5";
                    } else {
                        rating = "";
                    }
                    // Completed cost prefers charges.handymen_amount, such as "450 Rs."; with
                    // charges but no handymen_amount it keeps its initial " Rs.", and without
                    // charges the estimate is used.
                    if (jsonObject.has("charges")) {
                        if (jsonObject.getJSONObject("charges").has("handymen_amount")) {
                            cost = jsonObject.getJSONObject("charges").getString("handymen_amount") + " Rs.";
                        }
                    } else {
                        cost = estimatedCost;
                    }
                    break;
                default:
                    date = jsonObject.has("scheduled_date")
                            ? NetworkUtils.formatDate(jsonObject.getString("scheduled_date")) : requestedBy;
                    cost = estimatedCost;
                    rating = "";
                    break;
            }

            String etaStatus = jsonObject.has("etaStatus") ? jsonObject.getString("etaStatus") : "";
            String currentStatus = jsonObject.has("currentStatus") ? jsonObject.getString("currentStatus") : "";
            int noOfVisits = jsonObject.has("noOfVisits") ? jsonObject.getInt("noOfVisits") : 0;
            // inspectionFlag defaults to "NO"; any other value, compared case-insensitively,
            // fetches the questionnaire, while revisit reasons are fetched for every job. Both
            // requests store their answers in their own tables asynchronously.
            String inspectionFlag = jsonObject.has("inspectionFlag") ? jsonObject.getString("inspectionFlag") : "NO";
            if (!inspectionFlag.equalsIgnoreCase("NO")) {
                fetchQuestionnaire();
            }
            fetchRevisitReasons();
            String collectedBy = jsonObject.has("collectedBy") ? jsonObject.getString("collectedBy") : "";

            ContentValues values = new ContentValues();
            values.put("jobId", jobId);
            values.put("date", date);
            values.put("createdOn", createdOn);
            values.put("service", service);
            values.put("description", description);
            values.put("jobStatus", jobStatus);
            values.put("requestedBy", requestedBy);
            values.put("cost", cost);
            values.put("rating", rating);
            values.put("name", customerName);
            values.put("address", address);
            values.put("phoneNumber", customerPhone);
            values.put("customerId", customerId);
            values.put("latLng", latLng);
            values.put("collectedBy", collectedBy);
            values.put("services", services.toString());
            values.put("clientId", jobClientId);
            values.put("efrId", userDetails.getUserId());
            values.put("etaStatus", etaStatus);
            values.put("currentStatus", currentStatus);
            values.put("inspectionFlag", inspectionFlag);
            values.put("serviceTypeToolNames", toolNames);

            // Upsert by jobId: update the existing row or insert a new one. The same pattern
            // repeats for each list table below.
            Cursor cursor = contentResolver.query(
                    JobDetailsContract.contentUri,
                    JobDetailsContract.projectionColumns,
                    "jobId = ? ",
                    new String[]{jobId},
                    null);
            if (cursor != null && cursor.getCount() != 0) {
                contentResolver.update(
                        JobDetailsContract.contentUri,
                        values,
                        "jobId = ? ",
                        new String[]{jobId});
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                contentResolver.insert(JobDetailsContract.contentUri, values);
            }

            // A currentStatus of "0" also puts the full row into the unconfirmed table.
            if (currentStatus.equals("0")) {
                Cursor unconfirmedCursor = contentResolver.query(
                        UnconfirmedContract.contentUri,
                        UnconfirmedContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (unconfirmedCursor != null && unconfirmedCursor.getCount() != 0) {
                    contentResolver.update(
                            UnconfirmedContract.contentUri,
                            values,
                            "jobId = ? ",
                            new String[]{jobId});
                    unconfirmedCursor.close();
                } else {
                    if (unconfirmedCursor != null) unconfirmedCursor.close();
                    contentResolver.insert(UnconfirmedContract.contentUri, values);
                }
            }

            // currentStatus "1" with etaStatus "01" places the job into upcoming or revisit,
            // removes it from unconfirmed and adds a date-only row to open jobs if none exists;
            // other combinations leave these lists untouched.
            if (currentStatus.equals("1") && etaStatus.equals("01")) {
                // First visits go to the upcoming list, repeat visits to the revisit list
                if (noOfVisits == 0) {
                    Cursor upcomingCursor = contentResolver.query(
                            UpComingJobsContract.contentUri,
                            UpComingJobsContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    if (upcomingCursor == null || upcomingCursor.getCount() == 0) {
                        if (upcomingCursor != null) upcomingCursor.close();
                        contentResolver.insert(UpComingJobsContract.contentUri, values);
                    } else {
                        contentResolver.update(
                                UpComingJobsContract.contentUri,
                                values,
                                "jobId = ? ",
                                new String[]{jobId});
                        upcomingCursor.close();
                    }
                } else {
                    Cursor revisitCursor = contentResolver.query(
                            RevisitContract.contentUri,
                            RevisitContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    if (revisitCursor == null || revisitCursor.getCount() == 0) {
                        if (revisitCursor != null) revisitCursor.close();
                        contentResolver.insert(RevisitContract.contentUri, values);
                    } else {
                        contentResolver.update(
                                RevisitContract.contentUri,
                                values,
                                "jobId = ? ",
                                new String[]{jobId});
                        revisitCursor.close();
                    }
                }

                Cursor unconfirmedCursor = contentResolver.query(
                        UnconfirmedContract.contentUri,
                        UnconfirmedContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (unconfirmedCursor != null && unconfirmedCursor.getCount() != 0) {
                    contentResolver.delete(
                            UnconfirmedContract.contentUri,
                            "jobId = ? ",
                            new String[]{jobId});
                    unconfirmedCursor.close();
                } else if (unconfirmedCursor != null) {
                    unconfirmedCursor.close();
                }

                Cursor openJobsCursor = contentResolver.query(
                        OpenJobsContract.contentUri,
                        OpenJobsContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (openJobsCursor != null && openJobsCursor.getCount() != 0) {
                    openJobsCursor.close();
                } else {
                    if (openJobsCursor != null) openJobsCursor.close();
                    // Open jobs keep only client, date, user and job ids; an existing row is left
                    // as it is, not updated.
                    ContentValues dateValues = new ContentValues();
                    dateValues.put("clientId", jobClientId);
                    dateValues.put("date", date);
                    dateValues.put("efrId", userDetails.getUserId());
                    dateValues.put("jobId", jobId);
                    contentResolver.insert(OpenJobsContract.contentUri, dateValues);
                }
            }
            // Reloading makes onLoadFinished rebind the views with the values just stored.
            restartJobLoader();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the check-in photo fragment in the container, reached from the check-in dialog once
     * the permission is granted. The back-stack entry lets Back remove it.
     */
    private void showCheckInFragment() {

        if (fragmentContainer.getVisibility() == View.GONE) {
            fragmentContainer.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(
                R.id.frameLayout,
                CheckInPicturesFragment.newInstance(userDetails, jobId, clientId));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks for fine location with request code 99, answered in onRequestPermissionsResult; when
     * already granted it goes straight to the check-in fragment.
     */
    public void requestLocationPermission() {
        String[] perms = {"android.permission.ACCESS_FINE_LOCATION"};
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    perms,
                    99);
        } else {
            showCheckInFragment();
        }
    }

    /**
     * Asks the server to connect the user with the customer. The body pairs the caller's mobile,
     * id and name with the customer's phone, id and name from jobModel plus the job's
     * currentStatus, so a job must be loaded. Offline only a toast is shown; errors are ignored
     * and success shows a waiting message.
     */
    private void contactCustomer() {
        JSONObject jsonRequestObject = new JSONObject();
        try {
            jsonRequestObject.put("jobId", jobId)
                    .put("callfrom", userDetails.getMobile())
                    .put("callerId", userDetails.getUserId())
                    .put("callerName", userDetails.getName())
                    .put("callto", jobModel.getPhoneNumber())
                    .put("recieverId", jobModel.getCustomerId())
                    .put("recieverName", jobModel.getCustomerName())
                    .put("jobStatus", jobModel.getCurrentStatus())
                    .put("jobEfrId", userDetails.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (NetworkUtils.isNetworkAvailable(this)) {

            ApiRequester apiRequester = new ApiRequester();
            apiRequester.requestJsonObject(context, Request.Method.POST, "https://core.example/v1/users/contactUsers", jsonRequestObject);
            apiRequester.setListener(new ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    // Unlike the job requests, no clientId header is added here.
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onError(VolleyError error, String url) {

                }

                @Override
                public void onResponse(String results, String url) {

                    Toast.makeText(context, "Please wait while we connect you with the customer.", Toast.LENGTH_LONG).show();
                }

            });
        } else {

            Toast.makeText(context, "Please check your Internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares now with requestedBy parsed as "yyyy-MM-dd HH:mm" in the default locale: before
     * that time the ETA dialog opens at once, at or after it a late warning comes first. Example:
     * requested 10:00 and now 09:30 opens the dialog directly; now 10:15 shows the warning. A
     * requestedBy in another format is only logged and no dialog appears.
     */
    public void methodSendEta(View view) {
        if (jobModel != null) {
            long timeStamp = Calendar.getInstance().getTimeInMillis();
            String requestedDate = jobModel.getRequestedBy();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing the parse.
                Date date = simpleDateFormat.parse(requestedDate);
                if (timeStamp < date.getTime()) {
                    showEtaDialog();
                } else {
                    final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
                    dialog.setTitle("Oops! You missed to send ETA On time");
                    dialog.setMessage("\n\nReach on time and get benefits of OTA success.\n");
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            dialogInterface.dismiss();
                        }
                    });

                    // The real positive handler is attached after show(), so Proceed opens the ETA
                    // dialog and then dismisses the warning itself.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Proceed with Late ETA", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });

                    dialog.show();
                    final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEtaDialog();
                            dialog.dismiss();
                        }
                    });
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the ETA choices. Each radio button copies its own label into etaDuration when checked,
     * so the label text is the value sent. Send requires a choice and stays open with a toast
     * otherwise; the on-job button sends an empty duration; Cancel just closes. Positive and
     * negative handlers are attached after show() to control dismissal.
     */
    private void showEtaDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_eta_time, null);
        etaDuration = "";
        RadioButton radio30Min = dialogView.findViewById(R.id.radioButton30Min);
        RadioButton radio45Min = dialogView.findViewById(R.id.radioButton45Min);
        RadioButton radio1Hr = dialogView.findViewById(R.id.radioButton1Hr);
        RadioButton radio2Hrs = dialogView.findViewById(R.id.radioButton2Hr);

        radio30Min.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etaDuration = buttonView.getText().toString();
                }
            }
        });

        radio45Min.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etaDuration = buttonView.getText().toString();
                }
            }
        });

        radio1Hr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etaDuration = buttonView.getText().toString();
                }
            }
        });

        radio2Hrs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etaDuration = buttonView.getText().toString();
                }
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        // The view is inflated without a parent, so the dialog supplies its frame, with 5 pixels
        // of spacing on each side.
        dialog.setView(dialogView, 5, 5, 5, 5);
        dialog.setTitle("Select the time duration require to reach");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "I am already On Job", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                dialogInterface.dismiss();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Send SMS to Customer", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etaDuration.isEmpty()) {
                    Toast.makeText(context, "Please Select the Time", Toast.LENGTH_LONG).show();
                } else {
                    sendEta(etaDuration);
                    dialog.dismiss();
                }
            }
        });
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty duration goes through the same sendEta path as a chosen time.
                sendEta("");
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the chosen duration, following the same queue-or-send choice as acceptJob with action
     * "eta". jobId is sent as a number, so a non-numeric jobId throws, is caught by the outer
     * catch, and nothing is sent or stored.
     */
    private void sendEta(String time) {

        try {
            JSONObject jsonRequestObject = new JSONObject()
                    .put("jobId", Integer.parseInt(jobId))
                    .put("timeDuration", time);
            if (NetworkUtils.isNetworkAvailable(this)) {
                Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri,
                        OfflineStorageContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                // Queued actions already exist for this job, so this one is queued behind them and
                // the sync manager is started.
                if (cursor != null && cursor.getCount() > 0) {
                    saveCheckStatus("eta", jsonRequestObject.toString());
                    updateJobStatus("1", "11", "Scheduled", "eta");
                    new JobSyncManager().start(this);
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    progressLayout.setVisibility(View.VISIBLE);
                    ApiRequester apiRequester = new ApiRequester();
                    ApiCallback callback = new ApiCallback() {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                            headers.put("clientId", clientId);
                            return headers;
                        }

                        @Override
                        public void onError(VolleyError error, String url) {

                            progressLayout.setVisibility(View.GONE);
                            // Errors only log subCode 4004 and show nothing; unlike accept and
                            // reject, the job is not refetched. A null error queues the ETA as if
                            // offline.
                            if (error != null) {
                                if (error.getMessage() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(error.getMessage());
                                        if (jsonObject.has("subCode")) {
                                            String subCode = jsonObject.getString("subCode");
                                            if (subCode != null && subCode.equals("4004")) {
                                                Log.e("responseError", subCode);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                saveCheckStatus("eta", jsonRequestObject.toString());
                                updateJobStatus("1", "11", "Scheduled", "eta");
                            }
                        }

                        @Override
                        public void onResponse(String results, String url) {
                            progressLayout.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(results);
                                // The local update is applied only when the response reports
                                // etaStatus "11"; a response without etaStatus throws, is logged
                                // and leaves the screen unchanged.
                                if (jsonObject.getString("etaStatus").equals("11")) {
                                    // Writing etaStatus "11" makes the next bind show the check-in
                                    // layout; the "eta" action also moves a revisit job into
                                    // upcoming.
                                    updateJobStatus("1", "11", "Scheduled", "eta");
                                } else {
                                    Toast.makeText(context, "Please try again after few moment later, Thank you!", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    apiRequester.setListener(callback);
                    apiRequester.requestJsonObject(context, Request.Method.GET, "https://core.example/v1/jobs/sendETA", jsonRequestObject);
                }
            } else {
                saveCheckStatus("eta", jsonRequestObject.toString());
                updateJobStatus("1", "11", "Scheduled", "eta");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an action as a new offline-storage row holding the status label, the full request
     * JSON in checkOutObject and the current time in checkInTime. It always inserts, so several
     * actions for one job pile up; acceptJob, rejectJob and sendEta test for such rows to decide
     * whether to send directly.
     */
    private void saveCheckStatus(String status, String requestJson) {
        ContentValues values = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.US);
        Calendar calendar = Calendar.getInstance();
        String checkInTime = dateFormat.format(calendar.getTime());
        values.put("jobId", jobId);
        values.put("checkStatus", status);
        values.put("clientId", clientId);
        values.put("efrId", userDetails.getUserId());
        values.put("checkOutObject", requestJson);
        values.put("checkInTime", checkInTime);

        contentResolver.insert(OfflineStorageContract.contentUri, values);
    }

    /**
     * Starts the main screen with userDetails; this activity is not finished here.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainScreenActivity.class);
        intent.putExtra("userDetails", userDetails);
        startActivity(intent);
    }

    /**
     * Fetches the job's questionnaire and stores the raw response in the imagePath column of the
     * offline inspection table, with the user id in its clientId column, upserted by jobId. An
     * empty array "[]" stores nothing; bindJobViews then reads whether a row exists. Errors are
     * ignored.
     */
    private void fetchQuestionnaire() {
        ApiRequester apiRequester = new ApiRequester();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("jobId", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiCallback callback = new ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onError(VolleyError error, String url) {

            }

            @Override
            public void onResponse(String results, String url) {
                if (results.equals("[]")) {
                    return;
                } else {
                    Cursor cursor = contentResolver.query(OfflineInspectionContract.contentUri,
                            OfflineInspectionContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    ContentValues values = new ContentValues();
                    values.put("jobId", jobId);

                    values.put("clientId", userDetails.getUserId());
                    values.put("imagePath", results);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            contentResolver.update(OfflineInspectionContract.contentUri,
                                    values,
                                    "jobId = ? ",
                                    new String[]{jobId});
                            cursor.close();

                        } else {
                            contentResolver.insert(OfflineInspectionContract.contentUri, values);
                            cursor.close();
                        }
                    }
                }
            }
        };
        apiRequester.setListener(callback);
        apiRequester.requestString(this, Request.Method.GET, "https://core.example/v1/clients/getQuestionaireDetailsList", jsonObject);
    }

    /**
     * Fetches revisit reasons and stores the raw response text for the job in the revisit-reason
     * table, replacing any existing row by delete and insert. Errors are ignored; updateJobStatus
     * deletes this row on reject.
     */
    private void fetchRevisitReasons() {

        ApiRequester apiRequester = new ApiRequester();
        ApiCallback callback = new ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onError(VolleyError error, String url) {

            }

            @Override
            public void onResponse(String results, String url) {

                Cursor cursor = contentResolver.query(RevisitReasonContract.contentUri,
                        RevisitReasonContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                ContentValues values = new ContentValues();
                values.put("jobId", jobId);

                values.put("clientId", userDetails.getUserId());
                values.put("imagePath", results);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        contentResolver.delete(RevisitReasonContract.contentUri,
                                "jobId = ? ",
                                new String[]{jobId});

                        contentResolver.insert(RevisitReasonContract.contentUri, values);
                        cursor.close();

                    } else {
                        contentResolver.insert(RevisitReasonContract.contentUri, values);
                        cursor.close();
                    }
                }
            }
        };
        apiRequester.setListener(callback);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("enumType", "17");
            apiRequester.requestJsonArray(context, Request.Method.GET, "https://core.example/v1/jobs/getRevisitReasons", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects the job with a PATCH whose action is "reject", using the same queue-or-send choice
     * as acceptJob. The local update writes currentStatus "0" and jobStatus Cancelled, and the
     * "reject" action deletes the job's stored rows and opens the main screen.
     */
    private void rejectJob() {

        JSONObject jsonRequestObject = new JSONObject();
        try {
            jsonRequestObject.put("id", jobId);
            jsonRequestObject.put("action", "reject");
            jsonRequestObject.put("handymen", new JSONObject().put("id", userDetails.getUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (NetworkUtils.isNetworkAvailable(this)) {
            Cursor cursor = contentResolver.query(
                    OfflineStorageContract.contentUri,
                    OfflineStorageContract.projectionColumns,
                    "jobId = ? ",
                    new String[]{jobId},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                saveCheckStatus("reject", jsonRequestObject.toString());
                updateJobStatus("0", "01", "Cancelled", "reject");
                new JobSyncManager().start(JobDetails.this);
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                progressLayout.setVisibility(View.VISIBLE);
                ApiRequester apiRequester = new ApiRequester();

                ApiCallback callback = new ApiCallback() {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                        headers.put("clientId", clientId);
                        return headers;
                    }

                    @Override
                    public void onError(VolleyError error, String url) {

                        progressLayout.setVisibility(View.GONE);
                        // A null error is handled like offline and the rejection is queued; any
                        // other error only refetches the job, with no message.
                        if (error == null) {
                            saveCheckStatus("reject", jsonRequestObject.toString());
                            updateJobStatus("0", "01", "Cancelled", "reject");
                        } else {
                            refreshJobFromServer();
                        }
                    }

                    @Override
                    public void onResponse(String results, String url) {

                        progressLayout.setVisibility(View.GONE);
                        updateJobStatus("0", "01", "Cancelled", "reject");
                    }
                };
                apiRequester.setListener(callback);
                apiRequester.requestJsonObject(context, Request.Method.PATCH, "https://core.example/v1/jobs", jsonRequestObject);
            }

        } else {
            saveCheckStatus("reject", jsonRequestObject.toString());
            updateJobStatus("0", "01", "Cancelled", "reject");

        }
    }

    /**
     * Opens the check-out fragment when the check-in button carries the check-out label; unlike
     * check-in and inspection, it gets no clientId.
     */
    public void showCheckOutFragment() {

        if (fragmentContainer.getVisibility() == View.GONE) {
            fragmentContainer.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(
                R.id.frameLayout,
                CheckOutFragment.newInstance(userDetails, jobId));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Same loader id as in onCreate. The new load ends in onLoadFinished() and rebinds the views.
     */
    public void restartJobLoader() {
        getSupportLoaderManager().restartLoader(10, null, this);
    }

    /**
     * Applies an action to local storage without waiting for the server. It copies every field
     * from jobModel, overriding currentStatus, etaStatus and jobStatus, so jobModel must be
     * loaded; nothing happens when the job has no job-details row. "reject" deletes rows and
     * leaves, "eta" and "start" update and reload, "accept" and "revisit" move the job between
     * lists and open the main screen, and any other action only updates the row.
     */
    public void updateJobStatus(String currentStatus, String etaStatus, String jobStatus, String action) {
        ContentValues values = new ContentValues();
        values.put("jobId", jobModel.getJobId());
        values.put("date", jobModel.getDate());
        values.put("createdOn", jobModel.getCreatedOn());
        values.put("service", jobModel.getService());
        values.put("description", jobModel.getDescription());
        values.put("jobStatus", jobStatus);
        values.put("currentStatus", currentStatus);
        values.put("etaStatus", etaStatus);
        values.put("serviceTypeToolNames", jobModel.getServiceTypeToolNames());
        values.put("inspectionFlag", jobModel.getInspectionFlag());
        values.put("requestedBy", jobModel.getRequestedBy());
        values.put("cost", jobModel.getCost());
        values.put("rating", jobModel.getRating());
        values.put("name", jobModel.getCustomerName());
        values.put("address", jobModel.getAddress());
        values.put("phoneNumber", jobModel.getPhoneNumber());
        values.put("customerId", jobModel.getCustomerId());
        values.put("latLng", jobModel.getLatLng());
        values.put("collectedBy", jobModel.getCollectedBy());
        values.put("services", jobModel.getServices());
        values.put("clientId", jobModel.getClientId());
        values.put("efrId", userDetails.getUserId());

        // Open-jobs rows carry only these ids and the date; accept inserts them when it moves a
        // job out of unconfirmed.
        ContentValues dateValues = new ContentValues();
        dateValues.put("clientId", jobModel.getClientId());
        dateValues.put("date", jobModel.getDate());
        dateValues.put("efrId", userDetails.getUserId());
        dateValues.put("jobId", jobModel.getJobId());

        Cursor cursor = contentResolver.query(
                JobDetailsContract.contentUri,
                JobDetailsContract.projectionColumns,
                "jobId = ? ",
                new String[]{jobId},
                null);
        if (cursor != null && cursor.getCount() != 0) {
            // Reject removes the job's details, unconfirmed, offline inspection and revisit-reason
            // rows, each only when present.
            if (action.equals("reject")) {
                contentResolver.delete(
                        JobDetailsContract.contentUri,
                        "jobId = ? ",
                        new String[]{jobId});
                cursor.close();
                Cursor unconfirmedCursor = contentResolver.query(
                        UnconfirmedContract.contentUri,
                        UnconfirmedContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (unconfirmedCursor != null && unconfirmedCursor.getCount() != 0) {
                    contentResolver.delete(
                            UnconfirmedContract.contentUri,
                            "jobId = ? ",
                            new String[]{jobId});
                    unconfirmedCursor.close();
                } else if (unconfirmedCursor != null) {
                    unconfirmedCursor.close();
                }

                Cursor inspectionCursor = contentResolver.query(
                        OfflineInspectionContract.contentUri,
                        OfflineInspectionContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (inspectionCursor != null && inspectionCursor.getCount() != 0) {
                    contentResolver.delete(
                            OfflineInspectionContract.contentUri,
                            "jobId = ? ",
                            new String[]{jobId});
                    inspectionCursor.close();
                } else if (inspectionCursor != null) {
                    inspectionCursor.close();
                }

                Cursor revisitReasonCursor = contentResolver.query(
                        RevisitReasonContract.contentUri,
                        RevisitReasonContract.projectionColumns,
                        "jobId = ? ",
                        new String[]{jobId},
                        null);
                if (revisitReasonCursor != null && revisitReasonCursor.getCount() != 0) {
                    contentResolver.delete(
                            RevisitReasonContract.contentUri,
                            "jobId = ? ",
                            new String[]{jobId});
                    revisitReasonCursor.close();
                } else if (revisitReasonCursor != null) {
                    revisitReasonCursor.close();
                }

                openMainScreen();
            } else {
                contentResolver.update(
                        JobDetailsContract.contentUri,
                        values,
                        "jobId = ? ",
                        new String[]{jobId});
                cursor.close();
                // The lists hold full copies of the row, so eta and start refresh the upcoming
                // copy when one exists.
                if (action.equals("eta") || action.equals("start")) {
                    Cursor upcomingCursor = contentResolver.query(
                            UpComingJobsContract.contentUri,
                            UpComingJobsContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    boolean inUpcoming = upcomingCursor != null && upcomingCursor.getCount() != 0;
                    if (inUpcoming) {
                        contentResolver.update(
                                UpComingJobsContract.contentUri,
                                values,
                                "jobId = ? ",
                                new String[]{jobId});
                        upcomingCursor.close();
                    }

                    Cursor revisitCursor = contentResolver.query(
                            RevisitContract.contentUri,
                            RevisitContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    // After an ETA, a job in the revisit list is moved into upcoming with the
                    // updated values, unless upcoming already holds it.
                    if (revisitCursor != null && revisitCursor.getCount() != 0) {
                        contentResolver.delete(RevisitContract.contentUri,
                                "jobId = ? ",
                                new String[]{jobId});

                        if (!inUpcoming)
                            contentResolver.insert(UpComingJobsContract.contentUri, values);
                        revisitCursor.close();
                    }
                    restartJobLoader();
                } else if (action.equals("accept")) {
                    // Only a job still in unconfirmed is moved: its row goes to upcoming and a
                    // date row to open jobs. The main screen opens either way.
                    Cursor unconfirmedCursor = contentResolver.query(
                            UnconfirmedContract.contentUri,
                            UnconfirmedContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    if (unconfirmedCursor != null && unconfirmedCursor.getCount() != 0) {
                        contentResolver.delete(
                                UnconfirmedContract.contentUri,
                                "jobId = ? ",
                                new String[]{jobId});

                        contentResolver.insert(UpComingJobsContract.contentUri, values);
                        contentResolver.insert(OpenJobsContract.contentUri, dateValues);
                        unconfirmedCursor.close();
                    }
                    openMainScreen();
                } else if (action.equals("revisit")) {
                    // revisit moves a job from upcoming into revisit; a job not in upcoming is put
                    // in neither.
                    Cursor upcomingCursor = contentResolver.query(
                            UpComingJobsContract.contentUri,
                            UpComingJobsContract.projectionColumns,
                            "jobId = ? ",
                            new String[]{jobId},
                            null);
                    if (upcomingCursor != null && upcomingCursor.getCount() != 0) {
                        contentResolver.delete(
                                UpComingJobsContract.contentUri,
                                "jobId = ? ",
                                new String[]{jobId});

                        contentResolver.insert(RevisitContract.contentUri, values);
                        upcomingCursor.close();
                    }
                    openMainScreen();

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The container is hidden whenever a fragment was showing, then super pops the top
        // back-stack entry or, with none left, closes the screen.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            getSupportFragmentManager().getBackStackEntryCount();

            fragmentContainer.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // getMapAsync can run on each bind, so earlier markers are cleared before the job's marker
        // is added.
        googleMap.clear();

        if (jobModel != null) {
            // latLng must split into at least two numeric parts; bindJobViews requests the map
            // only when it contains a comma.
            String destination[] = jobModel.getLatLng().split(",");
            LatLng jobLocation = new LatLng(Double.parseDouble(destination[0]), Double.parseDouble(destination[1]));
            // Zoom level 15 frames the streets around the job, and the marker is placed on the
            // same point.
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(jobLocation, 15));

            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
            markerOptions.position(new LatLng(Double.parseDouble(destination[0]), Double.parseDouble(destination[1])));
            markerOptions.title("Acme");
            googleMap.addMarker(markerOptions);

            googleMap.getUiSettings().setZoomControlsEnabled(true);
        }
    }
}
