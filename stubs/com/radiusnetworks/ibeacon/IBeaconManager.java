/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * one per application. While any region is monitored or ranged it runs an LE scan; every PERIOD ms (posted
 * to a main-looper Handler) the beacons seen in that period go to the notifiers: each ranged region gets
 * those it matches; a monitored region is entered when one of it is seen, left after EXIT_PERIODS periods
 * without. Notifiers are called on the main thread. */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {
    static final long PERIOD = 1000;
    static final int EXIT_PERIODS = 10;
    private static IBeaconManager instance;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** This period's beacons by UUID/major/minor (the latest sighting). */
    private final Map<String, IBeacon> seen = new LinkedHashMap<>();
    private final Set<Region> ranged = new HashSet<>();
    /** Region -> periods since a beacon of it was seen; EXIT_PERIODS means outside. */
    private final Map<Region, Integer> monitored = new HashMap<>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;
    private boolean scanning;
    private final Runnable period = this::endPeriod;
    // Scan results may come on another thread.
    private final BluetoothAdapter.LeScanCallback scan = (device, rssi, record) -> {
        IBeacon b = IBeacon.fromScanRecord(record, rssi);
        if (b != null) synchronized (this) {
            seen.put(b.getProximityUuid() + "/" + b.getMajor() + "/" + b.getMinor(), b);
        }
    };

    private IBeaconManager(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new IBeaconManager(app);
        return instance;
    }

    /** As a service bind would, the connection is reported later, on the main thread. */
    public void bind(IBeaconConsumer consumer) {
        handler.post(consumer::onIBeaconServiceConnect);
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.put(region, EXIT_PERIODS);
        update();
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.remove(region);
        update();
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.add(region);
        update();
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
        update();
    }

    private void update() {
        boolean on = !ranged.isEmpty() || !monitored.isEmpty();
        if (on == scanning) return;
        scanning = on;
        seen.clear();
        if (on) {
            adapter.startLeScan(scan);
            handler.postDelayed(period, PERIOD);
        } else {
            adapter.stopLeScan(scan);
            handler.removeCallbacks(period);
        }
    }

    private synchronized void endPeriod() {
        List<IBeacon> found = new ArrayList<>(seen.values());
        seen.clear();
        for (Region r : ranged) if (rangeNotifier != null) rangeNotifier.didRangeBeaconsInRegion(of(r, found), r);
        for (Map.Entry<Region, Integer> e : monitored.entrySet()) {
            int was = e.getValue(), now = of(e.getKey(), found).isEmpty() ? Math.min(was + 1, EXIT_PERIODS) : 0;
            e.setValue(now);
            boolean enter = now == 0 && was == EXIT_PERIODS, exit = now == EXIT_PERIODS && was < EXIT_PERIODS;
            if (monitorNotifier == null || !enter && !exit) continue;
            if (enter) monitorNotifier.didEnterRegion(e.getKey());
            else monitorNotifier.didExitRegion(e.getKey());
            monitorNotifier.didDetermineStateForRegion(enter ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, e.getKey());
        }
        handler.postDelayed(period, PERIOD);
    }

    private static List<IBeacon> of(Region region, List<IBeacon> beacons) {
        List<IBeacon> l = new ArrayList<>();
        for (IBeacon b : beacons) if (region.matches(b)) l.add(b);
        return l;
    }
}
