/*
 * Holds one area's id, name, two coordinate pairs, map zoom level and its stations; Zone keeps a
 * list of these.
 */
package omms.com.hamoride.entity;

import java.util.List;

public class Area {

    public int areaId;
    public String areaName;
    public double areaLat;
    public double areaLng;
    public double areaMapLat;
    public double areaMapLng;
    public int mapLevel;
    public List<Station> stations;

}
