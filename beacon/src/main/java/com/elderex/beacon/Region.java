/*
 * Describes a set of beacons by a proximity UUID, major and minor, each of which may be null.
 * Matching compares only those three identifiers. Equality and hashing also include the unique id.
 * The UUID is lowercased in the constructor, so both matching and equality ignore its case.
 */
package com.elderex.beacon;

import java.util.Locale;
import java.util.Objects;

/**
 * A set of beacons: a null proximity UUID, major or minor matches any value.
 */
public class Region {

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        // UUIDs compare without regard to case
        this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase(Locale.US);
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    /**
     * @return true if the beacon has every identifier this region names
     */
    public boolean matchesBeacon(UBeacon beacon) {
        // A null field accepts any value. For example, a region ("uuid-a", null, 3) matches
        // beacons with UUID "uuid-a" and minor 3 for every major. A non-null major or minor is
        // unboxed and compared to the beacon's int.
        return (proximityUuid == null || proximityUuid.equals(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Region)) {
            return false;
        }
        Region region = (Region) other;
        // Because the unique id is compared too, two regions with identical identifiers but
        // different ids are distinct entries in a set.
        return Objects.equals(uniqueId, region.uniqueId) && Objects.equals(proximityUuid, region.proximityUuid)
                && Objects.equals(major, region.major) && Objects.equals(minor, region.minor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, proximityUuid, major, minor);
    }

    @Override
    public String toString() {
        return "Region[" + uniqueId + " " + proximityUuid + " " + major + " " + minor + "]";
    }
}
