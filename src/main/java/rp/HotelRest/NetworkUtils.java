/*
 * Sends commands to the hotel server by HTTP POST and turns its replies into NetResponse objects
 * or raw text. getJSONResponse fills default orderID and trapezi values, picks the page with
 * getPage, posts the JSON as a windows-1253 form field built by getPairbytes, then reads the reply
 * and copies its known fields. Server, port, user name, password, posto and mobile settings come
 * from Prefs through HotelRest.context, so the application must already be created.
 */
package rp.HotelRest;

import android.net.Uri;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class NetworkUtils {
	/**
	 * Returns a NetResponse in every case: any failure, from a bad port preference to malformed
	 * JSON, sets success false and puts the exception message in error.
	 */
	public static NetResponse getJSONResponse(JSONObject jsonObjSend,
			boolean isMobile) {
		NetResponse response = new NetResponse();
		try {
			int orderId;
			// A missing orderID or trapezi is written back as 0 into the caller's object, because
			// getPage reads both keys for non-mobile requests.
			if (jsonObjSend.has("orderID")) {
				orderId = jsonObjSend.getInt("orderID");
			} else {
				orderId = 0;
				jsonObjSend.put("orderID", orderId);
			}
			int trapeziId;
			if (jsonObjSend.has("trapezi")) {
				trapeziId = jsonObjSend.getInt("trapezi");
			} else {
				trapeziId = 0;
				jsonObjSend.put("trapezi", trapeziId);
			}

			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			// The whole JSON command travels as one form field, followed by END_OF_DOC as a second
			// field.
			params.add(new Pair<String, String>("command", jsonObjSend
					.toString()));
			params.add(new Pair<String, String>("END_OF_DOC", "1"));
			URL url = new URL("http", Prefs.getServer(HotelRest.context),
					Integer.parseInt(Prefs.getPort(HotelRest.context)),
					getPage(isMobile, jsonObjSend));
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			// Connecting gives up after 5 seconds, but reading may wait up to 240 seconds for long
			// server work.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(240000);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream os = connection.getOutputStream();

			byte[] paramBytes = getPairbytes(params);

			os.write(paramBytes, 0, paramBytes.length);
			os.flush();
			os.close();

			StringBuilder sb = new StringBuilder();
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("windows-1253")));
			String line;
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// JSON parsing.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();

			String s = sb.toString();

			if (isMobile) {
				// Mobile replies have every "###" marker removed before parsing.
				s = s.replace("###", "");
			}
			JSONObject jsonObjRecv = new JSONObject(s);
			// Each field is copied only if present, so a reply without success stays counted as
			// failed.
			if (jsonObjRecv.has("success")) {
				response.success = jsonObjRecv.getBoolean("success");
			}
			if (jsonObjRecv.has("error")) {
				response.error = jsonObjRecv.getString("error");
			}
			if (jsonObjRecv.has("warning")) {
				response.warning = jsonObjRecv.getString("warning");
			}
			if (jsonObjRecv.has("canroomcharge")) {
				response.canroomcharge = jsonObjRecv
						.getBoolean("canroomcharge");
			}
			if (jsonObjRecv.has("data")) {
				response.data = jsonObjRecv.getJSONObject("data");
			}
			is.close();
			rd.close();
			os.close();
		} catch (Exception ex) {
			response.success = false;
			response.error = ex.getMessage();
		} finally {
			return response;
		}
	}

	/**
	 * Non-mobile requests go to getPage.html with the order and table ids; mobile ones go to
	 * OrderInbox.html with the JSON action. User name and password are URI-encoded, other values
	 * are appended as they are. Any error, such as a missing action key, returns an empty path.
	 */
	public static String getPage(boolean isMobile, JSONObject jsonObjSend) {
		try {
			if (!isMobile) {
				int orderId = jsonObjSend.getInt("orderID");
				int trapeziId = jsonObjSend.getInt("trapezi");
				return getJsonPage(orderId, trapeziId);
			} else {
				String action = jsonObjSend.getString("action");
				return "/OrderInbox.html?u="
						+ Uri.encode(Prefs.getUserName(HotelRest.context)) + "&p="
						+ Uri.encode(Prefs.getPassword(HotelRest.context)) + "&a=" + action
						+ "&o=" + Prefs.getPosto(HotelRest.context) + "&m="
						+ Prefs.getMobile(HotelRest.context);
			}

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Builds the non-mobile path with a=JSON; orderId 12 and trapeziId 4, for example, add
	 * r=12&tr=4.
	 */
	public static String getJsonPage(int orderId, int trapeziId) {
		return "/getPage.html?u=" + Uri.encode(Prefs.getUserName(HotelRest.context)) + "&p=" + Uri.encode(Prefs.getPassword(HotelRest.context)) + "&a=JSON"
				+ "&o=" + Prefs.getPosto(HotelRest.context) + "&r=" + orderId
				+ "&tr=" + trapeziId + "&m=" + Prefs.getMobile(HotelRest.context);
	}

	/**
	 * Same encoding as Globals.getPairbytes: pairs joined with & in windows-1253, null values
	 * written as empty, and an empty array on failure.
	 */
	public static byte[] getPairbytes(List<Pair<String, String>> parameters) {
		try {
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (Pair<String, String> pair : parameters) {
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(pair.first, "windows-1253"));
				result.append("=");
				if (pair.second != null) {
					result.append(URLEncoder.encode(pair.second,
							"windows-1253"));
				} else {
					result.append(URLEncoder.encode("", "windows-1253"));
				}
			}
			return result.toString().getBytes("windows-1253");
		} catch (Exception ex) {
			return "".getBytes();
		}
	}

	/**
	 * Posts form pairs to the given URL with a 10 second connect timeout and returns the reply
	 * decoded as ISO-8859-7. Failures return "###0###" followed by the exception message, so
	 * callers check that prefix instead of catching.
	 */
	public static String postOrderInboxTraditional(URL url,
			List<Pair<String, String>> parameters) {
		String response = "";
		try {

			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(240000);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
			connection.setRequestProperty("Content-Type", "application/json");

			OutputStream os = connection.getOutputStream();

			byte[] paramBytes = Globals.getPairbytes(parameters);

			os.write(paramBytes, 0, paramBytes.length);
			os.flush();
			os.close();
			response = Globals.convertStreamToString(connection
					.getInputStream());
		} catch (Exception e) {
			response = "###0###" + e.getMessage();
		} finally {
			return response;
		}
	}
}
