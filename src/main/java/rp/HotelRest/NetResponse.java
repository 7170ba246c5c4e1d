/*
 * Result of a server call filled by NetworkUtils.getJSONResponse; fields absent in the reply keep
 * defaults.
 */
package rp.HotelRest;

import org.json.JSONObject;

public class NetResponse {
	public boolean success;
	public String error;
	public String warning;
	public boolean canroomcharge;
	public JSONObject data;
}
