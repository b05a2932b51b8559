/*
 * A plain holder with no methods: callers set and read the fields directly; every string starts
 * empty except countrycode, which starts as "MY", and every number starts at zero.
 */
package com.bravivex.lib;

/**
 * Parameters of one world-clock city or prayer-time zone.
 */
public class CalcParam {
	public String id = "";
	public String ActiveWaktuStr = "";
	public String ActivePreQuranWaktuStr = "";
	public String ActivePreWaktuStr = "";
	public String ActiveLapseWaktuStr = "";
	public String ActiveSilenceLapseWaktuStr = "";
	public String areazone = "";
	public String countrycode = "MY";
	public String area_desc = "";
	public String topic = "";
	/**
	 * gmt_offset, lat, lng and juristic are doubles and keep fractional values, while the seven
	 * per-prayer offsets below hold whole numbers only.
	 */
	public double gmt_offset = 0;
	public double lat = 0;
	public double lng = 0;
	public double juristic = 0;
	public int calc_method = 0;
	public int subuh_offset = 0;
	public int syuruk_offset = 0;
	public int dhuha_offset = 0;
	public int zohor_offset = 0;
	public int asar_offset = 0;
	public int maghrib_offset = 0;
	public int isyak_offset = 0;
}
