package incredible.apps.bluelightfilter.eyecare.util;

import android.graphics.Color;

public class ColorUtil {

    /*
    * Returns an opaque ARGB color for the given color temperature in Kelvin.
    */
    public static int getColorFromTemperature(int temperature) {
        if (temperature <= 3500) { // up to 3500K: full red, rising green, no blue

            // Example: 2000K gives green = round(1000 / 3500 * 255) = 73 and blue = 0, so the
            // color is (255, 73, 0).
            int green = Math.min(Math.round((temperature - 1000f) / 3500f * 255f), 255);
            int blue = Math.min(Math.max(Math.round((temperature - 3500f) / 3500f * 255f), 0) * 4, 255);

            return Color.argb(255, 255, green, blue);
        } else { // above 3500K: falling red, rising green and blue

            // Example: 5000K gives red = 255 - 109 = 146, while green (291) and blue (436) are
            // both capped at 255.
            int red = Math.max(255 - Math.round(((temperature - 3500f) / 3500f) * 255f), 0);
            int green = Math.min(Math.round((temperature - 1000f) / 3500f * 255f), 255);
            int blue = Math.min(Math.max(Math.round((temperature - 3500f) / 3500f * 255f), 0) * 4, 255);


            return Color.argb(255, red, green, blue);
        }

    }

}
