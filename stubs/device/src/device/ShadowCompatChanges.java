// Stands in for the device's platform-compat service, which Robolectric lacks (there every compat change reads as
// enabled, whatever the app targets): a Robolectric shadow of android.app.compat.CompatChanges that answers the
// Bluetooth change "BluetoothDevice.toString() redacts the address" (id 265103382, enabled from SDK 35) by the app's
// targetSdkVersion, as a device does. An app targeting 34 thus sees the full MAC address, which MyFragment's scan
// callback compares with the bike's tag. Every other change is answered as before.
package device;

import android.compat.Compatibility;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.compat.CompatChanges", isInAndroidSdk = false)
public class ShadowCompatChanges {
    private static final long REDACT_ADDRESS_IN_TO_STRING = 265103382L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == REDACT_ADDRESS_IN_TO_STRING) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 35;
        }
        return Compatibility.isChangeEnabled(changeId);
    }
}
