/*
 * Runs a one-question-at-a-time inspection questionnaire for a single job and then sends or queues
 * the result. onCreateView reads the questionnaire JSON from the offline inspection table and
 * hands it to loadQuestions, which empties the job's proof folder and shows the first question.
 * The Next and Previous handlers locate the shown question through currentQuestionId. Next
 * validates the input and stores it in the shared answers object keyed by question id. Proof
 * photos go through openProofPicker, the Pix picker and onActivityResult into per-question folders
 * under imageDirPath, and Submit zips that folder and either uploads or saves an offline record.
 * jobInfo is filled asynchronously by a loader and is read by updateJobRecord on the offline and
 * queued paths.
 */
package velterel.channelplay.easyfix.photos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.fxn.pix.Pix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.JobDetails;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineInspectionContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.ZipCreator;
import velterel.channelplay.easyfix.util.ImageCompressor;
import velterel.channelplay.easyfix.util.QuestionnaireUploader;
import velterel.channelplay.easyfix.loader.JobLoader;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.receivers.JobSyncManager;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class InspectionFragment extends Fragment {

    /**
     * Read from the fragment arguments; used as the selection argument in every content query, in
     * proof folder and file names, and parsed with Integer.parseInt for the submitted object.
     */
    private String jobId;
    private UserDetails userDetails;
    private String clientId;
    /**
     * Set only by the loader's onLoadFinished; updateJobRecord dereferences it, so the job must
     * have loaded before a submit reaches the offline or queued path.
     */
    public Job jobInfo;
    /**
     * Folder of the question whose proof is being picked, set by openProofPicker and read by
     * onActivityResult when the compressed photo is written.
     */
    private String proofDirPath;
    /**
     * Root folder holding one "<jobId>_proofDoc_<questionId>" subfolder per question with a proof;
     * set only in prepareImageDir, which runs only from loadQuestions.
     */
    private String imageDirPath;
    private ContentResolver contentResolver;
    TextView questionText;
    EditText answerInput;
    EditText commentsInput;
    Button proofButton;
    Button previousButton;
    Button nextButton;
    Button submitButton;
    ImageView proofImage;
    /**
     * Array of question objects carrying id, category, text, the flags mandatory, proofAllowed,
     * proofDocMandatory, commentsAllowed and commentsMandatory, and a nested questionaire object
     * with its own id. Stays null when no offline questionnaire row exists, and every button
     * handler checks for that.
     */
    JSONArray questions;
    /**
     * Maps a question id string to its saved answer object; putting the same id again replaces the
     * earlier answer, so going back and pressing Next overwrites rather than duplicates.
     */
    JSONObject answers = new JSONObject();
    /**
     * Holds the question's id, not its position; handlers turn it into an array index by scanning
     * questions.
     */
    int currentQuestionId = 0;
    /**
     * Starts empty and is handed to the picker as its pre-selected list.
     */
    ArrayList<String> imagePaths = new ArrayList<>();

    // Re-reads text that was decoded as ISO-8859-1 as UTF-8
    public static String decodeLatin1ToUtf8(String input) {
        // Encodes each character to one byte with ISO-8859-1, then decodes those bytes as UTF-8,
        // so for example the two characters "Ã©" (bytes 0xC3 0xA9) become "é". Characters outside
        // Latin-1 turn into '?' during encoding. The proof and submit handlers rebuild the same
        // decoded "category : text" string and compare it with the shown text, so the title must
        // be produced only through this method.
        return new String(input.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * Deletes the job's questionnaire folder with everything in it and recreates it empty, so
     * proof photos from any earlier session are dropped each time questions load. If the delete
     * throws, the catch leaves imageDirPath unset.
     */
    private void prepareImageDir() {
        try {
            // The folder sits under the app's external files area at
            // "fieldService/<jobId>_questionnaire"; forceDelete removes it recursively.
            File imageStorageDir = requireContext().getExternalFilesDir("fieldService/" + jobId + "_questionnaire");
            if (imageStorageDir.exists()) {
                org.apache.commons.io.FileUtils.forceDelete(imageStorageDir);
            }
            imageStorageDir.mkdirs();
            imageDirPath = imageStorageDir.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void clearFolder(File parentDir) {

    }

    /**
     * Parses the stored questionnaire JSON and sets up the screen for the first question. A star
     * drawable on the right marks a mandatory answer, proof or comment. The proof button and the
     * comments field are shown only when the question allows them. A JSONException stops the setup
     * at the step where it happened and leaves later widgets as they were; an empty array throws
     * at getJSONObject(0).
     */
    private void loadQuestions(String questionnaireList){
        try {
            prepareImageDir();
            questions = new JSONArray(questionnaireList);
            // Position is tracked by id, so the handlers must search the array to find where the
            // user is.
            currentQuestionId = questions.getJSONObject(0).getInt("id");
            String question = decodeLatin1ToUtf8(questions.getJSONObject(0).getString("category")+" : "+questions.getJSONObject(0).getString("text"));
            questionText.setText(question);
            if(questions.getJSONObject(0).getBoolean("mandatory")){
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
            }else {
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if(questions.getJSONObject(0).getBoolean("proofAllowed")){
                if (proofButton.getVisibility() == View.GONE) {
                    proofButton.setVisibility(View.VISIBLE);
                }
                if(questions.getJSONObject(0).getBoolean("proofDocMandatory")){
                    proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                }else{
                    proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }else {
                if (proofButton.getVisibility() == View.VISIBLE) {
                    proofButton.setVisibility(View.GONE);
                }
            }
            if(questions.getJSONObject(0).getBoolean("commentsAllowed")){
                if (commentsInput.getVisibility() == View.GONE) {
                    commentsInput.setVisibility(View.VISIBLE);
                }
                if(questions.getJSONObject(0).getBoolean("commentsMandatory")){
                    commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                }else{
                    commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }else {
                if (commentsInput.getVisibility() == View.VISIBLE) {
                    commentsInput.setVisibility(View.GONE);
                }
            }
            // Previous is hidden on the first question. With exactly one question only Submit
            // shows; with more, only Next shows, and Submit appears once Next reaches the last
            // question.
            if (questions.length() == 1) {
                if (previousButton.getVisibility() == View.VISIBLE) {
                    previousButton.setVisibility(View.GONE);
                }
                if (submitButton.getVisibility() == View.GONE) {
                    submitButton.setVisibility(View.VISIBLE);
                }
                if (nextButton.getVisibility() == View.VISIBLE) {
                    nextButton.setVisibility(View.GONE);
                }
            }else {
                if (previousButton.getVisibility() == View.VISIBLE) {
                    previousButton.setVisibility(View.GONE);
                }
                if (submitButton.getVisibility() == View.VISIBLE) {
                    submitButton.setVisibility(View.GONE);
                }
                if (nextButton.getVisibility() == View.GONE) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends checkOutObject as a PATCH with the basic auth headers plus a clientId header. A
     * response, or an error carrying a VolleyError, reopens JobDetails and finishes the host
     * activity. onError with a null error instead falls back to the offline path: save the record,
     * then update the job rows, which itself opens JobDetails. imageFilePath arrives without the
     * ".zip" suffix, which is appended here.
     */
    private void uploadInspection(JSONObject checkOutObject, String imageFilePath) {
        try {
            ApiRequester apiRequester = new ApiRequester();
            apiRequester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    // The clientId header is added to whatever map getBasicAuthHeaders returns, so
                    // that map must be mutable.
                    Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                    headers.put("clientId", clientId);
                    return headers;
                }

                @Override
                public void onError(VolleyError volleyError, String url) {
                    if (volleyError == null) {
                        try {
                            // toJSONArray(names()) lists the saved answers in the order names()
                            // returns them, wrapped under "list" just like the array built in the
                            // submit handler.
                            saveCheckOutRecord("inspection", checkOutObject.toString(), imageFilePath + ".zip", new JSONObject().put("list", answers.toJSONArray(answers.names())).toString());
                            updateJobRecord("20", "11", "Inspected", "inspection");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // Same three extras and NEW_TASK flag as in updateJobRecord, so JobDetails
                    // opens the same way whichever path finishes the submit.
                    Intent intent = new Intent(getContext(), JobDetails.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clientId", clientId);
                    intent.putExtra("jobId", jobId);
                    intent.putExtra("userDetails", userDetails);
                    startActivity(intent);
                    getActivity().finish();
                }

                @Override
                public void onResponse(String response, String url) {
                    Intent intent = new Intent(getContext(), JobDetails.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clientId", clientId);
                    intent.putExtra("jobId", jobId);
                    intent.putExtra("userDetails", userDetails);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            apiRequester.requestJsonObject(getContext(), Request.Method.PATCH, "https://core.fieldservice.example/v1/jobs", checkOutObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Pix picker for a single picture with the rear camera, portrait orientation and one
     * grid column. Request code 100 is the value onActivityResult checks before handling the
     * picked image. The app-name path set here is the same folder name that onActivityResult
     * deletes after compressing.
     */
    private void launchImagePicker() {
        String appName=getString(R.string.app_name);
        com.fxn.pix.Options options=com.fxn.pix.Options.init();
        options.setRequestCode(100);
        options.setCount(1);
        options.setFrontfacing(false);
        options.setPreSelectedUrls(imagePaths);
        options.setSpanCount(1);
        options.setMode(com.fxn.pix.Options.Mode.Picture);
        options.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        options.setPath(appName);

        Pix.start(this,options);
    }

    /**
     * These argument keys must match the ones onCreateView reads back.
     */
    public static InspectionFragment newInstance(UserDetails userDetails, String jobId, String clientId){
        // userDetails travels as a Serializable, so UserDetails must implement Serializable for
        // this bundle and for the JobDetails intent extras.
        InspectionFragment inspectionFragment = new InspectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        args.putString("jobId", jobId);
        args.putString("clientId", clientId);
        inspectionFragment.setArguments(args);
        return inspectionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the arguments, starts the job loader, binds the views, and loads questions from
        // the offline inspection row for this job before wiring the four buttons. If no row
        // exists, questions stays null and every handler does nothing.
        View rootView = inflater.inflate(R.layout.fragment_inspection, container, false);
        jobId = getArguments().getString("jobId");
        clientId = getArguments().getString("clientId");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();
        // The loader is registered on the activity's loader manager under id 17; initLoader reuses
        // an existing loader with that id instead of creating a new one, and onLoadFinished stores
        // the job in jobInfo.
        getActivity().getSupportLoaderManager().initLoader(17, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Job>() {
            @androidx.annotation.NonNull
            @Override
            public Loader<Job> onCreateLoader(int id, Bundle args) {
                contentResolver = getActivity().getContentResolver();
                return new JobLoader(getContext(), contentResolver, jobId);
            }

            @Override
            public void onLoadFinished(@androidx.annotation.NonNull Loader<Job> loader, Job data) {
                jobInfo = data;
            }

            @Override
            public void onLoaderReset(@androidx.annotation.NonNull Loader<Job> loader) {

            }
        });
        proofImage = rootView.findViewById(R.id.imageViewBitmap);
        questionText = rootView.findViewById(R.id.textViewQuestion);
        answerInput = rootView.findViewById(R.id.editTextAnswer);
        commentsInput = rootView.findViewById(R.id.editTextComments);
        proofButton = rootView.findViewById(R.id.buttonProof);
        previousButton = rootView.findViewById(R.id.buttonPrevious);
        nextButton = rootView.findViewById(R.id.buttonNext);
        submitButton = rootView.findViewById(R.id.buttonQuestionSubmit);

        // Only the first matching row is used; its "imagePath" column is read as the questionnaire
        // JSON, not as a file path.
        Cursor questionnaireCursor = getActivity().getContentResolver().query(OfflineInspectionContract.contentUri, OfflineInspectionContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);
        if (questionnaireCursor != null && questionnaireCursor.getCount() > 0) {
            if (questionnaireCursor.moveToFirst()) {
                loadQuestions(questionnaireCursor.getString(questionnaireCursor.getColumnIndex("imagePath")));
            }
        }
        // The cursor is closed whether or not a row was found, and only after the JSON has been
        // read from it.
        if (questionnaireCursor != null) {
            questionnaireCursor.close();
        }

        // Finds the shown question by comparing the title with each question's decoded "category :
        // text"; the first match wins, so two questions with identical category and text both open
        // the proof folder of the earlier one.
        proofButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questions != null) {
                    for (int i = 0; i < questions.length(); i++) {
                        try {
                            String question = decodeLatin1ToUtf8(questions.getJSONObject(i).getString("category") + " : " + questions.getJSONObject(i).getString("text"));
                            if (questionText.getText().toString().equals(question)) {
                                openProofPicker(i);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        // Finds the shown question's position and moves to the one before it (i - 1); if
        // currentQuestionId is not found, index stays 0. Previous is hidden once index 0 is
        // reached, so in normal use i is at least 1 here.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (questions != null) {
                        int index = 0;
                        for (int i = 0; i < questions.length(); i++) {
                            if (currentQuestionId == questions.getJSONObject(i).getInt("id")) {
                                index = i - 1;
                                break;
                            }
                        }
                        // Fields and proof are restored only when the previous question has a
                        // saved answer. The title below switches in either case, but
                        // currentQuestionId moves only inside this branch.
                        if (answers.has(questions.getJSONObject(index).getString("id"))) {
                            currentQuestionId = questions.getJSONObject(index).getInt("id");
                            String answer = answers.getJSONObject(questions.getJSONObject(index).getString("id")).getString("answer");
                            // Saved values replace the fields' text, empty ones too.
                            answerInput.setText(answer);
                            String comments = answers.getJSONObject(questions.getJSONObject(index).getString("id")).getString("comments");
                            commentsInput.setText(comments);
                            if (questions.getJSONObject(index).getBoolean("mandatory")) {
                                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                            } else {
                                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            if (questions.getJSONObject(index).getBoolean("proofAllowed")) {
                                if (proofButton.getVisibility() == View.GONE) {
                                    proofButton.setVisibility(View.VISIBLE);
                                }
                                if (questions.getJSONObject(index).getBoolean("proofDocMandatory")) {
                                    proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                                } else {
                                    proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                            } else {
                                if (proofButton.getVisibility() == View.VISIBLE) {
                                    proofButton.setVisibility(View.GONE);
                                }
                            }
                            if (questions.getJSONObject(index).getBoolean("commentsAllowed")) {
                                if (commentsInput.getVisibility() == View.GONE) {
                                    commentsInput.setVisibility(View.VISIBLE);
                                }
                                if (questions.getJSONObject(index).getBoolean("commentsMandatory")) {
                                    commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                                } else {
                                    commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                            } else {
                                if (commentsInput.getVisibility() == View.VISIBLE) {
                                    commentsInput.setVisibility(View.GONE);
                                }
                            }
                            // The shown proof is cleared first. The proof folder is the one named
                            // "<jobId>_proofDoc_<questionId>", and within it the first file is
                            // shown. The same lookup is repeated in the next handler.
                            if (proofImage.getVisibility() == View.VISIBLE) {
                                proofImage.setImageURI(null);
                                proofImage.setVisibility(View.GONE);
                            }
                            // listFiles returns null when the path is not a readable directory,
                            // hence the check; its order is not guaranteed, so with several files
                            // "first" is whichever the file system lists first.
                            File imageDirFile = new File(imageDirPath);
                            int i = 0;
                            File[] directories = imageDirFile.listFiles();
                            if (directories != null && directories.length > 0) {
                                for (i = 0; i < directories.length; i++) {
                                    File directory = directories[i];
                                    if (directory.getName().equals(jobId + "_proofDoc_" + questions.getJSONObject(index).getString("id"))) {
                                        File[] imageFiles = directory.listFiles();
                                        if (imageFiles != null && imageFiles.length > 0) {
                                            if (proofImage.getVisibility() == View.GONE) {
                                                proofImage.setVisibility(View.VISIBLE);
                                            }
                                            proofImage.setImageURI(Uri.parse(imageFiles[0].getAbsolutePath()));
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                        // Example with four questions (indices 0 to 3): stepping back to index 2,
                        // which equals length - 2, hides Submit; stepping back to 0 hides
                        // Previous. Next is made visible on every backward step.
                        if (index == 0) {
                            if (previousButton.getVisibility() == View.VISIBLE) {
                                previousButton.setVisibility(View.GONE);
                            }
                        }

                        if ((questions.length() - 2) == index) {
                            if (submitButton.getVisibility() == View.VISIBLE) {
                                submitButton.setVisibility(View.GONE);
                            }
                        }
                        if (nextButton.getVisibility() == View.GONE) {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                        String question = decodeLatin1ToUtf8(questions.getJSONObject(index).getString("category") + " : " + questions.getJSONObject(index).getString("text"));
                        questionText.setText(question);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Saves the shown question's input and advances. Validation comes first: a trimmed
        // non-empty answer if mandatory, a visible proof image if proof is mandatory, and trimmed
        // non-empty comments if they are mandatory. Any failure shows a toast and returns before
        // anything is stored or moved.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject answer = new JSONObject();
                try {
                    if (questions != null) {
                        int index = 0;
                        for (int i = 0; i < questions.length(); i++) {
                            if (currentQuestionId == questions.getJSONObject(i).getInt("id")) {
                                index = i;
                                break;
                            }
                        }
                        // Each saved answer holds qDetailId, jobId, questionaireId (from the
                        // nested questionaire object), the trimmed answer, an empty base64Str and
                        // comments; photos travel in the zip, not in this object.
                        answer.put("qDetailId", questions.getJSONObject(index).getString("id"));
                        answer.put("jobId", jobId);
                        answer.put("questionaireId", questions.getJSONObject(index).getJSONObject("questionaire").getString("id"));
                        if (questions.getJSONObject(index).getBoolean("mandatory")) {
                            String answerInputStr = answerInput.getText().toString().trim();
                            if (answerInputStr.isEmpty()) {
                                Toast.makeText(getContext(), "Please Enter the Answer, it is mandatory", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        answer.put("answer", answerInput.getText().toString().trim());
                        if (questions.getJSONObject(index).getBoolean("proofAllowed")) {
                            if (questions.getJSONObject(index).getBoolean("proofDocMandatory")) {
                                // Proof is judged by whether proofImage is visible, not by
                                // checking the proof folder, so any image shown for this question
                                // counts as proof.
                                if (proofImage.getVisibility() == View.GONE) {
                                    Toast.makeText(getContext(), "Please Select the Photo Proof, it is mandatory", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        answer.put("base64Str", "");
                        if (questions.getJSONObject(index).getBoolean("commentsAllowed")) {
                            if (questions.getJSONObject(index).getBoolean("commentsMandatory")) {
                                String commentsInputStr = commentsInput.getText().toString().trim();
                                if (commentsInputStr.isEmpty()) {
                                    Toast.makeText(getContext(), "Please Enter the Comments, it is mandatory", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            answer.put("comments", commentsInput.getText().toString().trim());
                        } else {
                            // Questions without comments still get an empty "comments" key, which
                            // the Previous handler relies on when it calls getString("comments").
                            answer.put("comments", "");
                        }
                        // Stored under the question's id string, the same key both navigation
                        // handlers test with answers.has.
                        answers.put(questions.getJSONObject(index).getString("id"), answer);
                        if (previousButton.getVisibility() == View.GONE) {
                            previousButton.setVisibility(View.VISIBLE);
                        }
                        // Example with four questions: saving index 2 (= 4 - 2) moves to index 3,
                        // the last one, so Next is hidden and Submit shown. Because Next is hidden
                        // on the last question, index + 1 stays in range in normal use.
                        if ((questions.length() - 2) == index) {
                            if (submitButton.getVisibility() == View.GONE) {
                                submitButton.setVisibility(View.VISIBLE);
                            }
                            if (nextButton.getVisibility() == View.VISIBLE) {
                                nextButton.setVisibility(View.GONE);
                            }
                        }
                        currentQuestionId = questions.getJSONObject(index + 1).getInt("id");
                        String question = decodeLatin1ToUtf8(questions.getJSONObject(index + 1).getString("category") + " : " + questions.getJSONObject(index + 1).getString("text"));
                        questionText.setText(question);
                        // Fields are cleared before saved values are restored, so a question
                        // answered for the first time starts blank; unlike Previous, only
                        // non-empty saved values are written back.
                        if (!answerInput.getText().toString().isEmpty()) {
                            answerInput.setText("");
                        }

                        if (questions.getJSONObject(index + 1).getBoolean("mandatory")) {
                            answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                        } else {
                            answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                        if (questions.getJSONObject(index + 1).getBoolean("proofAllowed")) {
                            if (proofButton.getVisibility() == View.GONE) {
                                proofButton.setVisibility(View.VISIBLE);
                            }
                            if (questions.getJSONObject(index + 1).getBoolean("proofDocMandatory")) {
                                proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                            } else {
                                proofButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                        } else {
                            if (proofButton.getVisibility() == View.VISIBLE) {
                                proofButton.setVisibility(View.GONE);
                            }
                        }
                        // The shown proof is always cleared on advancing and comes back below only
                        // if the next question has a saved answer and a proof folder containing a
                        // file.
                        if (proofImage.getVisibility() == View.VISIBLE) {
                            proofImage.setImageURI(null);
                            proofImage.setVisibility(View.GONE);
                        }
                        if (questions.getJSONObject(index + 1).getBoolean("commentsAllowed")) {
                            if (commentsInput.getVisibility() == View.GONE) {
                                commentsInput.setVisibility(View.VISIBLE);
                            }
                            if (questions.getJSONObject(index + 1).getBoolean("commentsMandatory")) {
                                commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star_mandate, 0);
                            } else {
                                commentsInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                        } else {
                            if (commentsInput.getVisibility() == View.VISIBLE) {
                                commentsInput.setVisibility(View.GONE);
                            }
                        }
                        if (!commentsInput.getText().toString().isEmpty()) {
                            commentsInput.setText("");
                        }


                        if (questions.getJSONObject(index + 1).getString("id") != null) {
                            if (answers.has(questions.getJSONObject(index + 1).getString("id"))) {
                                String savedAnswer = answers.getJSONObject(questions.getJSONObject(index + 1).getString("id")).getString("answer");
                                if (!savedAnswer.isEmpty()) {
                                    answerInput.setText(savedAnswer);
                                }
                                String comments = answers.getJSONObject(questions.getJSONObject(index + 1).getString("id")).getString("comments");
                                if (!comments.isEmpty()) {
                                    commentsInput.setText(comments);
                                }
                                // Same folder lookup as in the Previous handler, applied to the
                                // question at index + 1.
                                File imageDirFile = new File(imageDirPath);
                                int i = 0;
                                File[] directories = imageDirFile.listFiles();
                                if (directories != null && directories.length > 0) {
                                    for (i = 0; i < directories.length; i++) {
                                        File directory = directories[i];
                                        if (directory.getName().equals(jobId + "_proofDoc_" + questions.getJSONObject(index + 1).getString("id"))) {
                                            File[] imageFiles = directory.listFiles();
                                            if (imageFiles != null && imageFiles.length > 0) {
                                                if (proofImage.getVisibility() == View.GONE) {
                                                    proofImage.setVisibility(View.VISIBLE);
                                                }
                                                proofImage.setImageURI(Uri.parse(imageFiles[0].getAbsolutePath()));
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        // Saves the shown question with the same validation as Next, then packages and sends
        // everything. A failed validation returns before any packaging; a JSONException in the
        // first block is only logged, and packaging still runs.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject answer = new JSONObject();
                try {
                    if (questions != null) {
                        int index = 0;
                        // The last question whose text matches the one shown wins
                        for (int i = 0; i < questions.length(); i++) {
                            String question = decodeLatin1ToUtf8(questions.getJSONObject(i).getString("category") + " : " + questions.getJSONObject(i).getString("text"));
                            if (questionText.getText().toString().equals(question)) {
                                index = i;
                            }
                        }
                        answer.put("qDetailId", questions.getJSONObject(index).getString("id"));
                        answer.put("jobId", jobId);
                        answer.put("questionaireId", questions.getJSONObject(index).getJSONObject("questionaire").getString("id"));
                        if (questions.getJSONObject(index).getBoolean("mandatory")) {
                            String answerInputStr = answerInput.getText().toString().trim();
                            if (answerInputStr.isEmpty()) {
                                Toast.makeText(getContext(), "Please Enter the Answer, it is mandatory", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        answer.put("answer", answerInput.getText().toString().trim());
                        if (questions.getJSONObject(index).getBoolean("proofAllowed")) {
                            if (questions.getJSONObject(index).getBoolean("proofDocMandatory")) {
                                if (proofImage.getVisibility() == View.GONE) {
                                    Toast.makeText(getContext(), "Please Select the Photo Proof, it is mandatory", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        answer.put("base64Str", "");
                        if (questions.getJSONObject(index).getBoolean("commentsAllowed")) {
                            if (questions.getJSONObject(index).getBoolean("commentsMandatory")) {
                                String commentsInputStr = commentsInput.getText().toString().trim();
                                if (commentsInputStr.isEmpty()) {
                                    Toast.makeText(getContext(), "Please Enter the Comments, it is mandatory", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            answer.put("comments", commentsInput.getText().toString().trim());
                        } else {
                            answer.put("comments", "");
                        }
                        answers.put(questions.getJSONObject(index).getString("id"), answer);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Collects every saved answer in the key order of the answers object; answers
                    // never saved by Next or this handler are simply absent.
                    JSONArray answersArray = new JSONArray();
                    Iterator<String> answerKeys = answers.keys();
                    while (answerKeys.hasNext()) {
                        String key = answerKeys.next();
                        answersArray.put(answers.getJSONObject(key));
                    }
                    // The folder is zipped only if it has any entry; the target path is
                    // imageDirPath plus "_" and the current millis. With an empty folder
                    // checkOutImagePath stays "", so ".zip" is what gets stored or uploaded as the
                    // image path.
                    File file = new File(imageDirPath);
                    String checkOutImagePath = "";
                    File[] folderFiles = file.listFiles();
                    if (folderFiles != null && folderFiles.length > 0) {
                        checkOutImagePath = imageDirPath + "_" + System.currentTimeMillis();
                        new ZipCreator(imageDirPath, checkOutImagePath);
                    } else {
                        clearFolder(file);
                    }
                    // Builds {"id": <jobId as int>, "action": "inspection"}. A non-numeric jobId
                    // makes parseInt throw, which the catch below logs, so nothing is saved or
                    // sent.
                    JSONObject checkOutObject = new JSONObject().put("id", Integer.parseInt(jobId)).put("action", "inspection");
                    // Three outcomes. Online with an existing offline storage row for this job:
                    // the new record is saved, job rows are updated and JobSyncManager is started.
                    // Online with none: the questionnaire and zip go through QuestionnaireUploader
                    // and the status PATCH through uploadInspection. Offline: save and update
                    // only.
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            saveCheckOutRecord("inspection", checkOutObject.toString(), checkOutImagePath + ".zip", new JSONObject().put("list", answersArray).toString());
                            updateJobRecord("20", "11", "Inspected", "inspection");
                            JobSyncManager jobSyncManager = new JobSyncManager();
                            jobSyncManager.start(getContext());
                            cursor.close();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            // Both uploads are started here one after the other; uploadInspection
                            // is given the path without ".zip" and appends it itself on its
                            // fallback.
                            QuestionnaireUploader questionnaireUploader = new QuestionnaireUploader(checkOutImagePath + ".zip", jobId, new JSONObject().put("list", answersArray), getContext());
                            questionnaireUploader.uploadQuestionnaire();
                            uploadInspection(checkOutObject, checkOutImagePath);
                        }
                    } else {
                        saveCheckOutRecord("inspection", checkOutObject.toString(), checkOutImagePath + ".zip", new JSONObject().put("list", answersArray).toString());
                        updateJobRecord("20", "11", "Inspected", "inspection");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    /**
     * Only the first grant result is checked; if it is granted, the picker opens, otherwise a long
     * toast asks for approval.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        if (requestCode == 9921) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                Toast.makeText(getContext(), "Approve permissions to open ImagePicker", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inserts one row into offline storage with job, status, client and user ids and the check-out
     * JSON. The answers JSON is written to the checkOutTime column and the current time to
     * checkInTime, so any code reading these rows finds the answers under that column. Locale.US
     * keeps the digits of the "yyyy-MM-dd HH:mm:ss" stamp in ASCII.
     */
    public void saveCheckOutRecord(String checkStatus, String checkOutJSONDoc, String imagePath, String answersJson) {
        ContentValues newCheckOutValues = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String currentDate = sdf.format(Calendar.getInstance().getTime());
        newCheckOutValues.put("jobId", jobId);
        newCheckOutValues.put("checkStatus", checkStatus);
        newCheckOutValues.put("clientId", clientId);
        newCheckOutValues.put("efrId", userDetails.getUserId());
        newCheckOutValues.put("checkOutObject", checkOutJSONDoc);
        newCheckOutValues.put("checkOutTime", answersJson);
        newCheckOutValues.put("checkInTime", currentDate);
        newCheckOutValues.put("imagePath", imagePath);
        contentResolver.insert(OfflineStorageContract.contentUri, newCheckOutValues);
    }

    /**
     * Copies every field of jobInfo into one ContentValues set together with the new status values
     * and the user's id. It updates the JobDetails row and, for the "inspection" action, the
     * upcoming jobs row, each only if a row for this job exists; nothing is inserted when a row is
     * missing. Whatever the rows held, it ends by opening JobDetails and finishing the activity.
     */
    public void updateJobRecord(String currentStatus, String etaStatus, String jobStatus, String jobAction) {
        ContentValues updateContentValues = new ContentValues();
        updateContentValues.put("jobId", this.jobInfo.getJobId());
        updateContentValues.put("date", jobInfo.getDate());
        updateContentValues.put("createdOn", jobInfo.getCreatedOn());
        updateContentValues.put("service", jobInfo.getService());
        updateContentValues.put("description", jobInfo.getDescription());
        updateContentValues.put("jobStatus", jobStatus);
        updateContentValues.put("currentStatus", currentStatus);
        updateContentValues.put("etaStatus", etaStatus);
        updateContentValues.put("serviceTypeToolNames", jobInfo.getServiceTypeToolNames());
        updateContentValues.put("requestedBy", jobInfo.getRequestedBy());
        updateContentValues.put("inspectionFlag", jobInfo.getInspectionFlag());
        updateContentValues.put("cost", jobInfo.getCost());
        updateContentValues.put("rating", jobInfo.getRating());
        updateContentValues.put("name", jobInfo.getCustomerName());

        updateContentValues.put("address", jobInfo.getAddress());

        updateContentValues.put("phoneNumber", jobInfo.getPhoneNumber());
        updateContentValues.put("latLng", jobInfo.getLatLng());
        updateContentValues.put("collectedBy", jobInfo.getCollectedBy());
        updateContentValues.put("services", jobInfo.getServices());
        updateContentValues.put("clientId", jobInfo.getClientId());
        updateContentValues.put("efrId", userDetails.getUserId());

        // The existence query only decides whether to update; the update itself filters by the
        // same jobId selection.
        Cursor jobCursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);
        if (jobCursor != null && jobCursor.getCount() != 0) {
            contentResolver.update(JobDetailsContract.contentUri, updateContentValues, "jobId = ? ", new String[]{jobId});
            jobCursor.close();
            if (jobAction.equals("inspection")) {
                Cursor upcomingJobCursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);
                if (upcomingJobCursor != null && upcomingJobCursor.getCount() != 0) {
                    contentResolver.update(UpComingJobsContract.contentUri, updateContentValues, "jobId = ? ", new String[]{jobId});
                }
                if (upcomingJobCursor != null) {
                    upcomingJobCursor.close();
                }
            }
        } else if (jobCursor != null) {
            jobCursor.close();
        }
        // Runs on every call, so callers such as the submit handler and the uploadInspection
        // fallback never need to navigate themselves.
        Intent intent = new Intent(getContext(), JobDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("clientId", clientId);
        intent.putExtra("jobId", jobId);
        intent.putExtra("userDetails", userDetails);
        startActivity(intent);
        getActivity().finish();

    }

    /**
     * Targets "fieldService/<jobId>_questionnaire/<jobId>_proofDoc_<questionId>", which sits
     * inside imageDirPath and matches the folder name the navigation handlers look for; for job 42
     * and question 7 that is ".../42_questionnaire/42_proofDoc_7". If the id lookup fails,
     * questionId stays "" and the folder ends in "_proofDoc_".
     */
    public void openProofPicker(int index) {
        String questionId = "";
        try {
            questionId = questions.getJSONObject(index).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        File proofPicsDir = requireContext().getExternalFilesDir("fieldService/" + jobId + "_questionnaire/" + jobId + "_proofDoc_" + questionId);
        proofDirPath = proofPicsDir.getAbsolutePath();
        // getExternalFilesDir creates the folder, so it normally exists here; deleting it drops
        // any earlier proof, so a new pick replaces rather than adds, and onActivityResult
        // recreates the folder.
        if (proofPicsDir.exists()) {
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(proofPicsDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        launchImagePicker();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            for (String path: returnValue) {
                Bitmap scaledBitmap = null;
                File updatedImageFile = null;
                File pathDir = new File(proofDirPath);
                // Needed because openProofPicker deleted this folder before the picker opened.
                if (!pathDir.exists()) {
                    pathDir.mkdirs();
                }
                updatedImageFile = new File(pathDir, jobId + "_Question_" + System.currentTimeMillis() + ".jpg");
                ImageCompressor compressor = new ImageCompressor();
                scaledBitmap = compressor.compressImage(path, updatedImageFile);

                // Only a successful compression shows the image, and visibility is what the
                // mandatory-proof check in Next and Submit tests.
                if (scaledBitmap != null) {
                    if (proofImage.getVisibility() == View.GONE) {
                        proofImage.setVisibility(View.VISIBLE);
                    }
                    proofImage.setImageBitmap(scaledBitmap);
                    String appName=getString(R.string.app_name);
                    File imageFolder;
                    // From Android R on, the app-name folder under the app's external files is
                    // removed; on earlier versions the public external storage folder of that name
                    // is removed instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        imageFolder = getContext().getExternalFilesDir(appName);
                    } else {
                        imageFolder = Environment.getExternalStoragePublicDirectory(appName);
                    }
                    if (imageFolder.exists()) {
                        try {
                            org.apache.commons.io.FileUtils.deleteDirectory(imageFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }
}
