/*
 * Reads the ANDROID_ID secure setting through the context's content resolver.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id.
 */
final class DeviceId {

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
