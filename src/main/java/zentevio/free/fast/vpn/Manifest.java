/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package zentevio.free.fast.vpn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "zentevio.free.fast.vpn.permission.C2D_MESSAGE";
  }
}
