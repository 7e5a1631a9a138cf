/*
 * Application subclass that lazily creates one DatabaseManager on first request and keeps it in a
 * static field for the process.
 */
package com.tornetia.userapp;

import android.app.Application;

public class GlobalApplication extends Application {
	private static DatabaseManager databaseManager = null;
	
	public GlobalApplication(){
		databaseManager = null;
	}
	
	public DatabaseManager getDatabaseManager(){
		if(databaseManager == null){
			databaseManager = new DatabaseManager(this);
		}
		return databaseManager;
	}
}
