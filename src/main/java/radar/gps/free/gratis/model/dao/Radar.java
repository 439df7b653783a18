package radar.gps.free.gratis.model.dao;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * One speed camera. Its type is an SCDB literal (AppConstants.TYPE_*), which gives the type id
 * (0 fixed, 1 traffic light, 2 tunnel, 3 variable) and the speed limit: the number in the literal,
 * 0 for the generic types.
 */
public class Radar {

    public static final int TYPE_FIXED = 0;
    public static final int TYPE_SEMAPHORE = 1;
    public static final int TYPE_TUNNEL = 2;
    public static final int TYPE_VARIABLE = 3;

    private static final Pattern SPEED = Pattern.compile("^SCDB_(\\d+)");

    private static final int[] TYPE_RESOURCES = {R.string.radar_type_fixed, R.string.radar_type_semaphore,
            R.string.radar_type_tunnel, R.string.radar_type_variable};
    private static final int[] ICON_RESOURCES = {R.drawable.ic_radar_fixed, R.drawable.ic_radar_semaphore,
            R.drawable.ic_radar_tunnel, R.drawable.ic_radar_variable};
    private static final int[] ANIM_RESOURCES = {R.drawable.anim_radar_fixed, R.drawable.anim_radar_semaphore,
            R.drawable.anim_radar_tunnel, R.drawable.anim_radar_variable};

    private final int id;
    private final String name;
    private final LatLng position;
    private final String type;
    private final int typeRadarId;
    private final Integer speed;

    public Radar(int id, String name, LatLng position, String type) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.type = type;
        this.typeRadarId = getTypeRadarId(type);
        Matcher m = SPEED.matcher(type);
        this.speed = m.find() ? Integer.valueOf(m.group(1)) : Integer.valueOf(0);
    }

    /**
     * The type id of an SCDB literal: variable ones (SCDB_variabel..., SCDB_SCM) first, then
     * traffic lights (...Ampel), fixed (...kmh), and the rest are tunnels (...SC, SCDB_SCE,
     * SCDB_Tunnel).
     */
    static int getTypeRadarId(String type) {
        if (type.startsWith("SCDB_variabel") || type.equals("SCDB_SCM")) {
            return TYPE_VARIABLE;
        } else if (type.endsWith("Ampel")) {
            return TYPE_SEMAPHORE;
        } else if (type.endsWith("kmh")) {
            return TYPE_FIXED;
        }
        return TYPE_TUNNEL;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public int getTypeRadarId() {
        return typeRadarId;
    }

    public Integer getSpeed() {
        return speed;
    }

    public int getTypeResource() {
        return TYPE_RESOURCES[typeRadarId];
    }

    public int getIconResource() {
        return ICON_RESOURCES[typeRadarId];
    }

    public int getImageAnimResource() {
        return ANIM_RESOURCES[typeRadarId];
    }
}
