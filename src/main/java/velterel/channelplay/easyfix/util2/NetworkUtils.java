/*
 * Groups static helpers: a connectivity check, a Google Play services check, and date formatters.
 * Each formatter builds new SimpleDateFormat instances on every call using the device's default
 * locale. It parses the input and formats the result again, returning an empty string when the
 * start of the input does not match the pattern. The input of every formatter except
 * convertDateFormat is year-first yyyy-MM-dd HH:mm, and convertDateFormat produces exactly that
 * form.
 */
package velterel.channelplay.easyfix.util2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkUtils
{
   /**
    * Returns true only when there is an active network and it is Wi-Fi or mobile data. Any other
    * type, such as Ethernet, counts as not connected.
    */
   public static boolean isNetworkConnected(Context context)
   {
      ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      return (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
            activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
   }

   /**
    * Returns true only when isGooglePlayServicesAvailable reports SUCCESS. Otherwise, if
    * isUserResolvableError accepts the result, the dialog from getErrorDialog is shown, and false
    * is returned either way.
    */
   public static boolean checkPlayServices(Activity context)
   {
      GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
      int result = googleAPI.isGooglePlayServicesAvailable(context);
      if (result != ConnectionResult.SUCCESS)
      {
         if (googleAPI.isUserResolvableError(result))
            googleAPI.getErrorDialog(context, result, 9000).show();
         return false;
      }
      return true;
   }
   public static String formatDate(String datestr)
   {
      // parse reads only the part of the string that matches, so trailing text such as seconds is
      // ignored. The formats are lenient by default, so out-of-range fields roll over instead of
      // failing.
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      // The output has the day, short month name and year, and the month name follows the default
      // locale.
      SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
   public static String currentDateTime()
   {
      // This uses the current clock and the default time zone, with a 12-hour hour, seconds and an
      // AM/PM marker.
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
      return sdf.format(new Date());
   }
   public static String formatDateTime(String datestr)
   {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      // hh with a gives 12-hour time, so an input time of 14:30 ends as 02:30 PM, after the day,
      // month and year.
      SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
   public static String formatDayDateTime(String datestr)
   {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      // EEEE adds the full weekday name in front, and the year is dropped.
      SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE dd MMM, hh:mm a", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
   public static String formatDayDate(String datestr)
   {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      // EEE gives the short weekday name, and neither the year nor the time is kept.
      SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
   public static String formatTime(String datestr)
   {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      // Only the time survives. For example, 09:05 stays 09:05 AM, and 21:05 becomes 09:05 PM.
      SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
   /**
    * Reorders a day-first dd-MM-yyyy HH:mm string into the year-first form that the other
    * formatters in this class take as input.
    */
   public static String convertDateFormat(String datestr)
   {
      SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
      SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

      Date date = null;
      try
      {
         date = inputFormat.parse(datestr);
      }
      catch (ParseException e)
      {
         return "";
      }
      return outputFormat.format(date);
   }
}
