/*
 * Stand-in for the advertising id service of Google Play services on the device, which is not
 * rebuilt here: a Robolectric shadow of AdvertisingIdClient.getAdvertisingIdInfo that answers the
 * id the run sets (README, "stubs/"). Registered for the start and the tests in the app's
 * robolectric.properties.
 */
package standin;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    /** The device's advertising id; null: the device has no Play services. */
    public static String id;
    public static boolean limitAdTracking;

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        if (id == null) throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        return new AdvertisingIdClient.Info(id, limitAdTracking);
    }

    @Resetter
    public static void reset() {
        id = null;
        limitAdTracking = false;
    }
}
