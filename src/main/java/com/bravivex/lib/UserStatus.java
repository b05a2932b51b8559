package com.bravivex.lib;

/**
 * Live status of a doctor or counter user, keyed by user_id.
 */
public class UserStatus {
	public String user_id = "";
	public String availability = "";
	public String terminal_label = "";
	/**
	 * 0 until set.
	 */
	public long last_time_changed = 0;
}
