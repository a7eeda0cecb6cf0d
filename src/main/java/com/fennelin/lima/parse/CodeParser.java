/*
 * Maps single letters of a device serial number to a power adapter region and a theme color, with
 * US and BLUE as the fallbacks. Region is read from index 3 and color from index 2. The set of
 * accepted color letters is DeviceParser.colorCodes, so adding a color means editing that list as
 * well as the switch here.
 */
package com.fennelin.lima.parse;

import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.models.ThemeColor;

import java.util.ArrayList;
import java.util.Arrays;

public class CodeParser {

    /**
     * Letters accepted as region codes. Any other letter at index 3, and any non-letter, leaves
     * the US default.
     */
    private static final ArrayList<Character> regionCodes = new ArrayList<>(
            Arrays.asList('U', 'E', 'K', 'A')
    );

    // The region code is the fourth character of the serial number
    public static LIDeviceLima.PowerAdapter parseRegion( String serialNumber ) {
        // US is returned for unknown codes as well as for 'U'. Callers must pass at least four
        // characters, otherwise charAt throws StringIndexOutOfBoundsException.
        LIDeviceLima.PowerAdapter region = LIDeviceLima.PowerAdapter.US;

        if (Character.isLetter( serialNumber.charAt( 3 ) )) {
            char identifier = serialNumber.charAt( 3 );
            if (regionCodes.contains( identifier )) {
                switch (identifier) {
                    case 'U':
                        region = LIDeviceLima.PowerAdapter.US;
                        break;
                    case 'K':
                        region = LIDeviceLima.PowerAdapter.UK;
                        break;
                    case 'E':
                        region = LIDeviceLima.PowerAdapter.EUROPE;
                        break;
                    case 'A':
                        region = LIDeviceLima.PowerAdapter.AUSTRALIA;
                        break;
                }
            }
        }

        return region;
    }

    // The color code is the third character of the serial number
    public static ThemeColor parseColor (String serialNumber) {
        // Example: a serial whose third character is 'V' yields PURPLE, while a digit there, or a
        // letter not in colorCodes such as 'Z', yields BLUE. The serial needs at least three
        // characters.
        ThemeColor color = ThemeColor.BLUE;

        if (Character.isLetter( serialNumber.charAt( 2 ) )) {
            char identifier = serialNumber.charAt( 2 );
            if (DeviceParser.colorCodes.contains( identifier )) {
                switch (identifier) {
                    case 'E':
                        color = ThemeColor.EARLY_BIRD;
                        break;
                    case 'K':
                        color = ThemeColor.BLACK;
                        break;
                    case 'P':
                        color = ThemeColor.PINK;
                        break;
                    case 'O':
                        color = ThemeColor.ORANGE;
                        break;
                    case 'Y':
                        color = ThemeColor.YELLOW;
                        break;
                    case 'B':
                        color = ThemeColor.BLUE;
                        break;
                    case 'V':
                        color = ThemeColor.PURPLE;
                        break;
                    case 'G':
                        color = ThemeColor.GREEN;
                        break;
                    default:
                        color = ThemeColor.BLUE;
                }
            } else {
                color = ThemeColor.BLUE;
            }
        }

        return color;
    }
}
