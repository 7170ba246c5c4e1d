/*
 * Shared static helpers for the app: rounding and locale-formatted text for numbers, parsing of
 * typed numbers and comma-separated id lists, date formats, a beep sound, the device id, and small
 * HTTP helpers that fetch XML rows or build windows-1253 form bodies. The only shared state is the
 * application object stored by setUP and the cached device id. isBoardAI reads the application's
 * AIBoards list, so setUP and the loading of that list must come first.
 */
package rp.HotelRest;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Globals {

	/**
	 * Fraction digits passed to the formatting helpers for prices, percentages and unit
	 * quantities.
	 */
	public static final int DIGITS_PRICE = 2;
	public static final int DIGITS_PERCENT = 2;
	public static final int DIGITS_UNITS = 3;

	public static final int MIN_SERVER_VERSION = 3;
	public static final int NO_CATEGORY_ID = 9999;
	public static final int NO_CATSUPER_ID = 9999;

	/**
	 * Shared formatter instances using the default locale and time zone; the patterns fix the
	 * layout, e.g. shortDateFormat writes year, month and day as eight digits with no separators.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat greekDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat dateMonthFormat = new SimpleDateFormat("dd/MM");
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat HotelTimeFormat = new SimpleDateFormat("dd, HH:mm:ss");
	public static final SimpleDateFormat sqltimeFormat = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat dateMonthAndTimeFormat = new SimpleDateFormat("dd/MM HH:mm");
	
	/**
	 * Application instance stored by setUP; null until then, and isBoardAI reads through it.
	 */
	public static HotelRest hotelRest;

	public static void setUP(HotelRest _hotelRest) {
		hotelRest = _hotelRest;
	}

	/**
	 * Goes through Double.toString so BigDecimal rounds the shortest decimal text rather than the
	 * exact binary value: 2.675 becomes "2.675" and rounds half-up to 2.68 with places 2.
	 */
	public static final double roundDouble(double value, int places) {
		BigDecimal b = new BigDecimal(Double.toString(value));
		b = b.setScale(places, BigDecimal.ROUND_HALF_UP);
		return b.doubleValue();
	}

	/**
	 * Same as roundDouble but via Float.toString, so 1.005f with places 2 rounds from "1.005" up
	 * to 1.01.
	 */
	public static final float roundFloat(float value, int places) {
		BigDecimal b = new BigDecimal(Float.toString(value));
		b = b.setScale(places, BigDecimal.ROUND_HALF_UP);
		return b.floatValue();
	}

	/**
	 * Zero gives an empty string so blank fields stay blank; otherwise up to digits fraction
	 * digits, trailing zeros dropped, no grouping and the default locale's decimal separator, e.g.
	 * 12.5 with 2 digits gives "12.5". Extra digits are cut with DecimalFormat's default half-even
	 * rounding.
	 */
	public static final String doubleToString(double value, int digits) {
		if (value == 0)
			return "";
		NumberFormat df1 = DecimalFormat.getInstance();
		df1.setMaximumFractionDigits(digits);
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	/**
	 * Like doubleToString but always pads to exactly digits places: 12.5 with 2 gives "12.50";
	 * zero still gives "".
	 */
	public static final String doubleToFixedDigitsString(double value, int digits) {
		if (value == 0)
			return "";
		NumberFormat df1 = DecimalFormat.getInstance();
		df1.setMaximumFractionDigits(digits);
		df1.setMinimumFractionDigits(digits);
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	public static final String doubleToFixedDigitsOrNoDigitsString(double value, int digits) {
		if (value == 0)
			return "";
		NumberFormat df1 = DecimalFormat.getInstance();
		// Whole numbers print with no fraction and values with a positive fractional part get
		// exactly digits places: 3.0 gives "3", 3.5 with 2 gives "3.50".
		if ((value % 1) > 0) {
			df1.setMaximumFractionDigits(digits);
			df1.setMinimumFractionDigits(digits);
		} else {
			df1.setMaximumFractionDigits(0);
			df1.setMinimumFractionDigits(0);
		}
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	/**
	 * Same as doubleToFixedDigitsOrNoDigitsString except that zero prints as "0" instead of an
	 * empty string.
	 */
	public static final String doubleOrZeroToFixedDigitsOrNoDigitsString(double value, int digits) {
		NumberFormat df1 = DecimalFormat.getInstance();
		if ((value % 1) > 0) {
			df1.setMaximumFractionDigits(digits);
			df1.setMinimumFractionDigits(digits);
		} else {
			df1.setMaximumFractionDigits(0);
			df1.setMinimumFractionDigits(0);
		}
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	/**
	 * Float counterpart of doubleToString without the zero check, so 0 prints as "0".
	 */
	public static final String floatToString(float value, int digits) {
		NumberFormat df1 = DecimalFormat.getInstance();
		df1.setMaximumFractionDigits(digits);
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	/**
	 * Float counterpart of doubleToFixedDigitsString; there is no zero check, so 0 prints padded
	 * with digits zeros.
	 */
	public static final String floatToFixedDigitsString(float value, int digits) {
		NumberFormat df1 = DecimalFormat.getInstance();
		df1.setMaximumFractionDigits(digits);
		df1.setMinimumFractionDigits(digits);
		df1.setGroupingUsed(false);
		return df1.format(value);
	}

	/**
	 * Plays the bundled beep resource once and releases the player when playback ends. Any
	 * failure, including MediaPlayer.create returning null, is swallowed so the caller is never
	 * interrupted.
	 */
	public static final void Beep(Context c) {
		try {
			MediaPlayer mp_one = MediaPlayer.create(c, R.raw.beep1);
			mp_one.setLooping(false);
			mp_one.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp_one.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Cache for getMyImei; stays null until the first call.
	 */
	public static String _myimei = null;

	/**
	 * Returns the Settings.Secure ANDROID_ID in upper case, read once and then served from the
	 * cache, so the Context is used only on the first call.
	 */
	public static final String getMyImei(Context c) {
		if (_myimei != null)
			return _myimei;
		_myimei = android.provider.Settings.Secure.getString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
				.toUpperCase();
		return _myimei;
	}

	/**
	 * Parses a number typed with either separator style. Empty text gives 0; null or non-numeric
	 * text throws from length() or Double.parseDouble.
	 */
	public static final double getDouble(String sdouble) {
		if (sdouble.length() == 0) {
			return 0;
		}
		if (!sdouble.contains(".") && !sdouble.contains(",")) { // no decimal
			return Double.parseDouble(sdouble);
		}
		if (sdouble.contains(".") && !sdouble.contains(",")) { // only .
			return Double.parseDouble(sdouble);
		}
		// A lone comma is taken as the decimal point: "3,5" becomes 3.5.
		if (!sdouble.contains(".") && sdouble.contains(",")) { // only ,
			sdouble = sdouble.replace(",", ".");
			return Double.parseDouble(sdouble);
		}
		if (sdouble.contains(".") && sdouble.contains(",")) { // . and ,
			// With both present, whichever comes last is the decimal point: "1.234,5" drops dots
			// and turns the comma into a dot to give 1234.5, while "1,234.5" drops commas to give
			// 1234.5.
			if (sdouble.indexOf('.') < sdouble.indexOf(',')) {
				sdouble = sdouble.replace(".", "").replace(",", ".");
				return Double.parseDouble(sdouble);
			} else {
				sdouble = sdouble.replace(",", "");
				return Double.parseDouble(sdouble);
			}
		}
		return 0;
	}

	/**
	 * Empty or non-integer text, including text with a decimal part such as "3.0", yields 0
	 * instead of an error; null throws on length().
	 */
	public static final int getInteger(String sInt) {
		if (sInt.length() == 0) {
			return 0;
		}
		int RetVal = 0;
		try {
			RetVal = Integer.parseInt(sInt);
		} catch (Exception e) {
			RetVal = 0;
		}
		return RetVal;
	}

	/**
	 * Reads the whole stream as ISO-8859-7 text in 1024-char chunks and closes it on success. The
	 * InputSource only wraps the same reader, so characters come straight from the
	 * InputStreamReader. Null input or an I/O error gives an empty string.
	 */
	static public final String convertStreamToString(java.io.InputStream is) {
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				InputStreamReader reader = new InputStreamReader(is, "ISO-8859-7");
				InputSource inputSource = new InputSource(reader);
				inputSource.setEncoding("ISO-8859-7");
				Reader reader2 = inputSource.getCharacterStream();
				int n;
				while ((n = reader2.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				is.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * True when boardCAT equals the code of a loaded AIBoard; an empty list, as before
	 * readAIBoards runs, always gives false.
	 */
	public static final boolean isBoardAI(String boardCAT) {
		for (AIBoard board : hotelRest.AIBoards) {
			if (board.code.equals(boardCAT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new Date at midnight of the same day in the default time zone; the argument itself
	 * is not changed.
	 */
	public static final Date removeTime(Date day) {
		Calendar date = Calendar.getInstance();
		date.setTime(day);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Joins ids with commas and no spaces: [3, 5, 7] gives "3,5,7" and an empty list gives "".
	 */
	public static final String ArrayToString(ArrayList<Integer> myArray) {
		String myStr = "";
		for (Integer i : myArray) {
			if (myStr.length() == 0) {
				myStr = i.toString();
			} else {
				myStr = myStr + "," + i.toString();
			}
		}
		return myStr;
	}

	/**
	 * Reverse of ArrayToString that skips empty or non-integer pieces: "3,,x,7" gives [3, 7].
	 */
	public static final ArrayList<Integer> ArrayFromString(String myStr) {
		ArrayList<Integer> myArray = new ArrayList<Integer>();
		String[] items = myStr.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0) {
				try {
					myArray.add(Integer.parseInt(items[i]));
				} catch (Exception e) {
				}
			}
		}
		return myArray;
	}

	/**
	 * Builds a URL-encoded form body in windows-1253: pairs (a,1) and (b,null) give "a=1&b=", a
	 * null value being written as empty. Any encoding failure returns an empty array instead of a
	 * partial body.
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
					result.append(URLEncoder.encode(pair.second, "windows-1253"));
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
	 * Fetches an XML document over plain HTTP GET and returns the ROW elements under its root in
	 * document order. URL, connection or parse failures are printed and give null, so callers must
	 * check for it.
	 */
	public static NodeList getItems(String host, int port, String path) {
		try {
			URL url = new URL("http", host, port, path);
			URLConnection connection = null;
			connection = url.openConnection();
			connection.setRequestProperty("Accept-Encoding", "ISO-8859-7");
			InputStream response = connection.getInputStream();
			DocumentBuilder docBuilder;
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document dataToParse = docBuilder.parse(response);
			response.close();
			Element root = dataToParse.getDocumentElement();
			return root.getElementsByTagName("ROW");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps a nibble value 0 to 15 to its uppercase hex digit.
	 */
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0 to 255 so both indexes stay in range:
            // byte -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
