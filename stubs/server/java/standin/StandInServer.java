// Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that serves the
// app's API paths (whatever host the app named) from in-memory state loaded from stubs/server/data.json.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

    /** One stored upload: a zip (POST /v1/jobs/upload) or questionnaire answers with an optional zip. */
    public static class Upload {
        public final String jobId;
        public final byte[] bytes;
        public final JSONObject answers;

        Upload(String jobId, byte[] bytes, JSONObject answers) {
            this.jobId = jobId;
            this.bytes = bytes;
            this.answers = answers;
        }
    }

    /** A refused request: HTTP status and the JSON body the app's callers read. */
    private static class Refusal extends Exception {
        final int code;
        final JSONObject body;

        Refusal(int code, JSONObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JSONObject> technicians = new LinkedHashMap<>();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final JSONArray transactions;
    private final JSONArray questions;
    private final JSONArray revisitReasons;
    private final Map<String, String> otps = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();

    private StandInServer(HttpServer http, JSONObject data) throws JSONException {
        this.http = http;
        JSONArray list = data.getJSONArray("technicians");
        for (int i = 0; i < list.length(); i++) {
            technicians.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = data.getJSONArray("jobs");
        for (int i = 0; i < list.length(); i++) {
            jobs.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        transactions = data.getJSONArray("transactions");
        questions = data.getJSONArray("questions");
        revisitReasons = data.getJSONArray("revisitReasons");
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port), with the state read from the data file. */
    public static StandInServer start(int port) throws IOException {
        String configured = System.getProperty("standin.data");
        File file = new File(configured != null ? configured : "stubs/server/data.json");
        if (!file.isFile()) {
            throw new IOException("stand-in data file not found: " + file.getAbsolutePath()
                    + " (run from the project folder or set -Dstandin.data=<path>)");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server;
        try {
            server = new StandInServer(http, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad stand-in data file " + file + ": " + e.getMessage(), e);
        }
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8123")));
        System.out.println("Stand-in server listening on " + server.baseUrl() + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The OTP last generated for this mobile and not yet validated, or null. */
    public synchronized String otpFor(String mobile) {
        return otps.get(mobile);
    }

    /** A copy of the job's current JSON, or null. */
    public synchronized JSONObject job(String id) {
        JSONObject job = jobs.get(id);
        return job == null ? null : copy(job);
    }

    /** The stored password of the technician with this mobile, or null. */
    public synchronized String password(String mobile) {
        JSONObject technician = technicianByMobile(mobile);
        return technician == null ? null : technician.optString("password");
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Every request so far: {method, path, query, body, fields, headers}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject query = parseQuery(exchange.getRequestURI().getRawQuery());
            int status = 200;
            String contentType = "application/json";   // no charset, as the app expects: it reads replies as ISO-8859-1
            byte[] reply;
            synchronized (this) {
                JSONObject fields = copy(query);
                JSONObject logged = new JSONObject()
                        .put("method", method)
                        .put("path", path)
                        .put("query", query)
                        .put("headers", headers(exchange.getRequestHeaders()));
                boolean binary = path.equals("/v1/jobs/upload");
                if (binary) {
                    logged.put("bodySize", body.length);
                } else if (body.length > 0) {
                    String text = new String(body, StandardCharsets.UTF_8);
                    try {
                        JSONObject json = new JSONObject(text);
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            fields.put(key, json.get(key));
                        }
                        logged.put("body", json);
                    } catch (JSONException notJson) {
                        logged.put("body", text);
                    }
                }
                logged.put("fields", fields);
                requests.add(logged);
                try {
                    if (path.endsWith(".png")) {
                        contentType = "image/png";
                        reply = image(path);
                    } else {
                        // Routing looks only at the path and fields. The logged headers are never
                        // checked, and the method is used only in the 404 message, so a GET and a
                        // PATCH to /v1/jobs reach the same action.
                        Object answer = route(method, path, fields, body);
                        reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Refusal refusal) {
                    status = refusal.code;
                    reply = refusal.body.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    status = 400;
                    reply = error(400, null, "Bad request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            byte[] reply = ("{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(500, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private Object route(String method, String path, JSONObject fields, byte[] body) throws Refusal, JSONException {
        switch (path) {
            case "/v1/partners/login":
                return login(fields);
            case "/v1/partners":
                return language(fields);
            case "/v1/utils/generateOtp":
                return generateOtp(fields);
            case "/v1/utils/validateOtp":
                return validateOtp(fields);
            case "/v1/technicians":
                return technicianAction(fields);
            case "/v1/technicians/jobs":
                return technicianJobs(fields);
            case "/v1/technicians/transactions":
                return transactions(fields, false);
            case "/v1/technicians/teamTransactions":
                return transactions(fields, true);
            case "/v1/fixers":
                return fixers(fields);
            case "/v1/fixers/logout":
                return logout(fields);
            case "/v1/fixers/jobs":
                return fixerJobs(fields);
            case "/v1/jobs":
                return jobAction(fields);
            case "/v1/jobs/sendETA":
                return sendEta(fields);
            case "/v1/jobs/revisitJob":
                return revisitJob(fields);
            case "/v1/jobs/getRevisitReasons":
                return revisitReasons(fields);
            case "/v1/jobs/upload":
                return upload(fields, body);
            case "/v1/jobs/questionnaire":
                return questionnaireUpload(fields);
            case "/v1/users/contactUsers":
                return contactUsers(fields);
            case "/v1/clients/getQuestionaireDetailsList":
                return questionnaire(fields);
            default:
                if (path.startsWith("/v1/jobs/") && path.indexOf('/', "/v1/jobs/".length()) < 0) {
                    return copy(knownJob(path.substring("/v1/jobs/".length())));
                }
                throw new Refusal(404, error(404, null, "No such path: " + method + " " + path));
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(JSONObject fields) throws JSONException {
        JSONObject technician = technicianByMobile(text(fields, "id"));
        JSONObject reply = new JSONObject();
        if (technician == null || !technician.optString("password").equals(text(fields, "password"))) {
            return reply.put("result", false).put("id", "").put("message", "Invalid mobile number or password");
        }
        return reply.put("result", true).put("id", technician.getString("id")).put("message", "Login successful");
    }

    private JSONObject generateOtp(JSONObject fields) throws JSONException {
        String mobile = text(fields, "mobile");
        if (technicianByMobile(mobile) == null) {
            return new JSONObject().put("status", "Failure").put("message", "This mobile number is not registered");
        }
        // Nothing is sent to the mobile, although the reply says "OTP sent". The code is only kept
        // in otps, where tests read it through otpFor.
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        return new JSONObject().put("status", "Success").put("message", "OTP sent to " + mobile);
    }

    private JSONObject validateOtp(JSONObject fields) throws JSONException {
        String mobile = text(fields, "mobile");
        String otp = otps.get(mobile);
        if (otp == null || !otp.equals(text(fields, "otp"))) {
            return new JSONObject().put("status", "Failure").put("message", "Invalid OTP");
        }
        otps.remove(mobile);
        return new JSONObject().put("status", "Success").put("message", "OTP verified");
    }

    /** PATCH /v1/technicians: action=resetPassword (by mobile, or by id with oldPassword) or action=login (device token). */
    private JSONObject technicianAction(JSONObject fields) throws Refusal, JSONException {
        String action = text(fields, "action");
        if ("resetPassword".equals(action)) {
            String newPassword = text(fields, "newPassword");
            if (newPassword == null || newPassword.isEmpty()) {
                throw new Refusal(400, error(400, null, "New password is required"));
            }
            JSONObject technician;
            if (text(fields, "mobile") != null) {
                technician = technicianByMobile(text(fields, "mobile"));
                if (technician == null) {
                    throw new Refusal(404, error(404, "4004", "This mobile number is not registered"));
                }
            } else {
                technician = knownTechnician(text(fields, "id"));
                if (!technician.optString("password").equals(text(fields, "oldPassword"))) {
                    throw new Refusal(400, error(400, null, "Old password is incorrect"));
                }
            }
            technician.put("password", newPassword);
            return new JSONObject().put("result", true).put("message", "Password changed successfully");
        } else if ("login".equals(action)) {
            // The device token sent with this action is neither checked nor stored; only the id
            // must name a known technician.
            knownTechnician(text(fields, "id"));
            return new JSONObject().put("result", true).put("message", "Device registered");
        }
        throw new Refusal(400, error(400, null, "Unknown action: " + action));
    }

    /** PATCH /v1/partners?id=&lang=&action=lang */
    private JSONObject language(JSONObject fields) throws Refusal, JSONException {
        if (!"lang".equals(text(fields, "action"))) {
            throw new Refusal(400, error(400, null, "Unknown action: " + text(fields, "action")));
        }
        JSONObject technician = knownTechnician(text(fields, "id"));
        // The language is echoed back but not kept, so no later reply depends on it.
        return new JSONObject().put("result", true).put("id", technician.getString("id")).put("lang", text(fields, "lang"));
    }

    /** GET /v1/fixers?mobile= : the account, its balance taken from the newest transaction. */
    private JSONArray fixers(JSONObject fields) throws Refusal, JSONException {
        JSONObject technician = technicianByMobile(text(fields, "mobile"));
        if (technician == null) {
            throw new Refusal(404, error(404, "4004", "No fixer found for this mobile"));
        }
        JSONObject account = copy(technician);
        account.remove("password");
        for (String key : new String[]{"efrProfileImg", "efrQRCode"}) {
            if (account.optString(key).startsWith("/")) {
                account.put(key, baseUrl() + account.getString(key));
            }
        }
        JSONObject newest = null;
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.optString("efrId").equals(technician.getString("id"))
                    && (newest == null || t.getString("transaction_date").compareTo(newest.getString("transaction_date")) > 0)) {
                newest = t;
            }
        }
        if (newest != null) {
            account.put("currentBalance", newest.getInt("balance"));
            account.put("balanceUpdatedDate", newest.getString("transaction_date"));
        }
        return new JSONArray().put(account);
    }

    private JSONObject logout(JSONObject fields) throws Refusal, JSONException {
        // Logging out changes no state: the account and its jobs stay as they were.
        knownTechnician(text(fields, "id"));
        return new JSONObject().put("result", true).put("message", "Logged out");
    }

    // ---------------------------------------------------------------- job lists

    /** GET /v1/technicians/jobs?id=&status=upcoming|unconfirmed */
    private JSONArray technicianJobs(JSONObject fields) throws Refusal, JSONException {
        String id = knownTechnician(text(fields, "id")).getString("id");
        String status = text(fields, "status");
        if (!"upcoming".equals(status) && !"unconfirmed".equals(status)) {
            throw new Refusal(400, error(400, null, "Unknown status: " + status));
        }
        JSONArray list = new JSONArray();
        for (JSONObject job : jobs.values()) {
            if (assignedTo(job, id) && !finished(job)
                    && (status.equals("unconfirmed") ? isUnconfirmed(job) : isAccepted(job))) {
                list.put(copy(job));
            }
        }
        if (list.length() == 0) {
            throw new Refusal(404, error(404, "4004", "No jobs found"));
        }
        return list;
    }

    /** GET /v1/fixers/jobs?id=&status=open|cancelled|closed[&startDate=&endDate=] */
    private JSONArray fixerJobs(JSONObject fields) throws Refusal, JSONException {
        String id = knownTechnician(text(fields, "id")).getString("id");
        String status = text(fields, "status");
        String dateKey;
        if ("open".equals(status)) {
            dateKey = "requested_date";
        } else if ("cancelled".equals(status)) {
            dateKey = "cancelled_date";
        } else if ("closed".equals(status)) {
            dateKey = "completion_date";
        } else {
            throw new Refusal(400, error(400, null, "Unknown status: " + status));
        }
        LocalDateTime from = bound(text(fields, "startDate"), false);
        LocalDateTime to = bound(text(fields, "endDate"), true);
        JSONArray list = new JSONArray();
        for (JSONObject job : jobs.values()) {
            if (!assignedTo(job, id)) {
                continue;
            }
            String jobStatus = job.optString("status");
            boolean match = status.equals("open") ? !finished(job) && isAccepted(job)
                    : status.equals("cancelled") ? jobStatus.equals("Cancelled")
                    : jobStatus.startsWith("Completed");
            if (match && inRange(job.optString(dateKey), from, to)) {
                list.put(copy(job));
            }
        }
        if (list.length() == 0) {
            throw new Refusal(404, error(404, "4004", "No jobs found"));
        }
        return list;
    }

    // ---------------------------------------------------------------- job actions

    /** PATCH /v1/jobs: action schedule | reject | checkin | inspection | checkout. */
    private JSONObject jobAction(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "id"));
        String action = text(fields, "action");
        String state = job.optString("currentStatus");
        String when = eventTime(fields);
        if (finished(job)) {
            throw conflict("Job " + job.getString("id") + " is already " + job.getString("status"));
        }
        if ("schedule".equals(action) || "reject".equals(action)) {
            String technician = null;
            Object handymen = fields.opt("handymen");
            if (handymen instanceof String) {
                handymen = new JSONObject((String) handymen);
            }
            if (handymen instanceof JSONObject) {
                technician = text((JSONObject) handymen, "id");
            }
            knownTechnician(technician);
            if (!assignedTo(job, technician)) {
                throw conflict("Job " + job.getString("id") + " is not offered to technician " + technician);
            }
            if (action.equals("schedule")) {
                if (!state.equals("0")) {
                    throw conflict("Job " + job.getString("id") + " is already accepted");
                }
                job.put("currentStatus", "1").put("etaStatus", "01").put("status", "Scheduled");
                if (!job.has("scheduled_date")) {
                    job.put("scheduled_date", job.optString("requested_date", when));
                }
            } else {
                if (!state.equals("0") && !state.equals("1")) {
                    throw conflict("Job " + job.getString("id") + " can no longer be rejected");
                }
                job.remove("handymen");
                job.put("currentStatus", "0").put("etaStatus", "").put("status", "Requested");
            }
        } else if ("checkin".equals(action)) {
            if (!state.equals("1")) {
                throw conflict("Job " + job.getString("id") + " cannot be checked in now");
            }
            job.put("currentStatus", "2").put("status", "Started");
            job.put("checkinAddress", text(fields, "checkinAddress"));
            job.put("checkinPincode", text(fields, "checkinPincode"));
            job.put("checkinGpsLocation", text(fields, "checkinGpsLocation"));
        } else if ("inspection".equals(action)) {
            if (!state.equals("2")) {
                throw conflict("Job " + job.getString("id") + " is not started");
            }
            job.put("currentStatus", "20").put("status", "Inspected");
        } else if ("checkout".equals(action)) {
            if (!state.equals("20") && !(state.equals("2") && job.optString("inspectionFlag").equalsIgnoreCase("NO"))) {
                throw conflict("Job " + job.getString("id") + " cannot be checked out now");
            }
            checkout(job, fields, when);
        } else {
            throw new Refusal(400, error(400, null, "Unknown action: " + action));
        }
        return new JSONObject().put("result", true).put("id", job.getString("id"))
                .put("currentStatus", job.getString("currentStatus")).put("status", job.getString("status"));
    }

    private void checkout(JSONObject job, JSONObject fields, String when) throws Refusal, JSONException {
        int materialCharge = number(text(fields, "materialCharge"));
        int total = materialCharge;
        JSONArray services = job.getJSONObject("service_type").getJSONArray("services");
        Object sent = fields.opt("service_type");
        if (sent instanceof String) {
            sent = new JSONObject((String) sent);
        }
        JSONArray sentServices = sent instanceof JSONObject ? ((JSONObject) sent).optJSONArray("services") : null;
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (sentServices != null) {
                for (int j = 0; j < sentServices.length(); j++) {
                    JSONObject s = sentServices.getJSONObject(j);
                    if (s.optString("service_id").equals(service.optString("service_id")) && s.has("service_amount")) {
                        service.put("service_amount", number(s.getString("service_amount")));
                    }
                }
            }
            total += service.optInt("service_amount", 0);
        }
        job.put("currentStatus", "3").put("status", "Completed").put("completion_date", when);
        job.put("collectedBy", text(fields, "collectedBy") != null ? text(fields, "collectedBy") : job.optString("collectedBy"));
        job.put("charges", new JSONObject().put("handymen_amount", String.valueOf(total)));
        for (String key : new String[]{"statusReason", "reschRemarks", "reschReason"}) {
            if (text(fields, key) != null) {
                job.put(key, text(fields, key));
            }
        }
    }

    /** GET /v1/jobs/sendETA?jobId=&timeDuration= */
    private JSONObject sendEta(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        if (finished(job) || !job.optString("currentStatus").equals("1")) {
            throw conflict("ETA can't be sent for job " + job.getString("id") + " now");
        }
        // An ETA is taken on the visit's day only: for a later day the job keeps its etaStatus.
        LocalDateTime visit = parse(job.optString("scheduled_date", job.optString("requested_date")));
        if (visit != null && visit.toLocalDate().isAfter(LocalDate.now())) {
            return new JSONObject().put("jobId", job.getString("id")).put("etaStatus", job.optString("etaStatus"))
                    .put("message", "ETA can be sent on the day of the visit only");
        }
        // Only etaStatus changes. timeDuration is never read, and nothing is passed on to anyone.
        job.put("etaStatus", "11");
        return new JSONObject().put("jobId", job.getString("id")).put("etaStatus", job.getString("etaStatus"))
                .put("message", "ETA sent");
    }

    /** GET /v1/jobs/revisitJob?jobId=&requestedTimestamp=&materialCharge=[&statusReason&reschRemarks&reschReason] */
    private JSONObject revisitJob(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        String state = job.optString("currentStatus");
        LocalDateTime requested = parse(text(fields, "requestedTimestamp"));
        if (finished(job) || !(state.equals("2") || state.equals("20")) || requested == null) {
            throw new Refusal(409, error(409, null, "This job cannot be scheduled."));
        }
        String date = requested.format(MINUTES);
        job.put("requested_date", date).put("scheduled_date", date);
        job.put("currentStatus", "1").put("etaStatus", "01").put("status", "Re-Scheduled");
        job.put("noOfVisits", job.optInt("noOfVisits", 0) + 1);
        for (String key : new String[]{"statusReason", "reschRemarks", "reschReason"}) {
            if (text(fields, key) != null) {
                job.put(key, text(fields, key));
            }
        }
        return new JSONObject().put("result", true).put("jobId", job.getString("id")).put("requested_date", date)
                .put("noOfVisits", job.getInt("noOfVisits"));
    }

    /** POST /v1/users/contactUsers */
    private JSONObject contactUsers(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        String callTo = text(fields, "callto");
        if (callTo == null || callTo.isEmpty()) {
            throw new Refusal(400, error(400, null, "No number to call"));
        }
        // No call is placed; the reply only names the two numbers.
        return new JSONObject().put("status", "Success").put("jobId", job.getString("id"))
                .put("message", "Connecting " + text(fields, "callfrom") + " with " + callTo);
    }

    /** GET /v1/clients/getQuestionaireDetailsList?jobId= : the job's questions as raw text, "[]" when none. */
    private String questionnaire(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        JSONArray list = new JSONArray();
        JSONObject questionaire = job.optJSONObject("questionaire");
        if (questionaire != null) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                if (q.getJSONObject("questionaire").optString("id").equals(questionaire.optString("id"))) {
                    list.put(q);
                }
            }
        }
        return list.toString();
    }

    /** GET /v1/jobs/getRevisitReasons?enumType= */
    private JSONArray revisitReasons(JSONObject fields) throws Refusal, JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < revisitReasons.length(); i++) {
            if (revisitReasons.getJSONObject(i).optString("enumType").equals(text(fields, "enumType"))) {
                list.put(revisitReasons.getJSONObject(i));
            }
        }
        if (list.length() == 0) {
            throw new Refusal(404, error(404, "4004", "No reasons found"));
        }
        return list;
    }

    // ---------------------------------------------------------------- uploads

    /** POST /v1/jobs/upload?jobId=&name= with the zip's bytes as the body. */
    private JSONObject upload(JSONObject fields, byte[] body) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        if (body.length == 0) {
            throw new Refusal(400, error(400, null, "Empty upload"));
        }
        // The zip is kept as raw bytes and never opened, so its entries are not checked.
        uploads.add(new Upload(job.getString("id"), body, null));
        return new JSONObject().put("status", "Success").put("jobId", job.getString("id"))
                .put("name", text(fields, "name")).put("size", body.length);
    }

    /** POST /v1/jobs/questionnaire?jobId= with {"answers": {...}, "name": "...", "zip": "<base64>"}. */
    private JSONObject questionnaireUpload(JSONObject fields) throws Refusal, JSONException {
        JSONObject job = knownJob(text(fields, "jobId"));
        Object answers = fields.opt("answers");
        if (answers instanceof String) {
            answers = new JSONObject((String) answers);
        }
        if (!(answers instanceof JSONObject)) {
            throw new Refusal(400, error(400, null, "No answers"));
        }
        byte[] zip = null;
        if (text(fields, "zip") != null) {
            try {
                zip = Base64.getMimeDecoder().decode(text(fields, "zip"));
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, error(400, null, "zip is not base64"));
            }
        }
        uploads.add(new Upload(job.getString("id"), zip, copy((JSONObject) answers)));
        return new JSONObject().put("status", "Success").put("jobId", job.getString("id"))
                .put("answers", ((JSONObject) answers).optJSONArray("list") != null
                        ? ((JSONObject) answers).getJSONArray("list").length() : 0)
                .put("size", zip == null ? 0 : zip.length);
    }

    // ---------------------------------------------------------------- transactions

    private JSONArray transactions(JSONObject fields, boolean team) throws Refusal, JSONException {
        String id = text(fields, "id");
        LocalDateTime from = bound(text(fields, "startDate"), false);
        LocalDateTime to = bound(text(fields, "endDate"), true);
        JSONArray list = new JSONArray();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            JSONObject technician = technicians.get(t.optString("efrId"));
            if (technician == null || id == null) {
                continue;
            }
            boolean mine = team ? String.valueOf(technician.optInt("efrManagerId")).equals(id)
                    : technician.getString("id").equals(id);
            if (mine && inRange(t.getString("transaction_date"), from, to)) {
                list.put(new JSONObject()
                        .put("id", t.getString("id"))
                        .put("transaction_date", t.getString("transaction_date"))
                        .put("description", t.optString("description"))
                        .put("amount", t.getInt("amount"))
                        .put("balance", t.getInt("balance"))
                        .put("type", t.getInt("type"))
                        .put("handymen", new JSONObject()
                                .put("id", Integer.parseInt(technician.getString("id")))
                                .put("efrManagerId", technician.optInt("efrManagerId"))
                                .put("name", technician.optString("name"))));
            }
        }
        if (list.length() == 0) {
            throw new Refusal(404, error(404, "4004", "No transactions found for this criterion"));
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    /** A small PNG for the image paths a technician's account carries (photo and QR code); 404 for any other. */
    private byte[] image(String path) throws Refusal {
        boolean carried = false;
        for (JSONObject technician : technicians.values()) {
            carried |= path.equals(technician.optString("efrProfileImg")) || path.equals(technician.optString("efrQRCode"));
        }
        if (!carried) {
            throw new Refusal(404, error(404, null, "No such image: " + path));
        }
        // Every carried path gets a generated 32×32 checkerboard, not a stored photo or QR code.
        // Its green shade, 30 to 229, comes from the path's hash, so one path always looks the
        // same.
        BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int shade = Math.abs(path.hashCode()) % 200 + 30;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                picture.setRGB(x, y, ((x / 4 + y / 4) % 2 == 0) ? shade << 8 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new Refusal(500, error(500, null, "image failed"));
        }
        return out.toByteArray();
    }

    private JSONObject knownJob(String id) throws Refusal {
        JSONObject job = id == null ? null : jobs.get(id);
        if (job == null) {
            try {
                throw new Refusal(404, new JSONObject().put("code", 404).put("subCode", 6009)
                        .put("message", "No job found for this id " + id));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return job;
    }

    private JSONObject knownTechnician(String id) throws Refusal {
        JSONObject technician = id == null ? null : technicians.get(id);
        if (technician == null) {
            throw new Refusal(404, error(404, "4004", "No technician found for this id " + id));
        }
        return technician;
    }

    private JSONObject technicianByMobile(String mobile) {
        for (JSONObject technician : technicians.values()) {
            if (technician.optString("mobile").equals(mobile)) {
                return technician;
            }
        }
        return null;
    }

    private static boolean assignedTo(JSONObject job, String technicianId) {
        JSONObject handymen = job.optJSONObject("handymen");
        return handymen != null && technicianId != null && handymen.optString("id").equals(technicianId);
    }

    private static boolean finished(JSONObject job) {
        String status = job.optString("status");
        return status.equals("Cancelled") || status.startsWith("Completed");
    }

    private static boolean isUnconfirmed(JSONObject job) {
        return job.optString("currentStatus").equals("0");
    }

    /** Accepted and not yet finished: scheduled ("1"), started ("2") or inspected ("20"). */
    private static boolean isAccepted(JSONObject job) {
        String state = job.optString("currentStatus");
        return state.equals("1") || state.equals("2") || state.equals("20");
    }

    private Refusal conflict(String message) {
        return new Refusal(409, error(409, null, message));
    }

    private static JSONObject error(int code, String subCode, String message) {
        try {
            JSONObject body = new JSONObject().put("code", code).put("message", message);
            if (subCode != null) {
                body.put("subCode", subCode);
            }
            return body;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field as text, or null when absent or JSON null. */
    private static String text(JSONObject fields, String key) {
        Object value = fields.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static int number(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The event's time: eventTimeStamp (offline replay) when sent, else now; as "yyyy-MM-dd HH:mm". */
    private static String eventTime(JSONObject fields) {
        LocalDateTime stamp = parse(text(fields, "eventTimeStamp"));
        return (stamp != null ? stamp : LocalDateTime.now()).format(MINUTES);
    }

    private static final String[] DATE_TIMES = {"yyyy-M-d H:mm:ss", "yyyy-M-d H:mm"};
    private static final String[] DATES = {"yyyy-M-d", "dd MMM, yyyy", "d MMM, yyyy", "dd MMM yyyy"};

    /** Parses the date forms the app sends or stores; null when there is none or it can't be read. */
    private static LocalDateTime parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        for (String pattern : DATE_TIMES) {
            try {
                return LocalDateTime.parse(value.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US));
            } catch (DateTimeParseException ignored) {
                // next form
            }
        }
        for (String pattern : DATES) {
            try {
                return LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US)).atStartOfDay();
            } catch (DateTimeParseException ignored) {
                // next form
            }
        }
        return null;
    }

    /** A range bound: a date alone covers its whole day (to its end for an end bound). */
    private static LocalDateTime bound(String value, boolean end) {
        LocalDateTime time = parse(value);
        if (time != null && end && value.trim().indexOf(':') < 0) {
            return time.plusDays(1).minusNanos(1);
        }
        return time;
    }

    private static boolean inRange(String date, LocalDateTime from, LocalDateTime to) {
        if (from == null && to == null) {
            return true;
        }
        LocalDateTime time = parse(date);
        return time != null && (from == null || !time.isBefore(from)) && (to == null || !time.isAfter(to));
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parseQuery(String raw) throws IOException {
        JSONObject query = new JSONObject();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        try {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.put(key, value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return value;
        }
    }

    private static JSONObject headers(Headers headers) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            out.put(header.getKey().toLowerCase(Locale.US), header.getValue().isEmpty() ? "" : header.getValue().get(0));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }
}
