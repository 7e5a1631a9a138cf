/*
 * Checks, as soon as it is constructed, whether Bluetooth is on and the GPS location provider is
 * enabled, and shows an alert asking the user to enable them if either is off or its service is
 * missing. The caller's listener handles the single positive button. Any exception during the
 * check is swallowed, so no dialog appears then.
 */
package com.tornetia.userapp.dialogs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import com.tornetia.userapp.R;

public class RequiredServicesEnabledHelper {

	public RequiredServicesEnabledHelper(Context context, DialogInterface.OnClickListener onClickListener) {
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			// A null Bluetooth service makes this call throw, and the catch below then ends the
			// check silently.
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			boolean blueToothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
			boolean gpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			// For example, Bluetooth on with GPS off gives true here, so the dialog is shown.
			boolean servicesDisabled = blueToothEnabled && gpsEnabled ? false : true;
			boolean notSupported = bluetoothAdapter == null || locationManager == null ? true : false;
			
			if(servicesDisabled || notSupported) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.enable_required_services));
				builder.setMessage(context.getString(R.string.enable_required_services_message));
				builder.setPositiveButton(context.getString(R.string.enable), onClickListener);
				
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
		catch(Exception e) { }
	}
	
}
