/*
 * On each broadcast, when the network is available and the offline queue holds at least one row,
 * starts a new JobSyncManager to drain it.
 */
package velterel.channelplay.easyfix.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private ContentResolver contentResolver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns,
                    null, null, null);
            if (cursor != null) {
                // An empty queue starts nothing. A non-empty one gets a new manager for each
                // broadcast, and that manager checks the network again before sending.
                if (cursor.getCount() > 0) {
                    new JobSyncManager().start(context);
                }
                cursor.close();
            }
        }
    }
}
