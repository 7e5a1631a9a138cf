/*
 * Callback through which updated Stations data is handed to an implementing listener.
 */
package com.tornetia.userapp.Utilities;

import com.tornetia.userapp.DatabaseObjects.Stations;

public interface StationsUpdatedListener {
	public void stationsUpdated(Stations stations);
}
