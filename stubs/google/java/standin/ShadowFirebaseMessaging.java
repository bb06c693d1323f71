// Stand-in for Firebase's token service (FirebaseMessaging.getToken), whose servers and Google Play services can't be
// had here: a Robolectric shadow that answers the device's token at once. The token is made once per run, as Firebase
// issues one to a device.
package standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    public static final String TOKEN = UUID.randomUUID().toString();

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
