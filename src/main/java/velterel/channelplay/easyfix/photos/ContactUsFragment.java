/*
 * Shows a contact screen with an embedded map. Tapping the phone text opens the dialer with
 * phoneNumber, and tapping the address opens the maps app at officeLocation. The map fragment is
 * centred and given a marker once onMapReady is called. The lifecycle overrides only call through
 * to Fragment.
 */
package velterel.channelplay.easyfix.photos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.easyfix.partners.R;

public class ContactUsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Used with ACTION_DIAL, which fills in the dialer without placing the call.
     */
    private String phoneNumber = "+910000000000";
    /**
     * Used for the geo link. onMapReady repeats the same coordinates as literals, so both places
     * must change together.
     */
    private LatLng officeLocation = new LatLng(28.475016, 77.1036973);

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_us, container, false);
        TextView callAt = v.findViewById(R.id.phonenumber);
        TextView address = v.findViewById(R.id.address);

        callAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dial = new Intent();
                dial.setAction(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(dial);
            }
        });

        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On versions below KitKat, the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Passes the point both as the map centre and as the q search term of the geo
                    // URI.
                    Uri gmmIntentUri = Uri.parse("geo:" + officeLocation.latitude + "," + officeLocation.longitude + "?q=" + officeLocation.latitude + "," + officeLocation.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Restricts the intent to the Google Maps app package.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            }
        });

        // The map is found through the child fragment manager, since it sits inside this
        // fragment's layout. If it is not found, no map setup runs.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.myMap);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Animates to zoom level 15 on the point, then adds a titled marker at the same point.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.475016, 77.1036973), 15));
        MarkerOptions marker = new MarkerOptions();
        marker.position(new LatLng(28.475016, 77.1036973));
        marker.title("Acme Services");
        googleMap.addMarker(marker);
    }
}
