/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * one beacon read from an LE scan record. */
package com.radiusnetworks.ibeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeacon {
    private final String proximityUuid;
    private final int major, minor;
    private final double accuracy;

    IBeacon(String proximityUuid, int major, int minor, double accuracy) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.accuracy = accuracy;
    }

    /** Lower-case dashed UUID, e.g. e2c56db5-dffb-48d2-b060-d0f5a71096e0. */
    public String getProximityUuid() { return proximityUuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    /** Estimated distance in metres. */
    public double getAccuracy() { return accuracy; }

    /**
     * The iBeacon in a raw scan record, or null. The record is AD structures (length, type, data); Apple's
     * iBeacon is the manufacturer-data one (type FF) of length 1A: 4C 00 02 15, proximity UUID (16 bytes),
     * major (2), minor (2), measured power at 1 m (signed byte, dBm), big-endian.
     */
    static IBeacon fromScanRecord(byte[] r, int rssi) {
        for (int i = 0; i + 1 < r.length && r[i] != 0; i += (r[i] & 0xFF) + 1) {
            int len = r[i] & 0xFF;
            if (len == 0x1A && i + len < r.length && r[i + 1] == (byte) 0xFF && r[i + 2] == 0x4C && r[i + 3] == 0
                    && r[i + 4] == 0x02 && r[i + 5] == 0x15) {
                ByteBuffer b = ByteBuffer.wrap(r, i + 6, 21);
                String uuid = new UUID(b.getLong(), b.getLong()).toString();
                int major = b.getShort() & 0xFFFF, minor = b.getShort() & 0xFFFF, power = b.get();
                // Log-distance path-loss model, rssi = power - 10 n log10(d), with n = 2 (free space).
                return new IBeacon(uuid, major, minor, Math.pow(10, (power - rssi) / 20.0));
            }
        }
        return null;
    }
}
