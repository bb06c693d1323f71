// Stand-in for Google's map (SupportMapFragment.getMapAsync), whose renderer in Google Play services can't be had
// here: a Robolectric shadow that hands the app a GoogleMap at once. Its delegates (the map's and the camera
// factory's) draw nothing: each call is logged under the tag "Map" with its arguments (a MarkerOptions as its
// position and title), and answers a stand-in of the same kind for an interface, false or 0 for a primitive, null
// otherwise.
package standin;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(standIn(ICameraUpdateFactoryDelegate.class));
        // onMapReady runs on the caller's thread before getMapAsync returns; the real fragment
        // calls it on the main thread once its map is ready.
        callback.onMapReady(new GoogleMap(standIn(IGoogleMapDelegate.class)));
    }

    private static <T> T standIn(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                MarkerOptions marker = arg instanceof MarkerOptions ? (MarkerOptions) arg : null;
                shown.add(marker != null ? marker.getPosition() + " " + marker.getTitle() : String.valueOf(arg));
            }
            Log.i("Map", (method.getName() + " " + String.join(", ", shown)).trim());
            Class<?> answer = method.getReturnType();
            return answer.isInterface() ? standIn(answer)
                    : answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        }));
    }
}
