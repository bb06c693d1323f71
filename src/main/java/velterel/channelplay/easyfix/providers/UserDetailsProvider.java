/*
 * Serves the app's SQLite tables to other components through an Android ContentProvider, with one
 * integer code per table URI from a static UriMatcher. Each of delete, getType, insert, query and
 * update switches on the matched code, picks the table by name, and throws
 * IllegalArgumentException for any URI with no case. Six job tables also have item URIs with a
 * trailing id segment. For these, the contract class's extractId reads the id, and
 * prependSelectionArg binds it to a leading "jobId = ?" ahead of the caller's own arguments. The
 * database helper is created once in onCreate and shared by every later call.
 */
package velterel.channelplay.easyfix.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import velterel.channelplay.easyfix.contracts.CancelledJobsContract;
import velterel.channelplay.easyfix.contracts.CheckDetailsContract;
import velterel.channelplay.easyfix.contracts.CompletedJobsContract;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineInspectionContract;
import velterel.channelplay.easyfix.contracts.RevisitReasonContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.contracts.RevisitContract;
import velterel.channelplay.easyfix.contracts.TeamTransactionContract;
import velterel.channelplay.easyfix.contracts.TransactionHistoryContract;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.database.UsersDatabaseHelper;

public class UserDetailsProvider extends ContentProvider{
	/**
	 * Built once when the class loads. The codes it assigns are the only link between a URI and
	 * the case labels in every method below, so a code changed here must change in all five
	 * switches.
	 */
	private static final UriMatcher URI_MATCHER = buildUriMatcher();
	/**
	 * The authority literal here is repeated in buildUriMatcher and in every MIME string in
	 * getType. A URI built from this constant only matches if all of these stay identical.
	 */
	public static final Uri	CONTENT_URI = Uri.parse("content://in.easyfix.partners.easyFixDataBaseAuthority");

	/**
	 * Null until onCreate runs. Every data method dereferences it without a check, so all of them
	 * depend on onCreate having been called first.
	 */
	public UsersDatabaseHelper dbHelper;

	private static UriMatcher buildUriMatcher() {
		// Any URI not added below, including the bare authority, matches as NO_MATCH (-1). Every
		// switch sends that value to its default branch, which throws.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "in.easyfix.partners.easyFixDataBaseAuthority";
		matcher.addURI(authority, "UpComingJobs", 1);
		// The "*" wildcard matches exactly one path segment of any text. "UpComingJobs/42" gives
		// code 2, while "UpComingJobs/42/x" matches nothing. The numeric codes do not follow the
		// order of registration; only the number itself matters to the switches.
		matcher.addURI(authority, "UpComingJobs/*", 2);
		matcher.addURI(authority, "Unconfirmed", 12);
		matcher.addURI(authority, "Unconfirmed/*", 13);
		matcher.addURI(authority, "Revisit", 14);
		matcher.addURI(authority, "Revisit/*", 15);
		matcher.addURI(authority, "OpenJobs", 3);
		matcher.addURI(authority, "OpenJobs/*", 4);
		matcher.addURI(authority, "CancelledJobs", 5);
		matcher.addURI(authority, "CancelledJobs/*", 6);
		matcher.addURI(authority, "CompletedJobs", 7);
		matcher.addURI(authority, "CompletedJobs/*", 8);
		matcher.addURI(authority, "TransactionHistory", 9);
		// From here on, each table has only a directory pattern. A URI with an id segment for one
		// of these tables, such as "JobDetails/5", is unmatched and throws.
		matcher.addURI(authority, "JobDetails", 10);
		matcher.addURI(authority, "CheckDetails", 11);
        matcher.addURI(authority, "OfflineStorage", 16);
		matcher.addURI(authority, "OfflineInspection", 17);
		matcher.addURI(authority, "TeamTransaction", 18);
		matcher.addURI(authority, "RevisitReason", 19);
		
		return matcher;
	}

	// Puts the job id from the uri in front of the caller's selection arguments,
	// matching the "jobId = ?" that precedes the caller's selection.
	private static String[] prependSelectionArg(final String arg, final String[] selectionArgs) {
		// A null array from the caller yields a one-element array holding just the id, which fits
		// the bare "jobId = ?" clause.
		if (selectionArgs == null) {
			return new String[] { arg };
		}
		// Example: arg "42" with selectionArgs {"open"} gives {"42", "open"}. The caller's values
		// shift one place right, keeping their order for the placeholders that follow the id.
		final String[] args = new String[selectionArgs.length + 1];
		args[0] = arg;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		String where;
		// The writable database is requested before the URI is matched, so an unknown URI still
		// opens the database before the exception is thrown.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int retVal;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			retVal = db.delete("UpComingJobs", selection, selectionArgs);
				break;
			case 2:
				String upcomingJobId;
				upcomingJobId = UpComingJobsContract.UpComingJobsColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				// Example: selection "status = ?" becomes "jobId = ? AND (status = ? )" with
				// arguments {id, status}. A null or empty selection leaves only "jobId = ?". The
				// parentheses keep an OR inside the caller's selection from widening the match
				// beyond this id.
				retVal = db.delete("UpComingJobs", where, prependSelectionArg(upcomingJobId, selectionArgs));
				break;
			case 12:
				retVal = db.delete("Unconfirmed", selection, selectionArgs);
				break;
			case 13:
				String id;
				id = UnconfirmedContract.UnconfirmedColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				retVal = db.delete("Unconfirmed", where, prependSelectionArg(id, selectionArgs));
				break;
			case 14:
				retVal = db.delete("Revisit", selection, selectionArgs);
				break;
			case 15:
				String jobId;
				jobId = RevisitContract.RevisitColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				retVal = db.delete("Revisit", where, prependSelectionArg(jobId, selectionArgs));
				break;
			case 3:
				retVal = db.delete("OpenJobs", selection, selectionArgs);
				break;
			case 4:
				String openJobId;
				openJobId = OpenJobsContract.OpenJobsColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				retVal = db.delete("OpenJobs", where, prependSelectionArg(openJobId, selectionArgs));
				break;
			case 5:
				retVal = db.delete("CancelledJobs", selection, selectionArgs);
				break;
			case 6:
				String cancelledJobId;
				cancelledJobId = CancelledJobsContract.CancelledJobsColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				retVal = db.delete("CancelledJobs", where,	prependSelectionArg(cancelledJobId, selectionArgs));
				break;
			case 7:
				retVal = db.delete("CompletedJobs", selection, selectionArgs);
				break;
			case 8:
				String completedJobId;
				completedJobId = CompletedJobsContract.CompletedJobsColumns.extractId(uri);
				where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
				retVal = db.delete("CompletedJobs", where, prependSelectionArg(completedJobId, selectionArgs));
				break;
			case 9:
				retVal = db.delete("TransactionHistory", selection, selectionArgs);
				break;
			case 10:
				retVal = db.delete("JobDetails", selection, selectionArgs);
				break;
			case 11:
				retVal = db.delete("CheckDetails", selection, selectionArgs);
				break;
            case 16:
                retVal = db.delete("OfflineStorage", selection, selectionArgs);
				break;
			case 17:
				retVal = db.delete("OfflineInspection", selection, selectionArgs);
				break;
			case 18:
				retVal = db.delete("TeamTransaction", selection, selectionArgs);
				break;
			case 19:
				retVal = db.delete("RevisitReason", selection, selectionArgs);
				break;
			default:
				// Reached both by unmatched URIs and by any code registered in the matcher that
				// has no case in this method.
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return retVal;
	}

	@Override
	public String getType(final Uri uri) {
		String retVal;
		switch (URI_MATCHER.match(uri)) {
			case 1:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.UpComingJobs";
				break;
			case 2:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.UpComingJobs";
				break;
			case 12:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.Unconfirmed";
				break;
			case 13:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.Unconfirmed";
				break;
			case 14:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.Revisit";
				break;
			case 15:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.Revisit";
				break;
			case 3:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.OpenJobs";
				break;
			case 4:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.OpenJobs";
				break;
			case 5:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.CancelledJobs";
				break;
			case 6:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.CancelledJobs";
				break;
			case 7:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.CompletedJobs";
				break;
			case 8:
				retVal = "vnd.android.cursor.item/vnd.in.easyfix.partners.easyFixDataBaseAuthority.CompletedJobs";
				break;
			case 9:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.TransactionHistory";
				break;
			case 10:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.JobDetails";
				break;
			case 11:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.CheckDetails";
				break;
            case 16:
                retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.OfflineStorage";
				break;
			case 17:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.OfflineInspection";
				break;
			case 18:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.TeamTransaction";
				break;
			case 19:
				retVal = "vnd.android.cursor.dir/vnd.in.easyfix.partners.easyFixDataBaseAuthority.RevisitReason";
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return retVal;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// insertOrThrow raises an SQLException when the row cannot be inserted, rather than
		// returning -1. For that reason no row id is checked, and a failed insert never reaches
		// the URI-building step.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri retVal;
		switch (URI_MATCHER.match(uri)) {
            case 1:
                db.insertOrThrow("UpComingJobs", null, values);
                // The returned URI comes from the request URI's string through the contract's
                // buildPathUri, not from the new row id. Callers should not expect it to carry
                // that id.
                retVal = UpComingJobsContract.UpComingJobsColumns.buildPathUri(uri.toString());
                break;
            case 12:
                db.insertOrThrow("Unconfirmed", null, values);
                retVal = UnconfirmedContract.UnconfirmedColumns.buildPathUri(uri.toString());
                break;
            case 14:
                db.insertOrThrow("Revisit", null, values);
                retVal = RevisitContract.RevisitColumns.buildPathUri(uri.toString());
                break;
            case 3:
                db.insertOrThrow("OpenJobs", null, values);
                retVal = OpenJobsContract.OpenJobsColumns.buildPathUri(uri.toString());
                break;
            case 5:
                db.insertOrThrow("CancelledJobs", null, values);
                retVal = CancelledJobsContract.CancelledJobsColumns.buildPathUri(uri.toString());
                break;
            case 7:
                db.insertOrThrow("CompletedJobs", null, values);
                retVal = CompletedJobsContract.CompletedJobsColumns.buildPathUri(uri.toString());
                break;
            case 9:
                db.insertOrThrow("TransactionHistory", null, values);
                retVal = TransactionHistoryContract.TransactionHistoryColumns.buildPathUri(uri.toString());
                break;
            case 10:
                db.insertOrThrow("JobDetails", null, values);
                retVal = JobDetailsContract.JobDetailsColumns.buildPathUri(uri.toString());
                break;
            case 11:
                db.insertOrThrow("CheckDetails", null, values);
                // Unlike the other tables, this one builds its URI directly through the contract
                // class rather than through a nested columns class.
                retVal = CheckDetailsContract.buildPathUri(uri.toString());
                break;
            case 16:
                db.insertOrThrow("OfflineStorage", null, values);
                retVal = OfflineStorageContract.OfflineStorageColumns.buildPathUri(uri.toString());
                break;
            case 17:
                db.insertOrThrow("OfflineInspection", null, values);
                retVal = OfflineInspectionContract.OfflineInspectionColumns.buildPathUri(uri.toString());
                break;
            case 18:
                db.insertOrThrow("TeamTransaction", null, values);
                retVal = TeamTransactionContract.TeamTransactionColumns.buildPathUri(uri.toString());
                break;
            case 19:
                db.insertOrThrow("RevisitReason", null, values);
                retVal = RevisitReasonContract.RevisitReasonColumns.buildPathUri(uri.toString());
                break;
            // Only directory URIs are accepted for insert. Every item-URI code, for example
            // "OpenJobs/7" with code 4, lands here and throws.
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return retVal;
	}

	@Override
	public boolean onCreate() {
		// Only the helper object is created here. Each data method asks it for a readable or
		// writable database on every call.
		dbHelper = new UsersDatabaseHelper(getContext());
		// Returning true tells the framework the provider loaded successfully.
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// Queries use the readable database, while delete, insert and update request the writable
		// one.
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder qb;
		// Starts as the caller's arguments and is replaced only in the item-URI cases, where the
		// id must be bound ahead of them.
		String[] args = selectionArgs;
		switch (URI_MATCHER.match(uri)) {
			case 2:
				qb = new SQLiteQueryBuilder();
				qb.setTables("UpComingJobs");
				String upcomingJobId = UpComingJobsContract.UpComingJobsColumns.extractId(uri);
				// SQLiteQueryBuilder puts this clause before the caller's selection, joining them
				// as "(jobId = ?) AND (selection)". The id therefore fills the first placeholder,
				// which is why prependSelectionArg puts it at index 0.
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(upcomingJobId, selectionArgs);
				break;
			case 1:
				// For directory URIs no WHERE clause is appended, so the caller's selection alone
				// filters the rows, and a null selection returns the whole table.
				qb = new SQLiteQueryBuilder();
				qb.setTables("UpComingJobs");
				break;
			case 13:
				qb = new SQLiteQueryBuilder();
				qb.setTables("Unconfirmed");
				String id = UnconfirmedContract.UnconfirmedColumns.extractId(uri);
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(id, selectionArgs);
				break;
			case 12:
				qb = new SQLiteQueryBuilder();
				qb.setTables("Unconfirmed");
				break;
			case 15:
				qb = new SQLiteQueryBuilder();
				qb.setTables("Revisit");
				String jobId = RevisitContract.RevisitColumns.extractId(uri);
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(jobId, selectionArgs);
				break;
			case 14:
				qb = new SQLiteQueryBuilder();
				qb.setTables("Revisit");
				break;
			case 4:
				qb = new SQLiteQueryBuilder();
				qb.setTables("OpenJobs");
				String openJobId = OpenJobsContract.OpenJobsColumns.extractId(uri);
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(openJobId, selectionArgs);
				break;
			case 3:
				qb = new SQLiteQueryBuilder();
				qb.setTables("OpenJobs");
				break;
			case 6:
				qb = new SQLiteQueryBuilder();
				qb.setTables("CancelledJobs");
				String cancelledJobId = CancelledJobsContract.CancelledJobsColumns.extractId(uri);
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(cancelledJobId, selectionArgs);
				break;
			case 5:
				qb = new SQLiteQueryBuilder();
				qb.setTables("CancelledJobs");
				break;
			case 8:
				qb = new SQLiteQueryBuilder();
				qb.setTables("CompletedJobs");
				String completedJobId = CompletedJobsContract.CompletedJobsColumns.extractId(uri);
				qb.appendWhere("jobId = ?");
				args = prependSelectionArg(completedJobId, selectionArgs);
				break;
			case 7:
				qb = new SQLiteQueryBuilder();
				qb.setTables("CompletedJobs");
				break;
			case 9:
				qb = new SQLiteQueryBuilder();
				qb.setTables("TransactionHistory");
				break;
			case 10:
				qb = new SQLiteQueryBuilder();
				qb.setTables("JobDetails");
				break;
			case 11:
				qb = new SQLiteQueryBuilder();
				qb.setTables("CheckDetails");
				break;
			case 16:
				qb = new SQLiteQueryBuilder();
				qb.setTables("OfflineStorage");
				break;
			case 17:
				qb = new SQLiteQueryBuilder();
				qb.setTables("OfflineInspection");
				break;
			case 18:
				qb = new SQLiteQueryBuilder();
				qb.setTables("TeamTransaction");
				break;
			case 19:
				qb = new SQLiteQueryBuilder();
				qb.setTables("RevisitReason");
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// No GROUP BY or HAVING is applied, and the projection and sortOrder pass through
		// unchanged. The caller owns the returned cursor and must close it.
		final Cursor retVal = qb.query(db, projection, selection, args, null, null, sortOrder);

		return retVal;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int retVal;
		String table;
		switch (URI_MATCHER.match(uri)) {
		case 2:
			String upcomingJobId = UpComingJobsContract.UpComingJobsColumns.extractId(uri);
			table = "UpComingJobs";
			// Builds the clause exactly as delete does: the id placeholder first and the caller's
			// selection in parentheses after it. The id is prepended to the arguments so
			// placeholder order and argument order stay aligned.
			String upcomingWhere = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
			retVal = db.update(table, values, upcomingWhere, prependSelectionArg(upcomingJobId, selectionArgs));
			break;
		case 1:
			table = "UpComingJobs";
			// Directory updates apply the values to every row matching the caller's selection, or
			// to all rows if the selection is null.
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 13:
			String id = UnconfirmedContract.UnconfirmedColumns.extractId(uri);
			table = "Unconfirmed";
			String where = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
			retVal = db.update(table, values, where, prependSelectionArg(id, selectionArgs));
			break;
		case 12:
			table = "Unconfirmed";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 15:
			String jobId = RevisitContract.RevisitColumns.extractId(uri);
			table = "Revisit";
			String revisitWhere = "jobId = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + " )" : "");
			retVal = db.update(table, values, revisitWhere, prependSelectionArg(jobId, selectionArgs));
			break;
		case 14:
			table = "Revisit";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		// The remaining tables all follow the same pattern. The selection and arguments go
		// straight to SQLiteDatabase.update against the table named in the case.
		case 3:
			table = "OpenJobs";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 5:
			table = "CancelledJobs";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 7:
			table = "CompletedJobs";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 9:
			table = "TransactionHistory";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 10:
			table = "JobDetails";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 11:
			table = "CheckDetails";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 16:
            table = "OfflineStorage";
            retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 17:
			table = "OfflineInspection";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 18:
			table = "TeamTransaction";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		case 19:
			table = "RevisitReason";
			retVal = db.update(table, values, selection, selectionArgs);
			break;
		default:
			// Unmatched URIs and unhandled item URIs both end here. The exception message includes
			// the full URI.
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return retVal;
	}

}
