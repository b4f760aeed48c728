/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * hears, at the end of each scan period, the beacons of a ranged region seen in it (maybe none). */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
