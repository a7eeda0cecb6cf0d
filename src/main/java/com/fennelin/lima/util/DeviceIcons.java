/*
 * Maps a device's type and online flag to a small drawable: tablet, phone, desktop and laptop each
 * have an online and an offline icon, and any other type gets a generic localize icon.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.fennelin.lima.models.LIDevice;
import com.limatechnology.lima.android.R;

public class DeviceIcons {


    /**
     * The device and its type must be non-null, since type.equals is called on the type; each
     * branch only picks a resource id, and one lookup at the end loads it.
     */
    public static Drawable getDeviceIcon(Context context, LIDevice device, boolean isOnline) {
        LIDevice.DeviceType type = device.getType();
        int icon;
        if (type.equals(LIDevice.DeviceType.TABLET)) {
            if (isOnline) {
                icon = R.drawable.ic_device_tablet_mini;
            } else {
                icon = R.drawable.ic_device_tablet_mini_offline;
            }
        } else if (type.equals(LIDevice.DeviceType.PHONE)){
            if (isOnline) {
                icon = R.drawable.ic_device_phone_mini;
            } else {
                icon = R.drawable.ic_device_phone_mini_offline;
            }
        } else if (type.equals(LIDevice.DeviceType.DESKTOP)){
            if (isOnline) {
                icon = R.drawable.ic_device_desktop_mini;
            } else {
                icon = R.drawable.ic_device_desktop_mini_offline;
            }
        } else if (type.equals(LIDevice.DeviceType.LAPTOP)){
            if (isOnline) {
                icon = R.drawable.ic_device_laptop_mini;
            } else {
                icon = R.drawable.ic_device_laptop_mini_offline;
            }
        } else {
            // Every DeviceType value other than the four above lands here, so a newly added type
            // shows the localize icon.
            if (isOnline) {
                icon = R.drawable.ic_localize;
            } else {
                icon = R.drawable.ic_localize_offline;
            }
        }

        return ResourcesCompat.getDrawable(context.getResources(), icon, null);
    }

}
