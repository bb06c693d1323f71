/*
 * Thin static wrappers over the inherited util2.NetworkUtils helpers, each passing its argument
 * straight through to the parent method; only formatDate has its own logic.
 */
package velterel.channelplay.easyfix.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's connectivity check and date helpers, on top of util2.NetworkUtils. Unlike util2's
 * display format, formatDate here gives the stored "yyyy-MM-dd HH:mm" form that the lists sort by
 * and the adapters parse.
 */
public class NetworkUtils extends velterel.channelplay.easyfix.util2.NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Drops seconds (and reads a "T" between date and time as a space), so a stored value comes
     * back unchanged. Text that is no such date is returned as given.
     */
    public static String formatDate(String datestr) {
        // A new formatter is made on each call, so concurrent callers never share SimpleDateFormat
        // state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            // parse(String) reads from the start and ignores trailing text, so ":ss" after the
            // minutes is dropped. Parsing is lenient by default, so a minute of 75 rolls over into
            // the next hour. A null datestr throws at replace instead of being returned.
            return format.format(format.parse(datestr.replace('T', ' ')));
        } catch (ParseException e) {
            // Unparsable text comes back untouched, not as an empty string.
            return datestr;
        }
    }

    /** "EEE, dd MMM" of a stored date. */
    public static String formatBookingDate(String datestr) {
        return formatDayDate(datestr);
    }

    /** "hh:mm a" of a stored date. */
    public static String formatTimeOfDay(String datestr) {
        return formatTime(datestr);
    }

    public static String getCurrentTimestamp() {
        return currentDateTime();
    }

    /** "dd MMM, yyyy hh:mm a" of a stored date, "" when it does not parse. */
    public static String formatDisplayDate(String datestr) {
        return formatDateTime(datestr);
    }
}
