/*
 * Turns a latitude and longitude into one line of text using the Android Geocoder. It falls back
 * to a fixed message when no address is found or the lookup throws.
 */
package velterel.channelplay.easyfix.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class AddressLookup {

    public static String getAddressFromLocation(Context context, double latitude, double longitude) {

        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());

        String toReturn = "Unbale to load address";
        try {
            // Asks for at most one match, so only the first address is ever used.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                String addressLine = address.getAddressLine(0);
                String postalCode = address.getPostalCode();
                String lat = String.valueOf(address.getLatitude());
                String lon = String.valueOf(address.getLongitude());

                // The parts are joined with underscores: line L, postal code P, latitude 12.5 and
                // longitude 77.25 give "L_P_12.5,77.25". A missing postal code appears as "null".
                toReturn = addressLine + "_" + postalCode + "_" + lat + "," + lon;
            } else {
                toReturn = "Unbale to load address";
            }
        } catch (Exception e) {
        }
        // Any exception from the lookup leaves the fallback text in place.
        return toReturn;
    }
}
