// Stand-in for the R8-merged compat helper that the build placed in this Flutter package.
package io.flutter.plugin.editing;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.net.ConnectivityManager;

public final class j_2 {
    public static int a(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static int x(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static int C(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static int D(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
    }

    /** connectGatt over LE (API 23). */
    public static BluetoothGatt c(BluetoothDevice device, Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Unbinds the process from any network it was bound to. */
    public static boolean m(ConnectivityManager connectivityManager) {
        return connectivityManager.bindProcessToNetwork(null);
    }
}
