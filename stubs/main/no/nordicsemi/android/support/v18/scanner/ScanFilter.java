// Stand-in for the Nordic scanner's ScanFilter: a filter on scanned devices (callers pass none).
package no.nordicsemi.android.support.v18.scanner;

/**
 * No builder or matching, unlike Nordic's ScanFilter.
 */
public final class ScanFilter {
}
