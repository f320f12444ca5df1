/*
 * Holds one process-wide static flag, isUnlock, which starts as false.
 */
package torvizo.videoedit.photoalbum.Util;

public class Utils {
    public static boolean isUnlock = false;

}
