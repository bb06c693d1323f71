/*
 * Holds the CheckDetails URI under the provider base and builds child URIs from it; apart from
 * BaseColumns' _ID and _COUNT it declares no column names.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class CheckDetailsContract implements BaseColumns {

    public static final Uri contentUri = UserDetailsProvider.CONTENT_URI.buildUpon()
            .appendEncodedPath("CheckDetails")
            .build();

    public static Uri buildPathUri(String path) {
        return contentUri.buildUpon().appendEncodedPath(path).build();
    }
}
