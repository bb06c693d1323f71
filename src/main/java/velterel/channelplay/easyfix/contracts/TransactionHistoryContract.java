/*
 * Names the TransactionHistory table for provider calls: its URI, nine column names and a
 * child-URI builder. The columns match the TransactionHistory schema in UsersDatabaseHelper, where
 * every column is TEXT NOT NULL.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class TransactionHistoryContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/TransactionHistory");

    /**
     * Cursor indices follow this array: transactionId 0, amount 3, balanceAfter 5, managerId 8;
     * BaseColumns._ID is not among them.
     */
    public static final String[] projectionColumns = new String[] {
            TransactionHistoryColumns.TRANSACTION_ID,
            TransactionHistoryColumns.DATE,
            TransactionHistoryColumns.DESCRIPTION,
            TransactionHistoryColumns.AMOUNT,
            TransactionHistoryColumns.BALANCE_BEFORE,
            TransactionHistoryColumns.BALANCE_AFTER,
            TransactionHistoryColumns.EFR_ID,
            TransactionHistoryColumns.EASY_FIXER_NAME,
            TransactionHistoryColumns.MANAGER_ID
    };

    public static class TransactionHistoryColumns implements BaseColumns{

        public static final String TRANSACTION_ID = "transactionId";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String AMOUNT = "amount";
        /**
         * balanceBefore and balanceAfter are text in the table, so any arithmetic between them and
         * amount needs the values parsed first.
         */
        public static final String BALANCE_BEFORE = "balanceBefore";
        public static final String BALANCE_AFTER = "balanceAfter";
        public static final String EFR_ID = "efrId";
        public static final String EASY_FIXER_NAME = "easyFixerName";
        public static final String MANAGER_ID = "managerId";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("TransactionHistory")
                .build();

        /**
         * Appends path without encoding, so a value containing a slash yields extra segments.
         */
        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
