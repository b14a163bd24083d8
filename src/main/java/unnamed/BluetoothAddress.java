package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

/**
 * Kept apart from ReportSession so that javax.bluetooth is only loaded on phones that have it.
 */
public final class BluetoothAddress {

    public static String getAddress() throws BluetoothStateException {
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }
}
