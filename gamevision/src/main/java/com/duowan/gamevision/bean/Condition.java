package com.duowan.gamevision.bean;

import org.json.JSONObject;

/**
 * One choice of a game's video filter: {"level":1,"item":2,"itemName":"法师"} (level 1 to 3; item is the
 * value sent as that level's cond).
 */
public class Condition {
	private int level;
	private int item;
	private String itemName;

	public static Condition fromJson(JSONObject json) {
		Condition c = new Condition();
		c.level = json.optInt("level");
		c.item = json.optInt("item");
		c.itemName = json.optString("itemName");
		return c;
	}

	public int getLevel() {
		return level;
	}

	public int getItem() {
		return item;
	}

	public String getItemName() {
		return itemName;
	}
}
