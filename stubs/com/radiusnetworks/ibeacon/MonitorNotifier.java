/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * hears a monitored region being entered or left, at the end of a scan period. */
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);
    void didExitRegion(Region region);
    void didDetermineStateForRegion(int state, Region region);
}
