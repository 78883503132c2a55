package omms.com.hamoride.entity;

/**
 * 車情報
 */
public class Car {

    /**
     * コムス
     */
    public static final int COMS = 1;

    /**
     * アイロード
     */
    public static final int iROAD = 2;

    /**
     * TC車両
     */
    public static final int TCOM = 3;

    /**
     * 車種
     */
    public int carType;

    /** 利用可能車情報 */
    public AvailableCar availableCar;
}
