/*
 * Drives one GATT connection to a lock device and turns every outcome into a local broadcast whose
 * action is one of the string constants. The call order is: connectToBluetoothDevice, wait for
 * ACTION_GATT_CONNECTED, call discoverServices, then wait for ACTION_GATT_DISCOVERED_SERVICES.
 * After that, setupBTNNotifications, checkBTNState and fireSolenoid can be used, each answering
 * later through the GATT callback. mBluetoothGatt is the shared handle: each helper checks it
 * first, the status-62 reconnect replaces it, and close() nulls it. Receivers must register with
 * LocalBroadcastManager on the same context, because nothing is sent system-wide.
 */
package com.tornetia.userapp.CheckOut;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.Utilities.Error;

import java.util.UUID;

public class BluetoothLowEnergy {

    /**
     * Result of the three GATT helpers. None only means the request was issued; its real outcome
     * arrives later in a callback.
     */
    enum GATT_ERRORS
    {
        None,                       // Success
        mBluetoothGattNull,         // mBluetoothGatt is null
        ServiceNull,                // Service is null
        CharacteristicNull,         // Characteristic is null
        DescriptorNull              // Descriptor is null
    }

    /**
     * Both values currently take the same connection path in connectToBluetoothDevice.
     */
    public enum ConnectionType {
        RENTAL,
        CABLE_UNLOCK
    }

    /**
     * Action strings for the broadcasts sent by broadcastUpdate; intents carry no extras, so the
     * action alone is the message.
     */
    public static final String ACTION_GATT_CONNECTED = "com.tornetia.userapp.BluetoothLowEnergy.CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.tornetia.userapp.BluetoothLowEnergy.DISCONNECTED";
    public static final String ACTION_GATT_DISCOVERED_SERVICES = "com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_SUCCESS";
    public static final String ACTION_GATT_DISCOVERED_SERVICES_FAILED = "com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_FAILED";

    public static final String READ_FAILED = "com.tornetia.userapp.BluetoothLowEnergy.READ_FAILED";
    public static final String WRITE_FAILED = "com.tornetia.userapp.BluetoothLowEnergy.WRITE_FAILED";
    public static final String BTN_PRESSED = "com.tornetia.userapp.BluetoothLowEnergy.BTN_PRESSED";
    public static final String BTN_RELEASED = "com.tornetia.userapp.BluetoothLowEnergy.BTN_RELEASED";
    public static final String AES_WRITE_FAILED = "com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_FAILED";
    public static final String AES_WRITE_SUCCESS = "com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_SUCCESS";
    public static final String DESCRIPTOR_WROTE = "com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE";
    public static final String DESCRIPTOR_WROTE_FAILED = "com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED";

    // Service UUIDs
    // Our A2B Service UUID!
    private final static UUID a2bSerivce = UUID.fromString("00001900-0000-1000-8000-00805F9B34FB");

    // Characteristic UUIDs
    private final static UUID aesWriteCharacteristic = UUID.fromString("00002B02-0000-1000-8000-00805F9B34FB");
    private final static UUID buttonCharacteristic = UUID.fromString("00002B01-0000-1000-8000-00805F9B34FB");
    private final static UUID bikeNumberCharacteristic = UUID.fromString("00002B00-0000-1000-8000-00805F9B34FB");

    // Characteristic descriptors
    private final static UUID notifyDescriptor = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // Device information characteristic UUIDs
    private final static UUID hardwareRevisionCharacteristic = UUID.fromString("0000A227-0000-1000-8000-00805F9B34FB");
    private final static UUID firmwareRevisionCharacteristic = UUID.fromString("0000A226-0000-1000-8000-00805F9B34FB");
    private final static UUID systemIdCharacteristic = UUID.fromString("0000A223-0000-1000-8000-00805F9B34FB");

    // Local variables
    private BluetoothGatt mBluetoothGatt;
    /**
     * Serves as the Context for connectGatt, for local broadcasts and for Error.logError.
     */
    private MainActivity mainActivity;

    /**
     * Kept so the status-62 branch can reconnect to the same device without the caller.
     */
    BluetoothDevice bluetoothDevice = null;


    //Bluetooth
    private final byte[] BTNNotifyOn = {0x01, 0x00};
    /**
     * Set on connect and cleared by close(); it appears in the AES failure log.
     */
    private String macAdrr = "";

    /**
     * Stored as given by the caller; nothing in this class reads it apart from the getter.
     */
    private String scanRecord = "";

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {

                // Runs on a Binder thread; state changes are passed on only as broadcasts.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    if(newState == BluetoothProfile.STATE_CONNECTED) {
                        broadcastUpdate(ACTION_GATT_CONNECTED);
                    }
                    else if (newState ==BluetoothProfile.STATE_DISCONNECTED) {

                        // A disconnect with status 62 is not reported: the old GATT is closed and
                        // a new connection is opened with the same callback. Any other disconnect
                        // status broadcasts ACTION_GATT_DISCONNECTED. Because each new attempt can
                        // end with status 62 again, this can repeat without a limit.
                        if(status == 62) {
                            // Try to reconnect again.
                            mBluetoothGatt.close();
                            Log.d("62 ISSUE", "Attempt to reconnect");

                            // autoConnect is false, so this is a direct connection attempt.
                            mBluetoothGatt = bluetoothDevice.connectGatt(mainActivity, false, mGattCallback);

                        } else {
                            broadcastUpdate(ACTION_GATT_DISCONNECTED);
                        }

                    }

                }

                // Answers discoverServices; until success here, getService in the helpers returns
                // null and they report ServiceNull.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES);
                    } else {
                        broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES_FAILED);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    if (characteristic.getUuid().equals(buttonCharacteristic)) {
                        // A first byte of 0x01 means pressed, and any other value counts as
                        // released. onCharacteristicChanged uses the same rule. A failed read, or
                        // one with no value, is reported as READ_FAILED.
                        if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null
                                || characteristic.getValue().length == 0) {
                            broadcastUpdate(READ_FAILED);
                        } else if (characteristic.getValue()[0] == 0x01) {
                            broadcastUpdate(BTN_PRESSED);
                        } else {
                            broadcastUpdate(BTN_RELEASED);
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Only writes to the unlock characteristic are reported; writes to any other
                    // characteristic are ignored here.
                    if (characteristic.getUuid().equals(aesWriteCharacteristic)) {

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            broadcastUpdate(AES_WRITE_SUCCESS);
                        } else {
                            // Log the failure.
                            Error.logError("AES failure code: " + status + "\n\n MAC: " + macAdrr, mainActivity);

                            broadcastUpdate(AES_WRITE_FAILED);
                        }
                    }
                }

                // Every descriptor write is reported the same way whichever descriptor it was,
                // which in this class is only the button notification descriptor.
                @Override
                public void onDescriptorWrite (BluetoothGatt gatt,
                                               BluetoothGattDescriptor descriptor,
                                               int status) {

                    // Notify descriptor wrote.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(DESCRIPTOR_WROTE);
                    } else {
                        broadcastUpdate(DESCRIPTOR_WROTE_FAILED);
                    }
                }


                // Arrives after setupBTNNotifications has enabled notifications; it uses the same
                // first-byte rule as onCharacteristicRead.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().equals(buttonCharacteristic)) {
                        if (characteristic.getValue()[0] == 0x01) {
                            broadcastUpdate(BTN_PRESSED);
                        } else {
                            broadcastUpdate(BTN_RELEASED);
                        }
                    }
                }
            };

    public BluetoothLowEnergy(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    /**
     * getRemoteDevice accepts only upper-case hex addresses, so for example "aa:bb:cc:dd:ee:ff" is
     * turned into "AA:BB:CC:DD:EE:FF" first.
     */
    public BluetoothDevice getDeviceFromString(String mac)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = btAdapter.getRemoteDevice(mac.toUpperCase());
        return device;
    }
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }
    /**
     * The result comes through onServicesDiscovered. With no GATT, only a log line is written and
     * no broadcast is sent, so a waiting listener gets no answer.
     */
    public void discoverServices() {
        if (mBluetoothGatt==null) {

            Log.d("Null","NULL GATT");

        } else {
            mBluetoothGatt.discoverServices();
        }
    }
    /**
     * Checks the GATT handle, service and characteristic in that order and returns the first
     * missing one. On None, the value has been set and the write queued. The boolean from
     * writeCharacteristic is not checked, and the outcome comes through onCharacteristicWrite.
     */
    GATT_ERRORS CharacteristicWrite(UUID Service, UUID Characteristic, byte[] data) {
        GATT_ERRORS ret;

        if (mBluetoothGatt==null) {
            ret = GATT_ERRORS.mBluetoothGattNull;
        } else {
            BluetoothGattService gService = mBluetoothGatt.getService(Service);

            if (gService ==null) {
                ret = GATT_ERRORS.ServiceNull;
            } else {
                BluetoothGattCharacteristic gCharacter = gService.getCharacteristic(Characteristic);

                if (gCharacter==null) {
                    ret = GATT_ERRORS.CharacteristicNull;
                } else {
                    gCharacter.setValue(data);
                    mBluetoothGatt.writeCharacteristic(gCharacter);
                    ret = GATT_ERRORS.None;
                }
            }
        }

        return ret;
    }
    /**
     * Same lookup chain as CharacteristicWrite. None means the read was queued, and the value
     * arrives in onCharacteristicRead.
     */
    GATT_ERRORS CharacteristicRead(UUID Service, UUID Characteristic) {
        GATT_ERRORS ret;

        if (mBluetoothGatt==null) {
            ret = GATT_ERRORS.mBluetoothGattNull;
        } else {
            BluetoothGattService gService = mBluetoothGatt.getService(Service);

            if (gService ==null) {
                ret = GATT_ERRORS.ServiceNull;
            } else {
                BluetoothGattCharacteristic gCharacter = gService.getCharacteristic(Characteristic);

                if(gCharacter ==null) {
                    ret = GATT_ERRORS.CharacteristicNull;
                } else {

                    mBluetoothGatt.readCharacteristic(gCharacter);

                    ret= GATT_ERRORS.None;

                }
            }
        }

        return ret;
    }
    /**
     * Turns on local notifications for the characteristic before looking up the descriptor, so
     * they stay enabled even when DescriptorNull is returned. The descriptor write result comes
     * through onDescriptorWrite.
     */
    GATT_ERRORS DescriptorWrite(UUID Service, UUID Characteristic, UUID Descriptor, byte[] data)
    {
        GATT_ERRORS ret;

        if (mBluetoothGatt==null) {
            ret = GATT_ERRORS.mBluetoothGattNull;
        } else {
            BluetoothGattService gService = mBluetoothGatt.getService(Service);

            if (gService ==null) {
                ret = GATT_ERRORS.ServiceNull;
            } else {
                BluetoothGattCharacteristic gCharacter = gService.getCharacteristic(Characteristic);

                if (gCharacter==null) {
                    ret = GATT_ERRORS.CharacteristicNull;
                } else {
                    mBluetoothGatt.setCharacteristicNotification(gCharacter, true);


                    BluetoothGattDescriptor gDescriptor = gCharacter.getDescriptor(Descriptor);

                    if(gDescriptor==null) {
                        ret = GATT_ERRORS.DescriptorNull;
                    } else {
                        gDescriptor.setValue(data);
                        mBluetoothGatt.writeDescriptor(gDescriptor);

                        ret = GATT_ERRORS.None;
                    }
                }
            }
        }

        return ret;
    }

    public boolean fireSolenoid(String code) {

        Log.d("SOLENOID", "CODE LENGTH: " + code.length());

        // An unlock code must be 32 hex characters, which hexStringToByteArray turns into 16
        // bytes. true means the write was handed to the stack; its result arrives as
        // AES_WRITE_SUCCESS or AES_WRITE_FAILED. A write that can't be handed over (no GATT, or
        // services not discovered) is reported as AES_WRITE_FAILED at once and returns false.
        if(code.length() == 32) {
            byte[] byte_code = hexStringToByteArray(code);
            Log.d("UNLOCKING", "UNLOCKING2");
            if (CharacteristicWrite(a2bSerivce, aesWriteCharacteristic, byte_code) != GATT_ERRORS.None) {
                broadcastUpdate(AES_WRITE_FAILED);
                return false;
            }

            return true;
        }

        // A wrong-length code is only logged; no AES_WRITE_FAILED broadcast is sent for it.
        Error.logError("Invalid unlock code: " + code, mainActivity);
        return false;
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first: "0A1F" gives {0x0A, 0x1F}.
     * "FF" gives 15 << 4 + 15 = 255, which the cast turns into -1. An odd length makes the last
     * charAt(i+1) throw StringIndexOutOfBoundsException. A non-hex character yields -1 from
     * Character.digit and skews that byte.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * The answer comes as DESCRIPTOR_WROTE or DESCRIPTOR_WROTE_FAILED. The helper's return value
     * is dropped, so a missing GATT, service or descriptor produces no broadcast.
     */
    public void setupBTNNotifications() {
        this.DescriptorWrite(a2bSerivce, buttonCharacteristic, notifyDescriptor, BTNNotifyOn);
    }

    /**
     * The state arrives as BTN_PRESSED, BTN_RELEASED or READ_FAILED from onCharacteristicRead. If
     * the read cannot be issued, nothing is broadcast.
     */
    public void checkBTNState() {
        this.CharacteristicRead(a2bSerivce, buttonCharacteristic);
    }

    public String getMac() {

        return macAdrr;
    }

    public String getScanRecord() {

        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }
    /**
     * Records the device, its address and the scan record before connecting, so the reconnect and
     * the error log can use them. connectGatt returning null is reported at once as
     * ACTION_GATT_DISCONNECTED; otherwise the result comes through onConnectionStateChange.
     */
    public void connectToBluetoothDevice(BluetoothDevice device, String scanRecord, ConnectionType connectionType) {

        Log.d("DEBUG", "connectToBluetoothDevice called");

        bluetoothDevice = device;

        this.macAdrr = device.getAddress();
        this.scanRecord = scanRecord;

        switch(connectionType) {

            case RENTAL:
            case CABLE_UNLOCK:
                mBluetoothGatt = device.connectGatt(mainActivity, false, mGattCallback);

                if (mBluetoothGatt==null) {
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
                break;

            default:
                Error.logError("Invalid bluetooth conneciton type.", mainActivity);
                break;
        }


    }
    /**
     * Releases the GATT and clears the address, after which every helper returns
     * mBluetoothGattNull. bluetoothDevice and scanRecord are left as they were.
     */
    public void close()
    {
        Log.i("BLE", "CLOSE");

        this.macAdrr = "";


        if (mBluetoothGatt!=null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }


}
