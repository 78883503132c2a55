/*
 * Holds the logged-in user's id, per-car-type enable ints, card id, name, points and status.
 */
package omms.com.hamoride.entity;

public class User {
    public String ommsId;
    public int pcomEnable;
    public int iroadEnable;
    public int tcomEnable;
    public String felicaIdm1;
    public String userName;
    public PointInfo pointInfo;
    public int userStatus;
}
