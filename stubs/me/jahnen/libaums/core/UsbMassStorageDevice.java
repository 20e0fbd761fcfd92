/*
 * Stand-in for libaums' UsbMassStorageDevice (the USB drive stand-in): every UsbDevice attached to
 * the UsbManager is a drive whose partition 0 is a folder on this machine, named by the system
 * property "usb.drive.dir". A drive whose folder is missing has no partition.
 */
package me.jahnen.libaums.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.partition.Partition;

public class UsbMassStorageDevice {

    /** The setting that names the folder served as the drive. */
    public static final String DIR_PROPERTY = "usb.drive.dir";

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private List<Partition> partitions = Collections.emptyList();

    private UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                devices.add(new UsbMassStorageDevice(usbManager, device));
            }
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Opens the drive; it must be attached and permitted. Reads its partition table (one folder). */
    public void init() throws IOException {
        if (!usbManager.hasPermission(usbDevice)) {
            throw new IOException("no permission for USB device " + usbDevice.getDeviceName());
        }
        String dir = System.getProperty(DIR_PROPERTY);
        File root = dir == null ? null : new File(dir);
        if (root != null && root.isDirectory()) {
            partitions = Collections.singletonList(new Partition(new FileSystem(root)));
        } else {
            partitions = Collections.emptyList();
        }
    }

    public List<Partition> getPartitions() {
        return partitions;
    }
}
