/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * the beacons whose proximity UUID (any case), major and minor equal each of its fields that is not null. */
package com.radiusnetworks.ibeacon;

import java.util.Arrays;
import java.util.List;

public class Region {
    private final String uniqueId, proximityUuid;
    private final Integer major, minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    boolean matches(IBeacon b) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(b.getProximityUuid()))
                && (major == null || major == b.getMajor()) && (minor == null || minor == b.getMinor());
    }

    private List<Object> fields() {
        return Arrays.<Object>asList(uniqueId, proximityUuid, major, minor);
    }

    // Equal fields make the same region, so a stop call may pass a new Region object.
    @Override
    public boolean equals(Object o) {
        return o instanceof Region && fields().equals(((Region) o).fields());
    }

    @Override
    public int hashCode() {
        return fields().hashCode();
    }
}
