/*
 * Serializable holder of a queue service's settings. The constructor uses the code as both ID and
 * description, with priority 4, and getItems returns a new empty list on each call.
 */
package com.bravivex.lib;

import java.io.Serializable;
import java.util.ArrayList;

public class QService implements Serializable {
	public QService(String sc) {
		ServiceID = sc;
		Priority = 4;
		bmain = false;
		Desc = sc;
		Title = "";
		SharedServiceID = "";
		totalQueue = 0;
	}

	public int totalQueue;
	public int Priority;
	public String ServiceID;
	public String Desc;
	public String Title;
	public String SharedServiceID;
	public Object View;
	public boolean bmain;

	public String getName() {
		return ServiceID;
	}

	public String getDescription() {
		return Desc;
	}

	public static ArrayList<QService> getItems() {
		ArrayList<QService> items = new ArrayList<QService>();
		return items;
	}
}
