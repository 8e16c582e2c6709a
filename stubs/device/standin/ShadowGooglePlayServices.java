/*
 * Stand-in for Google Play services on the device, which are not rebuilt here: Robolectric
 * shadows that make the host a device with Play services (GoogleApiAvailability answers success)
 * whose Firebase instance id has the token the run sets (README, "stubs/"). Registered for the
 * start and the tests in the app's robolectric.properties.
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public class ShadowGooglePlayServices {

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {

        /** The device's cloud message token; null: none made yet. */
        public static String token;

        @Implementation
        protected String getToken() {
            return token;
        }

        @Resetter
        public static void reset() {
            token = null;
        }
    }
}
