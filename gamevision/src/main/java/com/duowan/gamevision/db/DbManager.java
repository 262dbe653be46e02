/*
 * Hands out the app database; getDb returns FinalDb.create with the application context on each
 * call.
 */
package com.duowan.gamevision.db;

import com.duowan.gamevision.application.GameVisionApp;

import net.tsz.afinal.FinalDb;

/**
 * The app's database (recorded videos).
 */
public class DbManager {
	private static DbManager sManager = new DbManager();

	public static DbManager get() {
		return sManager;
	}

	public FinalDb getDb() {
		return FinalDb.create(GameVisionApp.getGameVisionApp());
	}
}
