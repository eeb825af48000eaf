/*
 * Starts a BLE scan after the permission answer. It checks permission, adapter state and scanner
 * availability in that order, then builds ScanSettings and one ScanFilter per requested criterion.
 * Entries from all lists go into a single filter list, which the Android scanner treats as
 * alternatives: a result matching any filter is reported, and an empty list scans unfiltered.
 * Before starting, it stores the scan options on the plugin and clears earlier results. Afterwards
 * it marks the plugin as scanning and replies true.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import app.channel.ResultCallback;

import app.todo.ScanFilterBuilders;

import app.scan.ScanSettingsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StartScanAction implements PermissionCallback  {
    public final BluetoothPlugin plugin;
    public final ResultCallback result;
    /**
     * Passed unchanged to setScanMode, so it must be one of the ScanSettings SCAN_MODE constants.
     */
    public final int scanMode;
    /**
     * Every list here has size() called unconditionally, so none may be null; an empty list simply
     * adds no filters.
     */
    public final List serviceUuids;
    public final List remoteIds;
    public final List names;
    public final List extraFilters;
    public final List manufacturerData;
    public final List serviceData;
    public final HashMap scanOptions;

    public StartScanAction(BluetoothPlugin plugin, ResultCallback result, int scanMode, List serviceUuids, List remoteIds, List names, List extraFilters, List manufacturerData, List serviceData, HashMap scanOptions) {
        this.plugin = plugin;
        this.result = result;
        this.scanMode = scanMode;
        this.serviceUuids = serviceUuids;
        this.remoteIds = remoteIds;
        this.names = names;
        this.extraFilters = extraFilters;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.scanOptions = scanOptions;
    }

    @Override
    public final void onPermissionResult(String permission, boolean granted) {
        if (!granted) {
            result.error("startScan", String.format("FlutterBluePlus requires %s permission", permission), null);
            return;
        }
        // check adapter
        boolean adapterOn;
        // As in connect, an exception from getState counts as the adapter being off.
        try {
            adapterOn = plugin.adapter.getState() == BluetoothAdapter.STATE_ON;
        } catch (Exception e) {
            adapterOn = false;
        }
        if (!adapterOn) {
            result.error("startScan", String.format("bluetooth must be turned on"), null);
            return;
        }

        // getBluetoothLeScanner can return null when Bluetooth is not on, for instance if it was
        // switched off after the state check.
        BluetoothLeScanner scanner = plugin.adapter.getBluetoothLeScanner();

        // check scanner
        if (scanner == null) {
            result.error("startScan", String.format("getBluetoothLeScanner() is null. Is the Adapter on?"), null);
            return;
        }

        // scan settings
        ScanSettings.Builder settings = new ScanSettings.Builder()
            .setScanMode(scanMode);
        // The PHY and legacy settings exist only from API 26, so the helpers are called only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ScanSettingsCompat.applyPhy(settings);
            ScanSettingsCompat.applyLegacy(settings);
        }
        ScanSettings settings2 = settings.build();

        // filters
        ArrayList<ScanFilter> filters = new ArrayList<>();

        // service uuids
        for (int i = 0; i < serviceUuids.size(); i++) {
            Object s = serviceUuids.get(i);
            // Each entry is normalised by parseUuid to a full UUID string before
            // ParcelUuid.fromString. A malformed value throws IllegalArgumentException, which is
            // not caught here.
            String fullUuid = BluetoothPlugin.parseUuid(s);
            ParcelUuid uuid = ParcelUuid.fromString(fullUuid);
            ScanFilter f = new ScanFilter.Builder().setServiceUuid(uuid).build();
            filters.add(f);
        }

        // remote ids
        for (int i = 0; i < remoteIds.size(); i++) {
            // Entries are cast to String; setDeviceAddress throws IllegalArgumentException for a
            // string that is not a valid Bluetooth address.
            String s = (String) remoteIds.get(i);
            ScanFilter f = new ScanFilter.Builder().setDeviceAddress(s).build();
            filters.add(f);
        }

        // platform names
        for (int i = 0; i < names.size(); i++) {
            String s = (String) names.get(i);
            ScanFilter f = new ScanFilter.Builder().setDeviceName(s).build();
            filters.add(f);
        }

        // Only the size of extraFilters is read. On API 33 and later, any non-empty list adds the
        // same two filters built through ScanFilterBuilders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && extraFilters.size() > 0) {
            ScanFilter filter1 = ScanFilterBuilders.setAdvertisingDataType(
                new ScanFilter.Builder()
            ).build();
            ScanFilter filter2 = ScanFilterBuilders.setAlternateAdvertisingDataType(
                new ScanFilter.Builder()
            ).build();
            filters.add(filter1);
            filters.add(filter2);
        }

        // manufacturer data
        for (int i = 0; i < manufacturerData.size(); i++) {
            HashMap<String, Object> d = (HashMap<String, Object>) manufacturerData.get(i);
            // The cast unboxes an Integer, so a missing "manufacturer_id" key throws
            // NullPointerException.
            int manufacturerId = (int) d.get("manufacturer_id");
            byte[] data = BluetoothPlugin.hexToBytes((String) d.get("data"));
            byte[] mask = BluetoothPlugin.hexToBytes((String) d.get("mask"));
            ScanFilter f;
            // A "mask" hex string that decodes to zero bytes selects the overload without a mask.
            // Otherwise the mask is passed, and Android requires it to have the same length as
            // data.
            if (mask.length == 0) {
                f = new ScanFilter.Builder().setManufacturerData(manufacturerId, data).build();
            } else {
                f = new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build();
            }
            filters.add(f);
        }

        // service data
        for (int i = 0; i < serviceData.size(); i++) {
            HashMap<String, Object> d = (HashMap<String, Object>) serviceData.get(i);
            // Unlike the service UUID list, "service" is not passed through parseUuid, so it must
            // already be a full 128-bit UUID string.
            ParcelUuid uuid = ParcelUuid.fromString((String) d.get("service"));
            byte[] data = BluetoothPlugin.hexToBytes((String) d.get("data"));
            byte[] mask = BluetoothPlugin.hexToBytes((String) d.get("mask"));
            ScanFilter f;
            if(mask.length == 0) {
                f = new ScanFilter.Builder().setServiceData(uuid, data).build();
            } else {
                f = new ScanFilter.Builder().setServiceData(uuid, data, mask).build();
            }
            filters.add(f);
        }

        plugin.pendingScanOptions = this.scanOptions;

        // Clear any previous scans
        plugin.scanResults.clear();
        plugin.advertisements.clear();

        scanner.startScan(filters, settings2, plugin.scanCallback());
        // scanning is set only after startScan returns; if startScan throws, the flag is unchanged
        // and no result is sent.
        plugin.scanning = true;
        result.success(true);
    }
}
