/*
 * Pairs an enabled flag with an int point value; User holds one.
 */
package omms.com.hamoride.entity;

/**
 * ポイント情報
 *
 */
public class PointInfo {
    public boolean enable;
    public int value;

    public PointInfo(boolean enable, int value) {
        this.enable = enable;
        this.value = value;
    }
}
