/*
 * Drains a stored queue of offline job events to a REST service, one row at a time. start keeps
 * the context and its ContentResolver, then processNextPending reads the first row and picks one
 * of four senders by its checkStatus. Each sender stamps eventTimeStamp with the row's
 * checkInTime, adds basic-auth and clientId headers, and on success deletes the row and calls
 * processNextPending again, so the chain runs until the queue empties, the network drops or a
 * request fails. Conflict and missing-job failures also drop the row and advance; other failures
 * stop the chain and keep the row for a later start.
 */
package velterel.channelplay.easyfix.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.contracts.OfflineInspectionContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.RevisitReasonContract;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.util.FileUploader;
import velterel.channelplay.easyfix.util.QuestionnaireUploader;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class JobSyncManager {
    /**
     * Set by start and used by processNextPending to query the queue and by every sender callback
     * to delete rows, so start must run before anything else.
     */
    private ContentResolver resolver;
    /**
     * Same lifetime as the resolver; also used for the network check, file and questionnaire
     * uploads, and error toasts.
     */
    private Context context;

    /**
     * Entry point that issues at most one request itself; every later row is sent from the
     * callback of the request before it.
     */
    public void start(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        processNextPending();
    }

    // Sends the first stored offline event; each successful send triggers the next one.
    private void processNextPending() {
        // Offline means nothing is sent and the chain ends quietly, with all rows kept for the
        // next start.
        if (!NetworkUtils.isNetworkAvailable(context)) return;

        // No selection or sort order is given, so the row taken is whichever one the provider
        // returns first.
        Cursor cursor = resolver.query(OfflineStorageContract.contentUri,
                OfflineStorageContract.projectionColumns, null, null, null);

        if (cursor != null) {
            // An empty queue ends the chain here, which is the normal way draining stops.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String jobId = cursor.getString(cursor.getColumnIndex("jobId"));
                String clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                String checkStatus = cursor.getString(cursor.getColumnIndex("checkStatus"));
                // The same checkOutObject column carries the request payload for every status, not
                // only checkouts.
                String checkOutJson = cursor.getString(cursor.getColumnIndex("checkOutObject"));
                String imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
                String checkInTime = cursor.getString(cursor.getColumnIndex("checkInTime"));
                // Only the inspection branch uses checkOutTime, passing it on as the questionnaire
                // answers.
                String checkOutTime = cursor.getString(cursor.getColumnIndex("checkOutTime"));

                // A null checkStatus, a payload that is not valid JSON or a sender that throws all
                // land in the catch, which only logs; no request goes out, so the chain stops and
                // the row stays for a later start.
                try {
                    // Accept, check-in, completed and reject all share one PATCH sender; only
                    // Completed gets extra cleanup on success.
                    if (checkStatus.equalsIgnoreCase("accept") || checkStatus.equalsIgnoreCase("checkIn")
                            || checkStatus.equalsIgnoreCase("Completed") || checkStatus.equalsIgnoreCase("reject")) {
                        syncCheckOut(context, jobId, clientId, new JSONObject(checkOutJson), checkInTime, imagePath, checkStatus);
                    } else if (checkStatus.equalsIgnoreCase("eta")) {
                        sendEta(context, jobId, clientId, new JSONObject(checkOutJson), checkInTime, imagePath);
                    } else if (checkStatus.equalsIgnoreCase("Reschedule")) {
                        sendRevisit(context, jobId, clientId, new JSONObject(checkOutJson), checkInTime, imagePath);
                    } else if (checkStatus.equals("inspection")) {
                        sendInspection(context, jobId, clientId, new JSONObject(checkOutJson), checkInTime, imagePath, checkOutTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closed right after dispatch; the senders get plain values, not the cursor, so their
            // callbacks never read it.
            cursor.close();
        }
    }

    // ==================== 1. Checkout / Accept / Reject ====================
    private void syncCheckOut(Context context, final String jobId, final String clientId, JSONObject checkoutObj,
                              final String checkInTime, final String imagePath, final String checkStatus) {
        if (checkoutObj != null) {
            try {
                // Every event type uses checkInTime as its event time, and the same value keys the
                // row deletion in the callbacks.
                checkoutObj.put("eventTimeStamp", checkInTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new requester is made for each call, so each callback holds this row's jobId, clientId
        // and checkInTime.
        ApiRequester checkOutSender = new ApiRequester();
        String url = "https://api.jobsync.example/v1/jobs";

        checkOutSender.setListener(new ApiRequester.ApiCallback() {
            @Override
            public void onResponse(String response, String url) {
                // upload the attached file unless the stored path is only the bare extension
                if (imagePath != null && !imagePath.isEmpty() && !imagePath.equals(".zip")) {
                    FileUploader fileUploader = new FileUploader(imagePath, jobId, context);
                    fileUploader.uploadFile();
                }

                // Deletes by jobId plus checkInTime, the pair that identifies the row just sent;
                // any other row with both the same values is removed with it.
                resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});

                // Only a completed job clears the job's stored inspection and revisit-reason rows;
                // accept, check-in and reject leave them.
                if (checkStatus.equalsIgnoreCase("Completed")) {
                    Cursor inspectionCursor = resolver.query(OfflineInspectionContract.contentUri, OfflineInspectionContract.projectionColumns,
                            "jobId = ? ", new String[]{jobId}, null);
                    if (inspectionCursor != null) {
                        // The count is checked first, so the delete runs only when the query found
                        // rows for this job.
                        if (inspectionCursor.getCount() > 0) {
                            resolver.delete(OfflineInspectionContract.contentUri, "jobId = ? ", new String[]{jobId});
                        }
                        inspectionCursor.close();
                    }
                    Cursor revisitReasonCursor = resolver.query(RevisitReasonContract.contentUri, RevisitReasonContract.projectionColumns,
                            "jobId = ? ", new String[]{jobId}, null);
                    if (revisitReasonCursor != null) {
                        if (revisitReasonCursor.getCount() > 0) {
                            resolver.delete(RevisitReasonContract.contentUri, "jobId = ? ", new String[]{jobId});
                        }
                        revisitReasonCursor.close();
                    }
                }

                // Called from inside the callback, so the next row is sent only after this one has
                // been answered.
                processNextPending();
            }

            @Override
            public void onError(VolleyError error, String url) {
                if (error != null) {
                    // Matched by substring on the error's string form. Text containing ":409",
                    // ":6009" or the no-job message is treated as final, so the row is dropped and
                    // the queue advances. Any other error keeps the row and halts the chain.
                    if (error.toString().contains(":409") || error.toString().contains(":6009") || error.toString().contains("No job found for this")) {
                        resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                        processNextPending();
                    }
                    // The toast is shown even after a conflict has advanced the queue. A message
                    // that is not JSON, or that has no "message" key, is only printed.
                    if (error.getMessage() != null) {
                        try {
                            JSONObject obj = new JSONObject(error.getMessage());
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null error is only logged; the row stays and the chain stops.
                    System.out.println("time out");
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // The auth map from ApiRequester gets this row's clientId added on every request.
                Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                headers.put("clientId", clientId);
                return headers;
            }
        });

        // PATCH to the jobs collection, the same URL the inspection sender uses.
        checkOutSender.requestJsonObject(context, Request.Method.PATCH, url, checkoutObj);
    }

    // ==================== 2. ETA ====================
    private void sendEta(Context context, final String jobId, final String clientId, JSONObject etaObject,
                         final String checkInTime, final String imagePath) {
        if (etaObject != null) {
            try {
                // Same stamping as the checkout sender, with the same logged-only failure.
                etaObject.put("eventTimeStamp", checkInTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiRequester etaSender = new ApiRequester();
        String url = "https://api.jobsync.example/v1/jobs/sendETA";

        etaSender.setListener(new ApiRequester.ApiCallback() {
            @Override
            public void onError(VolleyError error, String url) {
                if (error != null) {
                    // Same conflict rule as the checkout sender: the row is dropped and the queue
                    // advances.
                    if (error.toString().contains(":409") || error.toString().contains(":6009") || error.toString().contains("No job found for this")) {
                        resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                        processNextPending();
                    }
                    if (error.getMessage() != null) {
                        try {
                            JSONObject object = new JSONObject(error.getMessage());
                            Toast.makeText(context, object.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    System.out.println("time out");
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                headers.put("clientId", clientId);
                return headers;
            }

            @Override
            public void onResponse(String response, String url) {
                // On success the row is removed and the queue advances. Unlike checkout, no file
                // is uploaded and no related rows are cleared.
                resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                processNextPending();
            }
        });

        // Sent as GET, with the stamped object passed as the body argument.
        etaSender.requestJsonObject(context, Request.Method.GET, url, etaObject);
    }

    // ==================== 3. Reschedule (Revisit) ====================
    private void sendRevisit(Context context, final String jobId, final String clientId, JSONObject revisitJobObject,
                             final String checkInTime, final String imagePath) {
        if (revisitJobObject != null) {
            try {
                revisitJobObject.put("eventTimeStamp", checkInTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiRequester revisitSender = new ApiRequester();
        String url = "https://api.jobsync.example/v1/jobs/revisitJob";

        revisitSender.setListener(new ApiRequester.ApiCallback() {
            @Override
            public void onResponse(String response, String url) {
                if (imagePath != null && !imagePath.isEmpty() && !imagePath.equals(".zip")) {
                    new FileUploader(imagePath, jobId, context).uploadFile();
                }
                // Removes the sent row, then clears this job's inspection and revisit-reason rows
                // every time, which checkout does only for Completed.
                resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});

                Cursor inspectionCursor = resolver.query(OfflineInspectionContract.contentUri, OfflineInspectionContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (inspectionCursor != null) {
                    if (inspectionCursor.getCount() > 0) {
                        resolver.delete(OfflineInspectionContract.contentUri, "jobId = ? ", new String[]{jobId});
                    }
                    inspectionCursor.close();
                }

                Cursor revisitReasonCursor = resolver.query(RevisitReasonContract.contentUri, RevisitReasonContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (revisitReasonCursor != null) {
                    if (revisitReasonCursor.getCount() > 0) {
                        resolver.delete(RevisitReasonContract.contentUri, "jobId = ? ", new String[]{jobId});
                    }
                    revisitReasonCursor.close();
                }

                // Advances only after the file upload has started and the cleanup has run.
                processNextPending();
            }

            @Override
            public void onError(VolleyError error, String url) {
                // A null error does nothing here, not even the timeout log the other senders
                // print; the chain stops with the row kept.
                if (error != null) {
                    if (error.toString().contains(":409") || error.toString().contains(":6009") || error.toString().contains("No job found for this")) {
                        resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                        processNextPending();
                    }
                    if (error.getMessage() != null) {
                        try {
                            JSONObject object = new JSONObject(error.getMessage());
                            Toast.makeText(context, object.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                headers.put("clientId", clientId);
                return headers;
            }
        });

        // GET like the ETA sender, with the payload passed the same way.
        revisitSender.requestJsonObject(context, Request.Method.GET, url, revisitJobObject);
    }

    // ==================== 4. Inspection ====================
    private void sendInspection(Context context, final String jobId, final String clientId, JSONObject inspectionJobObject,
                                final String checkInTime, final String imagePath, final String answersJson) {
        if (inspectionJobObject != null) {
            try {
                // eventTimeStamp again comes from checkInTime; checkOutTime travels separately as
                // answersJson.
                inspectionJobObject.put("eventTimeStamp", checkInTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiRequester inspectionSender = new ApiRequester();
        String url = "https://api.jobsync.example/v1/jobs";

        inspectionSender.setListener(new ApiRequester.ApiCallback() {
            @Override
            public void onResponse(String response, String url) {
                // The row is deleted before the questionnaire is parsed, so a parse failure
                // still removes it and the queue still advances, with or without a stored image
                // path; with none, the answers go without a zip.
                resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                try {
                    // answersJson holds the stored checkOutTime column and is parsed here as
                    // JSON.
                    new QuestionnaireUploader(imagePath != null ? imagePath : "", jobId, new JSONObject(answersJson), context).uploadQuestionnaire();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs whether or not the questionnaire upload was started.
                processNextPending();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ApiRequester.getBasicAuthHeaders();
                headers.put("clientId", clientId);
                return headers;
            }

            @Override
            public void onError(VolleyError error, String url) {
                if (error != null) {
                    // Same conflict rule as the other senders.
                    if (error.toString().contains(":409") || error.toString().contains(":6009") || error.toString().contains("No job found for this")) {
                        resolver.delete(OfflineStorageContract.contentUri, "jobId = ? AND checkInTime = ?", new String[]{jobId, checkInTime});
                        processNextPending();
                    }
                    if (error.getMessage() != null) {
                        try {
                            JSONObject object = new JSONObject(error.getMessage());
                            Toast.makeText(context, object.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    System.out.println("time out");
                }
            }
        });

        // PATCH to the same jobs URL as checkouts; only the success handling differs, starting a
        // questionnaire upload instead of a file upload.
        inspectionSender.requestJsonObject(context, Request.Method.PATCH, url, inspectionJobObject);
    }
}
