package com.bravivex.lib;

/**
 * Payload of ChkServer's plugin-sync messages (what=4000): the plugin the data belongs to, the
 * data (a JSONObject record, a JSONArray list, or null) and the caller's log tag.
 */
public class ActifReferenceObject {
	public ActifPluggin actifPluggin;
	public Object obj;
	public String tag;

	/**
	 * obj is null in the closing arg1=2 message and for a list entry that is not a JSON object.
	 */
	public ActifReferenceObject(ActifPluggin actifPluggin, Object obj, String tag) {
		this.actifPluggin = actifPluggin;
		this.obj = obj;
		this.tag = tag;
	}
}
