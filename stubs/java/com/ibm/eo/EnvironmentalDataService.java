// Stand-in for the IBM EO core's environmental data service (returned by EOCore.getEnvironmentalDataService()),
// which is not served here. Written from TLFCache.createClientState/hasClientStateChanged: it reads the display
// from the application given to EOCore.enable and reports nothing else about the device.
package com.ibm.eo;

import android.app.Application;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;

public final class EnvironmentalDataService {

    /** Battery level in percent; -1 when unknown. */
    public static final class BatteryReceiver {
        public float getValue() {
            return -1f;
        }
    }

    public static final class ConnectionReceiver {
        public String getConnectionType() {
            return "unknown";
        }

        public String getNetworkReachability() {
            return "unknown";
        }
    }

    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final ConnectionReceiver connectionReceiver = new ConnectionReceiver();

    EnvironmentalDataService() {}

    public OrientationData createOrientationData() {
        return new OrientationData(getRotation());
    }

    public long getStorage(StorageType type) {
        return 0L;
    }

    public long getAvailableMemory() {
        return 0L;
    }

    public BatteryReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    public String getIpAddress() {
        return "";
    }

    public String getCarrier() {
        return "";
    }

    /** Rotation in degrees (0, 90, 180, 270) derived from the configuration's orientation. */
    public int getRotation() {
        return getPageOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE (0 when unknown). */
    public int getPageOrientation() {
        Application app = EOCore.getApplication();
        return app == null ? 0 : app.getResources().getConfiguration().orientation;
    }

    public int getDeviceHeight() {
        DisplayMetrics metrics = metrics();
        return metrics == null ? 0 : metrics.heightPixels;
    }

    public int getDeviceWidth() {
        DisplayMetrics metrics = metrics();
        return metrics == null ? 0 : metrics.widthPixels;
    }

    public ConnectionReceiver getConnectionReceiver() {
        return connectionReceiver;
    }

    public String getKeyboardStateType() {
        return "unknown";
    }

    private static DisplayMetrics metrics() {
        Application app = EOCore.getApplication();
        return app == null ? null : app.getResources().getDisplayMetrics();
    }
}
