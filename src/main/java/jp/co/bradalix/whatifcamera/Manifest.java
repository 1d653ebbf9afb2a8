/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.bradalix.whatifcamera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.bradalix.whatifcamera.permission.C2D_MESSAGE";
    }
}
