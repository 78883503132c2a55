/*
 * Holds a zone's id, name, beacon wildcards, centre coordinates, map level and its areas.
 */
package omms.com.hamoride.entity;

import java.util.List;

public class Zone {

    public int zoneId;
    public String zoneName;
    public List<BeaconInfo> beaconWildcards;
    public double zoneLat;
    public double zoneLng;
    public int mapLevel;
    public List<Area> areaList;

}
