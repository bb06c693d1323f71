/*
 * Lets the user collect checkout photos for one job and then record how much work was done before
 * leaving the screen. The Pix picker returns photo paths to onActivityResult, which compresses
 * each photo into the per-job folder, stamps it with a timestamp and an address, and rewrites the
 * file. The preview strip is always rebuilt from that folder. The start button then opens a form,
 * and the form's answers are written into jobJson before navigateTo hands it to SignatureFragment
 * or RescheduleFragment. onCreateView must run first, because it sets jobId, imagesDir, jobJson
 * and contentResolver, which every later step reads.
 */
package velterel.channelplay.easyfix.photos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fxn.pix.Pix;
import com.google.android.material.textfield.TextInputEditText;

import in.easyfix.partners.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.adapters.ImagePreviewAdapter;
import velterel.channelplay.easyfix.contracts.RevisitReasonContract;
import velterel.channelplay.easyfix.util.ImageCompressor;
import velterel.channelplay.easyfix.loader.JobLoader;
import velterel.channelplay.easyfix.model.AddressLookup;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Screen for the job's checkout photos. It keeps at most six images in a folder for this job and
 * user. Before moving on, it asks how much work was done and whether a revisit is needed.
 */
public class CheckOutPicturesFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView and used in the folder name, the photo file names,
     * the loader, the revisit-reason query, and the bundle forwarded by navigateTo.
     */
    private String jobId;
    /**
     * Absolute path of this job's photo folder, set in onCreateView. Every count, check and
     * preview comes from listing this folder, so a file placed there by any other means also
     * counts toward the six.
     */
    String imagesDir;
    private UserDetails userDetails;
    RecyclerView pictureList;
    Button takePictureButton, startJobButton;
    ImageView fullScreenImage;
    private ContentResolver contentResolver;
    /**
     * Taken from the arguments and forwarded to the next fragment unchanged; nothing here reads or
     * changes it.
     */
    private int amount = 0;
    /**
     * Parsed from the "jsonObject" argument. The Continue handler adds statusReason, and on one
     * branch reschRemarks and reschReason, before the object is passed on through navigateTo.
     */
    private JSONObject jobJson;
    /**
     * Filled asynchronously by loader 16 in onLoadFinished, so it is null until the first load
     * completes.
     */
    public Job jobData;
    ArrayList<String> selectedImages=new ArrayList<>();
    /**
     * Set by whichever work-done radio was checked last. It is reset to "" each time the form
     * opens, so a choice from an earlier opening never carries over.
     */
    String statusReason;

    /**
     * 0 means no revisit answer yet, 1 means yes and 2 means no. It is reset to 0 each time the
     * dialog opens, and Continue refuses to go on while it is 0.
     */
    int revisitChoice=0;

    /**
     * Returns the literal "Unbale to load address" when location permission is missing or no
     * provider has a last known fix. addWatermark compares against this exact text, so the two
     * must change together.
     */
    private String getCurrentAddress() {
        String errorMessage = "Unbale to load address";
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return errorMessage;
        }
        // Get the location manager
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // No requirements are set on this Criteria, so getBestProvider may choose among all
        // providers.
        Criteria criteria = new Criteria();
        // Passing false lets a disabled provider be returned, which is why it is checked with
        // isProviderEnabled before its fix is used.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        // Every branch below either assigns location or returns, so getLatitude is never reached
        // with a null location.
        Location location = null;
        // Fall back to the network, passive and GPS providers when the best one has no fix
        if (locationManager.isProviderEnabled(bestProvider) && locationManager.getLastKnownLocation(bestProvider) != null) {
            // Each provider is queried twice, once for the null test and once for the assignment,
            // so the fix used is the one from the second call.
            location = locationManager.getLastKnownLocation(bestProvider);
        } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } else if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            return errorMessage;
        }

        // The address text comes back from AddressLookup as it is; addWatermark keeps only the
        // part before the first "_".
        return AddressLookup.getAddressFromLocation(getContext(), location.getLatitude(), location.getLongitude());
    }

    /**
     * Builds the arguments the next fragment reads under the same keys this screen reads:
     * userDetails, jobId, amount and jsonObject. The JSON travels as a string, so the receiver has
     * to parse it again.
     */
    private void navigateTo(JSONObject jsonObject, Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userDetails", userDetails);
        bundle.putString("jobId", jobId);
        bundle.putInt("amount", amount);
        bundle.putString("jsonObject", jsonObject.toString());
        fragment.setArguments(bundle);

        // getId() is the id of the container that holds this fragment, so the next screen replaces
        // this one in place. The back stack entry lets Back return here with the folder unchanged.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Caps the total at six photos across picker sessions by letting the picker return only the
     * remaining count. For example, with 2 files stored the limit is 4. With 6 or more stored, the
     * limit toast shows and the picker is not opened.
     */
    private void openPicker() {
        // The full six applies when imagesDir is empty, or when the folder is missing or has no
        // files.
        int imageLimit = 6;
        // imagesDir is assigned in onCreateView, so the picker can be opened only after the view
        // has been created.
        if (!imagesDir.isEmpty()) {
            File imageFolder = new File(imagesDir);
            if (imageFolder.exists() && imageFolder.listFiles() != null && imageFolder.listFiles().length >= 6){
                Toast.makeText(getContext(), getString(R.string.image_max_limit),Toast.LENGTH_LONG).show();
                return;
            }
            if (imageFolder.exists() && imageFolder.listFiles() != null && imageFolder.listFiles().length>0){
                imageLimit = 6 - imageFolder.listFiles().length;
            }
        }
        String appName = getString(R.string.app_name);
        com.fxn.pix.Options options = com.fxn.pix.Options.init();
        // onActivityResult handles results only for this same code, 100.
        options.setRequestCode(100);
        options.setCount(imageLimit);   //Set count (Optional)
        // The picker opens on the rear camera, takes still pictures only, and stays in portrait.
        options.setFrontfacing(false);
        options.setPreSelectedUrls(selectedImages);
        options.setMode(com.fxn.pix.Options.Mode.Picture);    //set mode (Optional)
        options.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The app name given as the picker's path is the folder that onActivityResult deletes once
        // the photos have been copied into imagesDir.
        options.setPath(appName);
        // The chosen paths come back to this fragment's onActivityResult as Pix.IMAGE_RESULTS.
        Pix.start(this,options);
    }

    /**
     * Reads the arguments, resolves the photo folder, starts the job loader, shows any photos
     * already stored, and wires both buttons. All state the other methods rely on is set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_pictures, container, false);
        // The arguments must carry jobId, amount, userDetails and jsonObject.
        jobId = getArguments().getString("jobId");
        amount = getArguments().getInt("amount");
        getArguments().getString("clientId");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();
        // The layout's default text view is reused to show the end-job caption.
        TextView endJobTextView = view.findViewById(R.id.tvDefaultText);
        endJobTextView.setText(getString(R.string.text_end_job));

        try {
            // The arguments must carry "jsonObject" as JSON text; on a parse error the stack trace
            // is printed and setup continues.
            jobJson = new JSONObject(getArguments().getString("jsonObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // There is one folder per job and user under app-specific external storage; for example,
        // job 42 and user 7 give ".../easyFix/42_7".
        imagesDir = (getContext().getExternalFilesDir("easyFix/" + jobId + "_" + userDetails.getUserId())).getAbsolutePath();
        contentResolver = getActivity().getContentResolver();
        // initLoader reuses an existing loader with id 16 on the activity if there is one, so a
        // job already loaded is delivered again without a new query.
        getActivity().getSupportLoaderManager().initLoader(16, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Job>() {

            @Override
            public androidx.loader.content.Loader<Job> onCreateLoader(int i, Bundle bundle) {
                return new JobLoader(getContext(), contentResolver,jobId);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<Job> loader, Job data) {
                jobData = data;
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<Job> loader) {
            }
        });

        pictureList = view.findViewById(R.id.recyclerViewPictures);
        takePictureButton = view.findViewById(R.id.buttonTakePicture);
        startJobButton = view.findViewById(R.id.buttonStartJob);
        fullScreenImage = view.findViewById(R.id.imageViewFullScreen);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        // Previews scroll sideways in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pictureList.setLayoutManager(layoutManager);

        // The button reads "retake" when the folder already holds any file and "take" otherwise.
        // DeletePictureListener applies the same rule after a deletion.
        if (imagesDir != null) {
            // listFiles returns null when the folder does not exist, and then no adapter is set
            // until photos are saved.
            File imageFolder = new File(imagesDir);
            if (imageFolder.listFiles() != null) {
                File[] fileList = imageFolder.listFiles();
                // The adapter gets a snapshot of the file array, which is why onActivityResult
                // builds a new adapter instead of editing this one.
                pictureList.setAdapter(new ImagePreviewAdapter(fileList));
                if (fileList != null && fileList.length > 0) {
                    takePictureButton.setText(getString(R.string.retake_photo));
                } else {
                    takePictureButton.setText(getString(R.string.take_photo));
                }
            }
        }

        // Click and long-click handlers are attached to whichever item is touched, not when items
        // are bound.
        pictureList.addOnItemTouchListener(new PictureTouchListener(this));

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for 1.5 s so a quick second tap cannot open the picker
                // twice. The start button below uses the same guard.
                takePictureButton.setEnabled(false);
                // A Handler made without a looper uses the current thread's looper, here the main
                // thread, so re-enabling the button runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takePictureButton.setEnabled(true);
                    }
                }, 1500L);

                // openPicker does its own count check, so a full folder shows the limit toast here
                // and the picker does not open.
                openPicker();
            }
        });

        startJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startJobButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startJobButton.setEnabled(true);
                    }
                }, 1500L);

                // The dialog opens only when the folder holds between 1 and 6 files. A missing or
                // empty folder gives the image_mandate toast, and more than six gives the limit
                // toast.
                if (imagesDir != null) {
                    // The folder is listed again on each call to listFiles, so the checks below
                    // each reread the directory.
                    File imageFolder = new File(imagesDir);
                    if (imageFolder.exists() && imageFolder.listFiles() != null &&
                            imageFolder.listFiles().length != 0 && imageFolder.listFiles()[0].getAbsolutePath() != null
                            && !imageFolder.listFiles()[0].getAbsolutePath().equalsIgnoreCase("")){
                        if (!(imageFolder.listFiles().length <= 6)){
                            Toast.makeText(getContext(), getString(R.string.image_max_limit),Toast.LENGTH_LONG).show();
                        }else{
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            // The dialog is built empty and then filled through setView and
                            // setButton, so its button views can be reached after show().
                            final androidx.appcompat.app.AlertDialog dialog = builder.create();

                            // Inflated with no parent because the dialog becomes the view's
                            // container when setView is called.
                            View layout = getLayoutInflater().inflate(R.layout.layout_revisit_display,null);

                            final RadioButton some_work_done= layout.findViewById(R.id.radioButtonSomeWork);
                            final RadioButton no_work_done=layout.findViewById(R.id.radioButtonNoWork);
                            final RadioButton all_work_done=layout.findViewById(R.id.radioButtonAllWork);

                            final RadioButton revisit_yes=layout.findViewById(R.id.radioButtonRevisitYes);
                            final RadioButton revisit_no=layout.findViewById(R.id.radioButtonRevisitNo);
                            final AppCompatSpinner reason_spinner=layout.findViewById(R.id.spinnerReason);
                            final TextInputEditText remarks_edit=layout.findViewById(R.id.editTextRemarks);

                            // Read the stored reasons for this job
                            Cursor cursor = contentResolver.query(RevisitReasonContract.contentUri, RevisitReasonContract.projectionColumns,
                                    "jobId = ? ", new String[]{jobId}, null);

                            // "Select Valid Reason" is the placeholder at index 0. The revisit-yes
                            // check compares the selected item against this exact text, so both
                            // strings must stay identical. Reasons come only from the first row's
                            // imagePath column, read as a JSON array of objects with "desc". If
                            // parsing fails, the list keeps the placeholder plus any reasons added
                            // before the failure.
                            final List<String> reasonList = new ArrayList<>();
                            reasonList.add("Select Valid Reason");
                            if (cursor != null && cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    @SuppressLint("Range") String jsonReasonArray = cursor.getString(cursor.getColumnIndex("imagePath"));
                                    JSONArray reasonArray=null;

                                    try {
                                        reasonArray=new JSONArray(jsonReasonArray);
                                        // Each array element must be an object with a "desc"
                                        // field. The first element that is not throws and ends the
                                        // loop, leaving the earlier reasons in the list.
                                        for(int i=0;reasonArray.length()>i;i++){
                                            JSONObject object=reasonArray.getJSONObject(i);
                                            String desc=object.getString("desc");
                                            reasonList.add(desc);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            // The spinner starts on index 0, the placeholder, so a reason must be
                            // picked on purpose before the revisit-yes path can pass.
                            ArrayAdapter<String> reason_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, reasonList);
                            reason_spinner.setAdapter(reason_adapter);
                            reason_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Picking any reason, including the placeholder, clears the
                                    // remarks typed so far.
                                    remarks_edit.setText("");
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Each work-done radio stores its trimmed label with every "?"
                            // removed; for example, "No work done?" becomes "No work done". An
                            // empty value means nothing has been chosen yet.
                            statusReason="";

                            // Each listener acts only when its radio becomes checked, not when it
                            // becomes unchecked, so the label of the radio checked last is what
                            // statusReason holds.
                            no_work_done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        String no_work_message = buttonView.getText().toString().trim();
                                        String modifiedWithOut = no_work_message.replace("?", "");
                                        statusReason=modifiedWithOut;
                                    }
                                }
                            });

                            some_work_done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        String some_work_message = buttonView.getText().toString().trim();
                                        String modifiedWithOut = some_work_message.replace("?", "");
                                        statusReason=modifiedWithOut;
                                    }
                                }
                            });

                            all_work_done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        String all_work_message = buttonView.getText().toString().trim();
                                        String modifiedWithOut = all_work_message.replace("?", "");
                                        statusReason=modifiedWithOut;
                                    }
                                }
                            });

                            revisitChoice=0;

                            // revisitChoice is set when either revisit radio is checked, and it
                            // never goes back to 0 while this form is open.
                            revisit_yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        revisitChoice=1;
                                        // Answering yes reveals the reason spinner and remarks
                                        // field. Answering no hides them again.
                                        if (reason_spinner.getVisibility()==View.GONE){
                                            reason_spinner.setVisibility(View.VISIBLE);
                                        }

                                        if (remarks_edit.getVisibility() == View.GONE){
                                            remarks_edit.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });

                            revisit_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        revisitChoice=2;
                                        if (reason_spinner.getVisibility()==View.VISIBLE)
                                            reason_spinner.setVisibility(View.GONE);


                                        if (remarks_edit.getVisibility() == View.VISIBLE)
                                            remarks_edit.setVisibility(View.GONE);
                                    }
                                }
                            });

                            dialog.setView(layout);
                            // These listeners are empty. The working handlers are set on the
                            // buttons after show(), and Continue closes the dialog only through
                            // its own dismiss() calls, so a failed check leaves it open.
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.continue_dialog_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            // getButton returns null until the dialog has been shown, so show()
                            // must come before the listeners are replaced below.
                            dialog.show();
                            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            // Putting a plain click listener on the button view stops the dialog's
                            // default dismiss-on-click, so each branch below closes the form
                            // itself.
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{

                                        // Checks run in this order: work done, then revisit
                                        // answer. Only after both pass is statusReason written, so
                                        // it is present on every path that navigates.
                                        if (statusReason.isEmpty()){
                                            Toast.makeText(getContext(),"Please Select how much work done",Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if (revisitChoice==0){
                                            Toast.makeText(getContext(),"Please Select Revisit Required",Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The put comes before any confirmation, so statusReason
                                        // stays in jobJson even if the user then rejects. A later
                                        // Continue overwrites it.
                                        jobJson.put("statusReason",statusReason);
                                        // Some or no work done, with no revisit, needs a
                                        // confirmation before SignatureFragment.
                                        if ((some_work_done.isChecked() && revisit_no.isChecked()) || (no_work_done.isChecked() && revisit_no.isChecked())){
                                                DialogInterface.OnClickListener positiveAcceptClick=new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        navigateTo(jobJson, new SignatureFragment());
                                                        // Here dialog is the outer form, so accepting closes
                                                        // it as well. In the reject listener, the parameter
                                                        // named dialog shadows it, so only the confirmation
                                                        // closes.
                                                        dialog.dismiss();
                                                    }
                                                };

                                                DialogInterface.OnClickListener negativeRejectClick=new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                };
                                                // The message uses the radio's raw label, so any "?"
                                                // in it stays, unlike in statusReason. With "No work
                                                // done?" the text reads "You have Selected No work
                                                // done? and don't want to visit Again?".
                                                String dialogMessage="You have Selected ";
                                                if (some_work_done.isChecked()){
                                                    dialogMessage+=some_work_done.getText().toString();
                                                }
                                                else if (no_work_done.isChecked()){
                                                    dialogMessage+=no_work_done.getText().toString();
                                                }
                                                dialogMessage+=" and don't want to visit Again?";

                                                androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                                builder.setTitle("Are you sure with the Selection?");
                                                builder.setMessage(dialogMessage);
                                                builder.setPositiveButton(R.string.accept,positiveAcceptClick);
                                                builder.setNegativeButton(R.string.reject,negativeRejectClick);
                                                builder.show();
                                        }
                                        else if (all_work_done.isChecked() && revisit_yes.isChecked()){
                                            // On this path no reason or remarks are asked for, so
                                            // reschReason and reschRemarks are not added to
                                            // jobJson before RescheduleFragment.
                                            DialogInterface.OnClickListener positiveAcceptClick=new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    navigateTo(jobJson, new RescheduleFragment());
                                                    // The listener's own parameter is named
                                                    // dialogInterface, so dialog here is the outer form,
                                                    // and accepting closes the confirmation and the form
                                                    // together.
                                                    dialog.dismiss();
                                                }
                                            };

                                            DialogInterface.OnClickListener negativeRejectClick=new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The parameter named dialog shadows the outer form,
                                                    // so rejecting closes only the confirmation and
                                                    // leaves the form open for a new choice.
                                                    dialog.dismiss();
                                                }
                                            };

                                            String dialogMessage="You have Selected ";
                                            dialogMessage+=all_work_done.getText().toString();
                                            dialogMessage+=" and want to visit Again?";

                                            androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                            builder.setTitle("Are you sure with the Selection?");
                                            builder.setMessage(dialogMessage);

                                            builder.setPositiveButton(R.string.accept,positiveAcceptClick);
                                            builder.setNegativeButton(R.string.reject,negativeRejectClick);
                                            builder.show();

                                        }
                                        else if (revisit_yes.isChecked()){
                                            String remarkValue = "";
                                            String reasonValue = "";
                                            // Trimmed and compared with the placeholder ignoring
                                            // case. Only a real reason from the job's list lets
                                            // the check pass.
                                            if ((reason_spinner.getSelectedItem().toString().trim().equalsIgnoreCase("Select Valid Reason"))){
                                                Toast.makeText(getContext(),"Please Select the Reason",Toast.LENGTH_SHORT).show();
                                            }
                                            else if (remarks_edit.getText().toString().trim().isEmpty()){
                                                // The error is shown on the field itself, and the
                                                // form stays open because dismiss() is not called.
                                                remarks_edit.setError("Please provide the Remarks");
                                            }
                                            else {
                                                remarkValue = remarks_edit.getText().toString().trim();
                                                // The remarks are saved trimmed, while the reason is
                                                // saved exactly as it appears in the list.
                                                reasonValue = reason_spinner.getSelectedItem().toString();

                                                jobJson.put("reschRemarks", remarkValue);
                                                jobJson.put("reschReason", reasonValue);

                                                navigateTo(jobJson, new RescheduleFragment());
                                                dialog.dismiss();
                                            }
                                        } else if (revisit_no.isChecked()) {
                                            navigateTo(jobJson, new SignatureFragment());
                                            dialog.dismiss();
                                        }

                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            // Cancel only closes the form; the next opening inflates fresh radios
                            // and resets statusReason and revisitChoice.
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }else {
                        // Reached when the folder is missing or empty, or when the first listed
                        // file has an empty path.
                        Toast.makeText(getContext(), getString(R.string.image_mandate),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.image_mandate),Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 9921 reopens the picker once the first requested permission is granted. An
        // empty result counts as refused.
        if (requestCode == 9921) {
            // Only the first entry of grantResults is checked, so with several permissions the
            // later ones do not affect reopening the picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPicker();
            } else {
                Toast.makeText(getContext(), "Approve permissions to open ImagePicker", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the longer side to wantedWidth and keeps the aspect ratio. With a target of 200, a
     * 400x200 image becomes 200x100 and a 200x400 image becomes 100x200.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        // Calculate the aspect ratio of the original bitmap
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

        // The division result is truncated when cast: with a target of 200, a 300x200 image gives
        // a ratio of 1.5 and a height of 133.
        int wantedHeight;

        if (ratio > 1) { // If the image is wider than it is tall, keep the width and scale the height
            wantedHeight = (int) (wantedWidth / ratio);
        } else { // If the image is taller than it is wide or square, the height takes the wanted size
            // A square image takes this branch with a ratio of 1, so both sides become the wanted
            // size.
            wantedHeight = wantedWidth;
            wantedWidth = (int) (wantedWidth * ratio);
        }

        // Create a new bitmap with the calculated dimensions
        return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
    }

    /**
     * Draws the stamp text, plus the part of the address before the first "_", centred near the
     * bottom of a new bitmap. The input bitmap is recycled here, so callers must use only the
     * returned one.
     */
    public Bitmap addWatermark(Bitmap bitmap,float textSize) {
        // Get the bitmap dimensions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Define the watermark text
        String watermark = NetworkUtils.getCurrentTimestamp();
        // The location is read twice, once for the check and once for the text, so the two reads
        // can differ.
        if(!getCurrentAddress().equalsIgnoreCase("Unbale to load address")){
            // If the address has no "_", split returns the whole string, so the full address is
            // drawn.
            watermark+="\n" +getCurrentAddress().split("_")[0];
        }
        // Create a copy of the original bitmap to draw on
        Bitmap bitmapcopy = Bitmap.createBitmap(width, height, bitmap.getConfig());

        // Create a canvas to draw on the copy bitmap
        Canvas canvas = new Canvas(bitmapcopy);
        canvas.drawBitmap(bitmap, 0, 0, null);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.RED); // You can change the color
        textPaint.setTextSize(textSize); // Adjust the text size
        textPaint.setAntiAlias(true);
        // Red text with a 1 px white shadow offset downward, so the stamp stays readable on both
        // dark and light areas.
        textPaint.setShadowLayer(1, 0, 1, Color.WHITE); // Drop shadow properties

        // Create a StaticLayout to handle multiline text
        StaticLayout staticLayout = new StaticLayout(watermark, textPaint, canvas.getWidth() - 20, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // Calculate the vertical position for the watermark
        float textHeight = staticLayout.getHeight();
        float textWidth = canvas.getWidth();
        float xPos = 0;
        // For example, with an image 1000 px tall and text 60 px tall, the text starts at y 840
        // and ends 100 px above the bottom edge.
        float yPos = bitmap.getHeight() - textHeight - 100; // Adjust as needed

        // Draw the watermark on the canvas
        canvas.save();
        canvas.translate(xPos, yPos);
        staticLayout.draw(canvas);
        canvas.restore();

        // Clean up resources
        bitmap.recycle();

        return bitmapcopy;
    }

    /**
     * For each returned path: compress into a new file in imagesDir, stamp it, and rewrite the
     * file; then rebuild the previews and remove the picker's own folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 100 is handled. A cancelled picker leaves the folder
        // untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // With RESULT_OK, the Pix result list holds one path per photo taken in this session,
            // at most the count set in openPicker.
            ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            for (String path : returnValue) {

                File imageFolder = new File(imagesDir);
                // The folder is created before the first file is written into it; mkdirs also
                // creates any missing parent folders.
                if (!imageFolder.exists())
                    imageFolder.mkdirs();

                // A millisecond timestamp keeps names unique when several photos are saved in one
                // pass.
                File file = new File(imageFolder, "CheckOut_" + jobId + "_" + System.currentTimeMillis() + ".jpg"); // CheckOut_JobId_CurrentTimeStamp
                //Compressing
                ImageCompressor compressor=new ImageCompressor();
                // The compressor receives both the source path and the target file, and the bitmap
                // it returns is the one that gets watermarked.
                Bitmap bitmap=compressor.compressImage(path,file);

                //To Add the Watermark
                Bitmap bitmapwatermark =addWatermark(bitmap, 25.0F);

                // The watermarked bitmap overwrites the same file at JPEG quality 90. If writing
                // fails, the file is dropped and the user is told to take the photo again.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // compress reports failure by returning false. Turning that into an
                    // IOException sends it to the same cleanup as a stream error.
                    if (!bitmapwatermark.compress(Bitmap.CompressFormat.JPEG, 90, outputStream))
                        throw new IOException("The photo could not be written");
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed photo is removed so the count checks do not include a broken file;
                    // the loop then goes on with the remaining paths.
                    file.delete();
                    Toast.makeText(getContext(), "Unable to save the photo, please take it again", Toast.LENGTH_LONG).show();
                }
            }

            // The preview list is rebuilt from the folder, so it shows exactly what is stored on
            // disk.
            if (imagesDir != null) {
                File imageFolder = new File(imagesDir);
                if (imageFolder.listFiles() != null) {
                    File[] fileList = imageFolder.listFiles();
                    // A new adapter over a fresh listing replaces the old snapshot, so newly saved
                    // photos appear and deleted ones are gone.
                    pictureList.setAdapter(new ImagePreviewAdapter(fileList));
                    if (pictureList.getAdapter() != null) {
                        pictureList.getAdapter().notifyDataSetChanged();
                    }
                    String appName = getString(R.string.app_name);
                    File file;
                    // From Android 11 (API 30) on, the folder named after the app is app-specific.
                    // Before that, it is in public storage. Either folder is passed to
                    // FileUtils.deleteDirectory only if it exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30 the picker's folder named after the app is looked for in
                        // app-specific external storage.
                        file = new File(getContext().getExternalFilesDir(appName).getAbsolutePath());
                    } else {
                        // String.valueOf on a File gives its path, so this is the same public
                        // folder rebuilt as a File.
                        file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(appName)));
                    }
                    if (file.exists()) {
                        try {
                            // Commons IO deleteDirectory removes the folder and everything in it;
                            // a failure is printed, and the saved job photos in imagesDir are not
                            // affected.
                            org.apache.commons.io.FileUtils.deleteDirectory(file);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
