/*
 * Opens and builds the local SQLite file easyFixUsers.db at schema version 11, holding the twelve
 * tables whose names and columns the contract classes describe. onCreate issues one CREATE TABLE
 * IF NOT EXISTS per table. onUpgrade drops every table, plus CheckDetails, then calls onCreate, so
 * a version bump rebuilds the schema empty. Every column is TEXT except four untyped
 * OfflineStorage columns, and no table declares a key.
 */
package velterel.channelplay.easyfix.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersDatabaseHelper extends SQLiteOpenHelper {


    public UsersDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 11 with the version stored in the file: a new file runs
        // onCreate, and a lower stored version runs onUpgrade. The null factory means default
        // cursors.
        super(context, "easyFixUsers.db", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // One try wraps all statements, so a failing CREATE stops the ones after it. The exception
        // is printed and swallowed, SQLiteOpenHelper still records version 11, and onCreate does
        // not run again for this file.
        try {
            // IF NOT EXISTS lets onCreate run again after onUpgrade's drops without error. Every
            // column is NOT NULL, so a row that omits one or sets it to null fails with a
            // constraint error.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS UpComingJobs (efrId TEXT NOT NULL, jobId " +
                    "TEXT NOT NULL, date TEXT NOT NULL, createdOn TEXT NOT NULL, service TEXT NOT NULL, " +
                    "description TEXT NOT NULL, jobStatus TEXT NOT NULL, requestedBy TEXT NOT NULL, cost " +
                    "TEXT NOT NULL, rating TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, " +
                    "phoneNumber TEXT NOT NULL, customerId TEXT NOT NULL, collectedBy TEXT NOT NULL, " +
                    "services TEXT NOT NULL, clientId TEXT NOT NULL, etaStatus TEXT NOT NULL, currentStatus TEXT " +
                    "NOT NULL, inspectionFlag TEXT NOT NULL, serviceTypeToolNames TEXT NOT NULL, latLng " +
                    "TEXT NOT NULL)");

            // OpenJobs, CancelledJobs and CompletedJobs share this four-column layout.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS OpenJobs (efrId TEXT NOT NULL, jobId TEXT " +
                    "NOT NULL, clientId TEXT NOT NULL, date TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CancelledJobs (efrId TEXT NOT NULL, " +
                    "jobId TEXT NOT NULL, clientId TEXT NOT NULL, date TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CompletedJobs (efrId TEXT NOT NULL, " +
                    "jobId TEXT NOT NULL, clientId TEXT NOT NULL, date TEXT NOT NULL)");

            // Same 22 columns as UpComingJobs, Unconfirmed and Revisit. Numbers such as cost and
            // rating are stored as text, so ORDER BY cost puts "100" before "25".
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS JobDetails (efrId TEXT NOT NULL, " +
                    "jobId TEXT NOT NULL, date TEXT NOT NULL, createdOn TEXT NOT NULL, service TEXT " +
                    "NOT NULL, description TEXT NOT NULL, jobStatus TEXT NOT NULL, requestedBy TEXT " +
                    "NOT NULL, cost TEXT NOT NULL, rating TEXT NOT NULL, name TEXT NOT NULL, address " +
                    "TEXT NOT NULL, phoneNumber TEXT NOT NULL, customerId TEXT NOT NULL, collectedBy " +
                    "TEXT NOT NULL, services TEXT NOT NULL, clientId TEXT NOT NULL, etaStatus TEXT " +
                    "NOT NULL, currentStatus TEXT NOT NULL, inspectionFlag TEXT NOT NULL, " +
                    "serviceTypeToolNames TEXT NOT NULL, latLng TEXT NOT NULL)");


            // checkOutObject, imagePath, checkInTime and checkOutTime have no type or constraint,
            // so they accept null and keep whatever storage class is inserted.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS OfflineStorage (efrId TEXT NOT NULL, " +
                    "jobId TEXT NOT NULL, clientId TEXT NOT NULL, checkOutObject, imagePath, " +
                    "checkInTime, checkOutTime, checkStatus TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Unconfirmed (efrId TEXT NOT NULL, jobId " +
                    "TEXT NOT NULL, date TEXT NOT NULL, createdOn TEXT NOT NULL, service TEXT NOT NULL, " +
                    "description TEXT NOT NULL, jobStatus TEXT NOT NULL, requestedBy TEXT NOT NULL, cost " +
                    "TEXT NOT NULL, rating TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, " +
                    "phoneNumber TEXT NOT NULL, customerId TEXT NOT NULL, collectedBy TEXT NOT NULL, " +
                    "services TEXT NOT NULL, clientId TEXT NOT NULL, etaStatus TEXT NOT NULL, currentStatus TEXT " +
                    "NOT NULL, inspectionFlag TEXT NOT NULL, serviceTypeToolNames TEXT NOT NULL, latLng " +
                    "TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Revisit (efrId TEXT NOT NULL, jobId " +
                    "TEXT NOT NULL, date TEXT NOT NULL, createdOn TEXT NOT NULL, service TEXT NOT NULL, " +
                    "description TEXT NOT NULL, jobStatus TEXT NOT NULL, requestedBy TEXT NOT NULL, cost " +
                    "TEXT NOT NULL, rating TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, " +
                    "phoneNumber TEXT NOT NULL, customerId TEXT NOT NULL, collectedBy TEXT NOT NULL, " +
                    "services TEXT NOT NULL, clientId TEXT NOT NULL, etaStatus TEXT NOT NULL, currentStatus TEXT " +
                    "NOT NULL, inspectionFlag TEXT NOT NULL, serviceTypeToolNames TEXT NOT NULL, latLng " +
                    "TEXT NOT NULL)");

            // No efrId here; OfflineInspection and RevisitReason share this three-column layout.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS OfflineInspection (jobId TEXT NOT NULL" +
                    ", clientId TEXT NOT NULL, imagePath TEXT NOT NULL)");

            // TransactionHistory and TeamTransaction are declared identically, with amounts and
            // balances as text.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TransactionHistory (efrId TEXT NOT NULL" +
                    ", easyFixerName TEXT NOT NULL, managerId TEXT NOT NULL, transactionId TEXT NOT NULL, " +
                    "date TEXT NOT NULL, description TEXT NOT NULL, amount TEXT NOT NULL" +
                    ", balanceBefore TEXT NOT NULL, balanceAfter TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TeamTransaction (efrId TEXT NOT NULL" +
                    ", easyFixerName TEXT NOT NULL, managerId TEXT NOT NULL, transactionId TEXT NOT NULL, " +
                    "date TEXT NOT NULL, description TEXT NOT NULL, amount TEXT NOT NULL" +
                    ", balanceBefore TEXT NOT NULL, balanceAfter TEXT NOT NULL)");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS RevisitReason (jobId TEXT NOT NULL, " +
                    "clientId TEXT NOT NULL, imagePath TEXT NOT NULL)");

        }catch (SQLException sqle){
            // The printed stack trace is the only record of the failure; callers see no exception.
            sqle.printStackTrace();
        }
    }

    // Any version increase drops every table and recreates the schema.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With no migration, every stored row is lost on a bump; for example, moving from 10 to 11
        // empties all tables.
        if(newVersion > oldVersion){
            db.execSQL("DROP TABLE IF EXISTS UpComingJobs");
            db.execSQL("DROP TABLE IF EXISTS OpenJobs");
            db.execSQL("DROP TABLE IF EXISTS CancelledJobs");
            db.execSQL("DROP TABLE IF EXISTS CompletedJobs");
            db.execSQL("DROP TABLE IF EXISTS TransactionHistory");
            db.execSQL("DROP TABLE IF EXISTS JobDetails");
            // IF EXISTS lets each drop succeed when a table is absent, as CheckDetails is in a
            // file built by this onCreate.
            db.execSQL("DROP TABLE IF EXISTS CheckDetails");
            db.execSQL("DROP TABLE IF EXISTS Unconfirmed");
            db.execSQL("DROP TABLE IF EXISTS Revisit");
            db.execSQL("DROP TABLE IF EXISTS OfflineStorage");
            db.execSQL("DROP TABLE IF EXISTS OfflineInspection");
            db.execSQL("DROP TABLE IF EXISTS TeamTransaction");
            db.execSQL("DROP TABLE IF EXISTS RevisitReason");
            // Runs inside the same upgrade transaction as the drops and rebuilds the twelve tables
            // empty; a failure in it is swallowed as in onCreate.
            onCreate(db);
        }
    }
}
