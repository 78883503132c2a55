package omms.com.hamoride;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The application ID com.omms.th followed by the C2D_MESSAGE suffix.
     */
    public static final String C2D_MESSAGE = "com.omms.th.permission.C2D_MESSAGE";
  }
}
