package radar.gps.free.gratis.utils.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    /**
     * Metres per second to kilometres per hour, to one decimal: 13.9 m/s gives 50.0.
     */
    public static float getSpeedKmPH(float metresPerSecond) {
        return roundFloat(metresPerSecond * 3.6F, 1);
    }

    /**
     * Rounds half up to the given decimals, from the float's decimal form: 12.345 gives 12.35.
     */
    public static float roundFloat(float value, int decimals) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }
}
