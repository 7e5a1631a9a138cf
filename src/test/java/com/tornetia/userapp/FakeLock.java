package com.tornetia.userapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A bike's Bluetooth lock, played through Robolectric's Bluetooth shadows. It advertises as the
 * app's scanner reads it (name, type byte, bike number, a fresh 16-byte block, voltage), and over
 * GATT takes the unlock code, opens only for its own AES encryption of that block, and reports the
 * button release when the bike is pulled out.
 */
public class FakeLock {
    static final UUID SERVICE = UUID.fromString("00001900-0000-1000-8000-00805F9B34FB");
    static final UUID AES = UUID.fromString("00002B02-0000-1000-8000-00805F9B34FB");
    static final UUID BUTTON = UUID.fromString("00002B01-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    final String mac;
    final int bikeNum;
    private final byte[] key;
    private byte[] block = new byte[16];
    boolean docked = true;
    boolean answers = true;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic button;

    /** A lock from stubs/server/data.json. */
    public FakeLock(String mac, int bikeNum, String keyHex) {
        this.mac = mac;
        this.bikeNum = bikeNum;
        key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        }
        new SecureRandom().nextBytes(block);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("A2B");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private void connected(BluetoothGatt gatt) {
        if (!answers) {
            return;
        }
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(AES,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        button = new BluetoothGattCharacteristic(BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        button.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(button);
        shadowOf(gatt).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    /** One advertisement, heard by whoever scans now. */
    public void advertise() {
        byte[] record = new byte[31];
        record[7] = (byte) (docked ? 0x15 : 0x03);
        ByteBuffer.wrap(record, 9, 2).putShort((short) bikeNum);
        System.arraycopy(block, 0, record, 11, 16);
        ByteBuffer.wrap(record, 27, 2).putShort((short) 300);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** The code last written to the lock, if any. */
    public byte[] writtenCode() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Whether an app has connected over GATT. */
    public boolean connected() {
        return gatt != null;
    }

    /**
     * Opens when the written code is this lock's encryption of its block: the rider pulls the bike
     * out (or the cable). Returns whether it opened.
     */
    public boolean open() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        if (writtenCode() == null || !Arrays.equals(cipher.doFinal(block), writtenCode())) {
            return false;
        }
        docked = false;
        return true;
    }

    /** The button release is reported. */
    public void release() {
        button.setValue(new byte[]{0x00});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
    }

    /** Opens, and the button release is reported. Returns whether it opened. */
    public boolean openAndRelease() throws Exception {
        if (!open()) {
            return false;
        }
        release();
        return true;
    }

    /** The lock drops the Bluetooth link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /** The bike goes back into a dock: a new block is advertised. */
    public void dock() {
        docked = true;
        new SecureRandom().nextBytes(block);
    }
}
