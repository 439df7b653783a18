/*
 * Holds this app's custom permission names as string constants for code that needs them.
 */
package renralio.de.radares.moviles.fijos.gratis.speed.cameras;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "renralio.de.radares.moviles.fijos.gratis.speed.cameras.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "radar.gps.free.gratis.permission.MAPS_RECEIVE";
    }
}
