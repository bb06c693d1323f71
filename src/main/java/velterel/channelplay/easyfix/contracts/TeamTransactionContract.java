/*
 * Names the TeamTransaction table for provider calls: its URI, nine column names and a child-URI
 * builder. The names match the TeamTransaction table in UsersDatabaseHelper, which has the same
 * nine columns as TransactionHistory.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class TeamTransactionContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/TeamTransaction");

    /**
     * Index order for a cursor using this projection runs from transactionId at 0 to managerId at
     * 8; the table itself begins with efrId.
     */
    public static final String[] projectionColumns = new String[] {
            TeamTransactionColumns.TRANSACTION_ID,
            TeamTransactionColumns.DATE,
            TeamTransactionColumns.DESCRIPTION,
            TeamTransactionColumns.AMOUNT,
            TeamTransactionColumns.BALANCE_BEFORE,
            TeamTransactionColumns.BALANCE_AFTER,
            TeamTransactionColumns.EFR_ID,
            TeamTransactionColumns.EASY_FIXER_NAME,
            TeamTransactionColumns.MANAGER_ID
    };

    public static class TeamTransactionColumns implements BaseColumns{

        public static final String TRANSACTION_ID = "transactionId";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        /**
         * amount and both balance columns are stored as TEXT, so sorting by them compares strings:
         * "100" sorts before "20".
         */
        public static final String AMOUNT = "amount";
        public static final String BALANCE_BEFORE = "balanceBefore";
        public static final String BALANCE_AFTER = "balanceAfter";
        public static final String EFR_ID = "efrId";
        public static final String EASY_FIXER_NAME = "easyFixerName";
        public static final String MANAGER_ID = "managerId";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("TeamTransaction")
                .build();

        /**
         * path is appended without encoding, so buildPathUri("t1") ends in /TeamTransaction/t1.
         */
        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
