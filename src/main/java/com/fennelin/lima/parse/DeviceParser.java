/*
 * Turns a msgpack device record into an LIDevice or LIDeviceLima, builds the outgoing registration
 * map, and maps integer codes to DeviceType and DeviceOs values. parseDevice reads the top-level
 * keys first, then decodes the "status" bytes as a nested msgpack map, and inside that the "desc"
 * bytes as a third map, filling more fields at each level. The devtype code drives two decisions:
 * whether a Lima subclass is created, and which OS enum is set. Top-level keys are optional, and a
 * missing or mistyped value leaves that field at the device's default.
 */
package com.fennelin.lima.parse;

import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.models.ThemeColor;
import com.valrotor.core.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class DeviceParser {

    /**
     * Letters recognised as color codes. The list is package-private so that CodeParser.parseColor
     * checks against the same set.
     */
    static final ArrayList<Character> colorCodes = new ArrayList<>(
            Arrays.asList('E', 'K', 'P', 'O', 'Y', 'B', 'V', 'G')
    );

    public static LIDevice parseDevice (Map<String, Value> value) {
        // Stays 0 when devtype is absent or not an integer, which gives a plain LIDevice and
        // whatever toDeviceOs returns for 0.
        int dv = 0;
        if (value.containsKey( "devtype" )
                && value.get( "devtype" ) != null
                && value.get( "devtype" ).isIntegerValue() )
            dv =value.get( "devtype" ).asIntegerValue().getInt();

        // Starts empty so that a record without a usable "addr" reaches the early null return
        // below.
        String zvpn = "";
        if (value.containsKey( "addr" )
                && value.get( "addr" ) != null
                && value.get( "addr" ).isRawValue() )
            zvpn = CoreUtils.getZvpnFromHostName( value.get( "addr" ).asRawValue().getString() );

        // A record with no address yields null, so callers must handle a null device.
        LIDevice device = null;
        if (zvpn.isEmpty()) return device;

        // Device types 1, 7 and 8 are Lima boxes
        if (dv == 1
                || dv == 7
                || dv == 8) {
            // Codes 1, 7 and 8 produce an LIDeviceLima, and the later casts to LIDeviceLima depend
            // on this choice.
            device = new LIDeviceLima(zvpn);
            device.setType( LIDevice.DeviceType.LIMA );
        }
        else {
            device = new LIDevice(zvpn);
        }
        // The OS comes from the same devtype code, not from a separate field in the record.
        device.setOs( toDeviceOs(dv) );

        // Each flag below is set only when its key is present and boolean, so the device keeps its
        // default otherwise. last_seen_ts is read as a long.
        if (value.containsKey( "online" )
                && value.get( "online" ) != null
                && value.get( "online" ).isBooleanValue() )
            device.setOnline( value.get( "online" ).asBooleanValue().getBoolean() );

        if (value.containsKey( "syncable" )
                && value.get( "syncable" ) != null
                && value.get( "syncable" ).isBooleanValue() )
            device.setSyncable( value.get( "syncable" ).asBooleanValue().getBoolean() );

        if (value.containsKey( "known_connectivity" )
                && value.get( "known_connectivity" ) != null
                && value.get( "known_connectivity" ).isBooleanValue() )
            device.setKnownConnectivity( value.get( "known_connectivity" ).asBooleanValue().getBoolean() );

        if (value.containsKey( "last_seen_ts" )
                && value.get( "last_seen_ts" ) != null
                && value.get( "last_seen_ts" ).isIntegerValue() )
            device.setLastSeenTimestamp( value.get( "last_seen_ts" ).asIntegerValue().getLong() );

        // The instanceof check keeps this Lima-only flag off plain devices.
        if (value.containsKey( "alert_lima_down" )
                && value.get( "alert_lima_down" ) != null
                && value.get( "alert_lima_down" ).isBooleanValue()
                && device instanceof LIDeviceLima )
            ((LIDeviceLima) device).setAlertLimaDown( value.get( "alert_lima_down" ).asBooleanValue().getBoolean() );

        Map<String, Value> statusMap = null;

        // The status is itself a msgpack-encoded map
        if (value.containsKey( "status" )
                && value.get( "status" ) != null
                && value.get( "status" ).isRawValue() ) {

            // Any exception while reading or converting the status bytes lands in the empty catch
            // and leaves statusMap null, so the whole status section is skipped.
            MessagePack msgpack = new MessagePack();

            Value rawResult = null;
            try {
                rawResult = msgpack.read( value.get( "status" ).asRawValue().getByteArray() );
                Converter converter = new Converter( rawResult );
                statusMap = converter.read( Templates.tMap( Templates.TString, Templates.TValue ) );
                converter.close();
            } catch (Exception e){

            }
        }

        if (statusMap != null) {

            // Only devtype 1 reads disk state, and because 1 is one of the Lima codes the cast is
            // valid. The error text is read only when no disk is detected: disk_detected false
            // with disk_error present sets both fields.
            if (dv == 1 && statusMap.containsKey( "disk_detected" )) {
                boolean isMounted = statusMap.get( "disk_detected" ).asBooleanValue().getBoolean();
                ((LIDeviceLima) device).setDiskDetected( isMounted );
                if (!isMounted && statusMap.containsKey( "disk_error"))
                    ((LIDeviceLima) device).setDiskError( statusMap.get( "disk_error" ).asRawValue().getString() );
            }

            if (statusMap.containsKey( "desc" )
                    && statusMap.get( "desc" ) != null
                    && statusMap.get( "desc" ).isRawValue() ) {

                // Only IOException is caught here, so other exceptions raised while decoding desc
                // reach the caller. On IOException descMap stays null and no desc field is set.
                MessagePack msgpack = new MessagePack();
                Map<String, Value> descMap = null;

                Value descResult = null;
                try {
                    descResult = msgpack.read( statusMap.get( "desc" ).asRawValue().getByteArray() );
                    Converter descConverter = new Converter( descResult );
                    descMap = descConverter.read( Templates.tMap( Templates.TString, Templates.TValue ) );
                    descConverter.close();
                } catch (IOException e) {

                }

                if (descMap != null) {
                    if (descMap.containsKey( "human_name" ))
                        device.setHumanName( descMap.get( "human_name" ).asRawValue().getString() );

                    if (descMap.containsKey( "core_version" ))
                        device.setCoreVersion( descMap.get( "core_version" ).asRawValue().getString() );

                    if (descMap.containsKey( "client_version" ))
                        device.setClientVersion( descMap.get( "client_version" ).asRawValue().getString() );

                    // Lima devices keep the LIMA type set at creation, so the reported type is
                    // applied only to other devices. Codes not matched by toDeviceType become
                    // UNKNOWN.
                    if (descMap.containsKey( "type" ) && !(device instanceof  LIDeviceLima))
                        device.setType( toDeviceType( descMap.get( "type" ).asIntegerValue().getInt() ) );

                    // The serial number is stored only on Lima devices.
                    if (descMap.containsKey( "serial_number" ) && device instanceof LIDeviceLima) {
                        String serialName = descMap.get( "serial_number" ).asRawValue().getString();
                        ((LIDeviceLima) device).setSerialNumber( serialName );
                    }
                }
            }
        }

        return device;
    }

    /**
     * Builds the registration map for this device. The os value is always DeviceOs.ANDROID (6), and
     * the type is TABLET or PHONE only.
     */
    public static Map<String, Object> buildDeviceMap (boolean isTablet, String humanName, String zvpn, String versionClient, String versionCore) {
        // The keys human_name, core_version, client_version and type share names with the desc
        // keys parseDevice reads. addr holds the zvpn string as given, whereas parseDevice passes
        // its addr through CoreUtils.getZvpnFromHostName.
        Map<String, Object> regMap = new HashMap<>();
        int os = LIDevice.DeviceOs.ANDROID.getValue();
        int type = (isTablet)
                ? LIDevice.DeviceType.TABLET.getValue()
                : LIDevice.DeviceType.PHONE.getValue();

        regMap.put( "os", os );
        regMap.put( "type", type );
        regMap.put( "human_name", humanName );
        regMap.put( "addr", zvpn );
        regMap.put( "core_version", versionCore );
        regMap.put( "client_version", versionClient );

        return regMap;
    }

    private static LIDevice.DeviceType toDeviceType (int inputType) {
        // Compares the raw code against each enum's getValue() in turn, and returns UNKNOWN when
        // none of the five listed types match.
        LIDevice.DeviceType outputType = LIDevice.DeviceType.UNKNOWN;
        if (inputType == LIDevice.DeviceType.TABLET.getValue())
            outputType = LIDevice.DeviceType.TABLET;
        else if (inputType == LIDevice.DeviceType.PHONE.getValue())
            outputType = LIDevice.DeviceType.PHONE;
        else if (inputType == LIDevice.DeviceType.LAPTOP.getValue())
            outputType = LIDevice.DeviceType.LAPTOP;
        else if (inputType == LIDevice.DeviceType.DESKTOP.getValue())
            outputType = LIDevice.DeviceType.DESKTOP;
        else if (inputType == LIDevice.DeviceType.LIMA.getValue())
            outputType = LIDevice.DeviceType.LIMA;

        return outputType;
    }

    static LIDevice.DeviceOs toDeviceOs (int inputOs) {
        // Uses the same linear match as toDeviceType, giving UNKNOWN for codes that match none of
        // the eight listed OS values.
        LIDevice.DeviceOs outputOs = LIDevice.DeviceOs.UNKNOWN;

        if( inputOs == LIDevice.DeviceOs.LIMA_V1.getValue() )
            outputOs = LIDevice.DeviceOs.LIMA_V1;
        else if( inputOs == LIDevice.DeviceOs.IOS.getValue() )
            outputOs = LIDevice.DeviceOs.IOS;
        else if( inputOs == LIDevice.DeviceOs.MACOSX.getValue() )
            outputOs = LIDevice.DeviceOs.MACOSX;
        else if( inputOs == LIDevice.DeviceOs.ANDROID.getValue() )
            outputOs = LIDevice.DeviceOs.ANDROID;
        else if( inputOs == LIDevice.DeviceOs.WINDOWS.getValue() )
            outputOs = LIDevice.DeviceOs.WINDOWS;
        else if( inputOs == LIDevice.DeviceOs.LINUX.getValue() )
            outputOs = LIDevice.DeviceOs.LINUX;
        else if( inputOs == LIDevice.DeviceOs.LIMA_HD.getValue() )
            outputOs = LIDevice.DeviceOs.LIMA_HD;
        else if( inputOs == LIDevice.DeviceOs.LIMA_GENERIC.getValue() )
            outputOs = LIDevice.DeviceOs.LIMA_GENERIC;

        return outputOs;
    }

    public static ThemeColor parseColor (String serialNumber) {
        ThemeColor color = ThemeColor.BLUE;
        // Unlike CodeParser.parseColor, this version first requires the serial to be exactly 14
        // characters. Any other length, including empty, returns BLUE without reading index 2.
        if (serialNumber.length() == 14) {
            if (Character.isLetter( serialNumber.charAt( 2 ) )) {
                char identifier = serialNumber.charAt( 2 );
                if (colorCodes.contains( identifier )) {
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
                    }
                }
            }
        }

        return color;
    }

}
