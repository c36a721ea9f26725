/*
 * Keeps one SQLite database behind typed read and write methods for six tables: the account row,
 * the country dialing table, messages, per-message detail records, call history and calling cards.
 * No handle is opened when the object is built. Each method first opens and caches a handle:
 * readDB for most reads and writeDB for most writes. Both handles stay open until close() clears
 * them, and the next call then reopens them. Country rows are written from the built-in JSON list
 * by insertCountryItems and are later read by code, name, abbreviation or name prefix. Message,
 * call and card inserts first query for a matching row and return -1 instead of inserting when one
 * exists. Many lookups close their cursor and return null when nothing matches, so callers must
 * check for null. Callers own and must close any cursor they receive.
 */
package com.dalnodex.easytalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method reuses the cached handles and creates them on first use. Nothing here synchronizes
 * the lazy opening, so concurrent first calls from several threads could each open a handle before
 * the field is set.
 */
public class DatabaseManager {
	
	/**
	 * Created once in the constructor. All getReadableDatabase and getWritableDatabase calls in
	 * this class go through it.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * Read handle, opened on first use by a query method and set back to null by close(). A few
	 * methods also run writes through it.
	 */
	private SQLiteDatabase readDB = null;
	/**
	 * Write handle, opened on first use by an insert, update or delete method. insertCountryItems
	 * can replace it with a database handed in by the caller.
	 */
	private SQLiteDatabase writeDB = null;

	/**
	 * Log tag used by the Log.v and Log.i calls below.
	 */
	private static final String TAG = "DatabaseManager";
	
	// Built-in country list used to fill the country table
	private String countryJsonData = "[{\"countryName\":\"United States\",\"countryCode\":\"1\",\"internationalPrefix\":\"011\","
			+ "\"longDistancePrefix\":\"1\",\"cna\":\"US\"},{\"countryName\":\"Canada\",\"countryCode\":\"1\","
			+ "\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"CA\"},{\"countryName\":"
			+ "\"Australia\",\"countryCode\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\","
			+ "\"cna\":\"AU\"},{\"countryName\":\"United Kingdom\",\"countryCode\":\"44\",\"internationalPrefix"
			+ "\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GB\"},{\"countryName\":\"France\",\"countryCode\""
			+ ":\"33\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"FR\"},{\"countryName"
			+ "\":\"Germany\",\"countryCode\":\"49\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\","
			+ "\"cna\":\"DE\"},{\"countryName\":\"Afghanistan\",\"countryCode\":\"93\",\"internationalPrefix\":"
			+ "\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AF\"},{\"countryName\":\"Albania\",\"countryCode\":"
			+ "\"355\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AL\"},{\"countryName\":"
			+ "\"Algeria\",\"countryCode\":\"213\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"7\",\"cna\":"
			+ "\"DZ\"},{\"countryName\":\"American Samoa\",\"countryCode\":\"1684\",\"internationalPrefix\":\"00\"," 
			+ "\"longDistancePrefix\":\"1\",\"cna\":\"AS\"},{\"countryName\":\"Andorra\",\"countryCode\":\"376\","
			+ "\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"AD\"},{\"countryName\":\"Angola\","
			+ "\"countryCode\":\"244\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AO\"},"
			+ "{\"countryName\":\"Anguilla\",\"countryCode\":\"1264\",\"internationalPrefix\":\"011\",\"long"
			+ "DistancePrefix\":\"1\",\"cna\":\"AI\"},{\"countryName\":\"Antarctica\",\"countryCode\":\"672\",\"international"
			+ "Prefix\":\"\",\"longDistancePrefix\":\"\",\"cna\":\"AQ\"},{\"countryName\":\"Antigua and Barbuda\",\"countryCode\""
			+ ":\"1268\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"AG\"},{\"countryName\":\"Ar"
			+ "gentina\",\"countryCode\":\"54\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AR\"},{"
			+ "\"countryName\":\"Armenia\",\"countryCode\":\"374\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":"
			+ "\"8\",\"cna\":\"AM\"},{\"countryName\":\"Aruba\",\"countryCode\":\"297\",\"internationalPrefix\":\"00\","
			+ "\"longDistancePrefix\":\"\",\"cna\":\"AW\"},{\"countryName\":\"Austria\",\"countryCode\":\"43\","
			+ "\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AT\"},{\"countryName\":\"Bahamas\",\"c"
			+ "ountryCode\":\"1242\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"BS\"},{\"country"
			+ "Name\":\"Bahrain\",\"countryCode\":\"973\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\""
			+ ":\"BH\"},{\"countryName\":\"Bangladesh\",\"countryCode\":\"880\",\"internationalPrefix\":\"00\",\"longDistanc"
			+ "ePrefix\":\"0\",\"cna\":\"BD\"},{\"countryName\":\"Barbados\",\"countryCode\":\"1246\",\"internationalPrefix\":"
			+ "\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"BB\"},{\"countryName\":\"Belarus\",\"countryCode\":\"375\",\"in"
			+ "ternationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"BY\"},{\"countryName\":\"Belgium\",\"countryC"
			+ "ode\":\"32\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BE\"},{\"countryName\":\"Belize"
			+ "\",\"countryCode\":\"501\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BZ\"},{\"countryN"
			+ "ame\":\"Benin\",\"countryCode\":\"229\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BJ\"},{\"cou"
			+ "ntryName\":\"Bermuda\",\"countryCode\":\"1441\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\""
			+ "BM\"},{\"countryName\":\"Bhutan\",\"countryCode\":\"975\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"c"
			+ "na\":\"BT\"},{\"countryName\":\"Bolivia\",\"countryCode\":\"591\",\"internationalPrefix\":\"0010\",\"longDistancePrefix\":"
			+ "\"010\",\"cna\":\"BO\"},{\"countryName\":\"Bosnia and Herzegovina\",\"countryCode\":\"387\",\"internationalPrefix\":\"00\""
			+ ",\"longDistancePrefix\":\"0\",\"cna\":\"BA\"},{\"countryName\":\"Botswana\",\"countryCode\":\"267\",\"internationalPrefix"
			+ "\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BW\"},{\"countryName\":\"Brazil\",\"countryCode\":\"55\",\"internationalP"
			+ "refix\":\"0014\",\"longDistancePrefix\":\"014\",\"cna\":\"BR\"},{\"countryName\":\"British Virgin Islands\",\"countryCode\""
			+ ":\"1284\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"VG\"},{\"countryName\":\"Brunei\",\"countryC"
			+ "ode\":\"673\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BN\"},{\"countryName\":\"Bulgaria\",\"co"
			+ "untryCode\":\"359\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BG\"},{\"countryName\":\"Burkina F"
			+ "aso\",\"countryCode\":\"226\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BF\"},{\"countryName\":"
			+ "\"Burundi\",\"countryCode\":\"257\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BI\"},{\"country"
			+ "Name\":\"Cambodia\",\"countryCode\":\"855\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"KH\""
			+ "},{\"countryName\":\"Cameroon\",\"countryCode\":\"237\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna"
			+ "\":\"CM\"},{\"countryName\":\"Cape Verde\",\"countryCode\":\"238\",\"internationalPrefix\":\"0\",\"longDistancePrefix\":\"\""
			+ ",\"cna\":\"CV\"},{\"countryName\":\"Cayman Islands\",\"countryCode\":\"1345\",\"internationalPrefix\":\"011\",\"longDistanc"
			+ "ePrefix\":\"1\",\"cna\":\"KY\"},{\"countryName\":\"Central African Republic\",\"countryCode\":\"236\",\"internationalPrefix"
			+ "\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CF\"},{\"countryName\":\"Chad\",\"countryCode\":\"235\",\"internationalPre"
			+ "fix\":\"15\",\"longDistancePrefix\":\"\",\"cna\":\"TD\"},{\"countryName\":\"Chile\",\"countryCode\":\"56\",\"internatio"
			+ "nalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CL\"},{\"countryName\":\"China\",\"countryCode\":\"86\",\"int"
			+ "ernationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CN\"},{\"countryName\":\"Christmas Island\",\"countryCo"
			+ "de\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\",\"cna\":\"CX\"},{\"countryName\":\"Cocos (Keelin"
			+ "g) Islands\",\"countryCode\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\",\"cna\":\"CC\"},{\"coun"
			+ "tryName\":\"Colombia\",\"countryCode\":\"57\",\"internationalPrefix\":\"005\",\"longDistancePrefix\":\"03\",\"cna\":\"CO"
			+ "\"},{\"countryName\":\"Comoros\",\"countryCode\":\"269\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna"
			+ "\":\"KM\"},{\"countryName\":\"Cook Islands\",\"countryCode\":\"682\",\"internationalPrefix\":\"00\",\"longDistancePrefix\""
			+ ":\"0\",\"cna\":\"CK\"},{\"countryName\":\"Costa Rica\",\"countryCode\":\"506\",\"internationalPrefix\":\"00\",\"longDistanc"
			+ "ePrefix\":\"\",\"cna\":\"CR\"},{\"countryName\":\"Croatia\",\"countryCode\":\"385\",\"internationalPrefix\":\"00\",\"long"
			+ "DistancePrefix\":\"0\",\"cna\":\"HR\"},{\"countryName\":\"Cuba\",\"countryCode\":\"53\",\"internationalPrefix\":\"119\",\"l"
			+ "ongDistancePrefix\":\"0\",\"cna\":\"CU\"},{\"countryName\":\"Cyprus\",\"countryCode\":\"357\",\"internationalPrefix\":\"00\","
			+ "\"longDistancePrefix\":\"\",\"cna\":\"CY\"},{\"countryName\":\"Czech Republic\",\"countryCode\":\"420\",\"internationalPrefix"
			+ "\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CZ\"},{\"countryName\":\"Denmark\",\"countryCode\":\"45\",\"internationalPr"
			+ "efix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"DK\"},{\"countryName\":\"Djibouti\",\"countryCode\":\"253\",\"internatio"
			+ "nalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"DJ\"},{\"countryName\":\"Dominica\",\"countryCode\":\"1767\",\"inter"
			+ "nationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"DM\"},{\"countryName\":\"Dominican Republic\",\"countryCode\":\""
			+ "1809\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"DO\"},{\"countryName\":\"Ecuador\",\"countryCode\":"
			+ "\"593\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"EC\"},{\"countryName\":\"Egypt\",\"countryCode\":\""
			+ "20\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"EG\"},{\"countryName\":\"El Salvador\",\"countryCode\""
			+ ":\"503\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SV\"},{\"countryName\":\"Equatorial Guinea\",\"coun"
			+ "tryCode\":\"240\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GQ\"},{\"countryName\":\"Eritrea\",\"count"
			+ "ryCode\":\"291\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ER\"},{\"countryName\":\"Estonia\",\"coun"
			+ "tryCode\":\"372\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"EE\"},{\"countryName\":\"Ethiopia\",\"cou"
			+ "ntryCode\":\"251\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ET\"},{\"countryName\":\"Falkland Is"
			+ "lands\",\"countryCode\":\"500\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FK\"},{\"countryName\":\"F"
			+ "aroe Islands\",\"countryCode\":\"298\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FO\"},{\"countryNam"
			+ "e\":\"Fiji\",\"countryCode\":\"679\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FJ\"},{\"countryName\""
			+ ":\"Finland\",\"countryCode\":\"358\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"FI\"},{\"countryNam"
			+ "e\":\"French Polynesia\",\"countryCode\":\"689\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"PF\"},{\""
			+ "countryName\":\"Gabon\",\"countryCode\":\"241\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GA\"},{\""
			+ "countryName\":\"Gambia\",\"countryCode\":\"220\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GM\"},"
			+ "{\"countryName\":\"Gaza Strip\",\"countryCode\":\"970\",\"internationalPrefix\":\"\",\"longDistancePrefix\":\"\",\"cna\":\"PS"
			+ "\"},{\"countryName\":\"Georgia\",\"countryCode\":\"995\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"G"
			+ "E\"},{\"countryName\":\"Ghana\",\"countryCode\":\"233\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"G"
			+ "H\"},{\"countryName\":\"Gibraltar\",\"countryCode\":\"350\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":"
			+ "\"GI\"},{\"countryName\":\"Greece\",\"countryCode\":\"30\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\""
			+ "\",\"cna\":\"GR\"},{\"countryName\":\"Greenland\",\"countryCode\":\"299\",\"internationalPrefix\":\"00\",\"longDistancePrefi"
			+ "x\":\"\",\"cna\":\"GL\"},{\"countryName\":\"Grenada\",\"countryCode\":\"1473\",\"internationalPrefix\":\"011\",\"longDistanceP"
			+ "refix\":\"1\",\"cna\":\"GD\"},{\"countryName\":\"Guam\",\"countryCode\":\"1671\",\"internationalPrefix\":\"00\",\"longDistance"
			+ "Prefix\":\"1\",\"cna\":\"GU\"},{\"countryName\":\"Guatemala\",\"countryCode\":\"502\",\"internationalPrefix\":\"00\",\"longDis"
			+ "tancePrefix\":\"\",\"cna\":\"GT\"},{\"countryName\":\"Guinea\",\"countryCode\":\"224\",\"internationalPrefix\":\"0"
			+ "0\",\"longDistancePrefix\":\"0\",\"cna\":\"GN\"},{\"countryName\":\"Guinea-Bissau\",\"countryCode\":\"245\",\"internationalPref"
			+ "ix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GW\"},{\"countryName\":\"Guyana\",\"countryCode\":\"592\",\"internationalPre"
			+ "fix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"GY\"},{\"countryName\":\"Haiti\",\"countryCode\":\"509\",\"internationa"
			+ "lPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"HT\"},{\"countryName\":\"Honduras\",\"countryCode\":\"504\",\"interna"
			+ "tionalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"HN\"},{\"countryName\":\"Hong Kong\",\"countryCode\":\"852\",\"i"
			+ "nternationalPrefix\":\"001\",\"longDistancePrefix\":\"\",\"cna\":\"HK\"},{\"countryName\":\"Hungary\",\"countryCo"
			+ "de\":\"36\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"6\",\"cna\":\"HU\"},{\"countryName\":\"Iceland\",\"country"
			+ "Code\":\"354\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IS\"},{\"countryName\":\"India\",\"countr"
			+ "yCode\":\"91\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IN\"},{\"countryName\":\"Indonesia\",\"cou"
			+ "ntryCode\":\"62\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"ID\"},{\"countryName\":\"Iran\",\"cou"
			+ "ntryCode\":\"98\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IR\"},{\"countryName\":\"Iraq\",\"countr"
			+ "yCode\":\"964\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IQ\"},{\"countryName\":\"Ireland\",\"coun"
			+ "tryCode\":\"353\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IE\"},{\"countryName\":\"Israel\",\"co"
			+ "untryCode\":\"972\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IL\"},{\"countryName\":\"Italy\",\"co"
			+ "untryCode\":\"39\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"IT\"},{\"countryName\":\"Jamaica\",\""
			+ "countryCode\":\"1876\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"JM\"},{\"countryName\":\"Japan"
			+ "\",\"countryCode\":\"81\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"JP\"},{\"countryName\":\"J"
			+ "ordan\",\"countryCode\":\"962\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"JO\"},{\"countryName\":"
			+ "\"Kazakhstan\",\"countryCode\":\"7\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"KZ\"},{\"countryNam"
			+ "e\":\"Kenya\",\"countryCode\":\"254\",\"internationalPrefix\":\"000\",\"longDistancePrefix\":\"0\",\"cna\":\"KE\"},{\"countryN"
			+ "ame\":\"Kiribati\",\"countryCode\":\"686\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"KI\"},{\"coun"
			+ "tryName\":\"Kuwait\",\"countryCode\":\"965\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"KW\"},{\"c"
			+ "ountryName\":\"Kyrgyzstan\",\"countryCode\":\"996\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"KG\"}"
			+ ",{\"countryName\":\"Laos\",\"countryCode\":\"856\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"LA\"}"
			+ ",{\"countryName\":\"Latvia\",\"countryCode\":\"371\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"LV"
			+ "\"},{\"countryName\":\"Lebanon\",\"countryCode\":\"961\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":"
			+ "\"LB\"},{\"countryName\":\"Lesotho\",\"countryCode\":\"266\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"c"
			+ "na\":\"LS\"},{\"countryName\":\"Liberia\",\"countryCode\":\"231\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"22\""
			+ ",\"cna\":\"LR\"},{\"countryName\":\"Liechtenstein\",\"countryCode\":\"423\",\"internationalPrefix\":\"00\",\"longDistancePref"
			+ "ix\":\"\",\"cna\":\"LI\"},{\"countryName\":\"Lithuania\",\"countryCode\":\"370\",\"internationalPrefix\":\"00\",\"longDistance"
			+ "Prefix\":\"8\",\"cna\":\"LT\"},{\"countryName\":\"Luxembourg\",\"countryCode\":\"352\",\"internationalPrefix\":\"00\",\"lon"
			+ "gDistancePrefix\":\"\",\"cna\":\"LU\"},{\"countryName\":\"Macao\",\"countryCode\":\"853\",\"internationalPrefix\":\"00\",\"l"
			+ "ongDistancePrefix\":\"0\",\"cna\":\"MO\"},{\"countryName\":\"Macedonia\",\"countryCode\":\"389\",\"internationalPrefix\":\"00"
			+ "\",\"longDistancePrefix\":\"0\",\"cna\":\"MK\"},{\"countryName\":\"Madagascar\",\"countryCode\":\"261\",\"internationalPrefix"
			+ "\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MG\"},{\"countryName\":\"Malawi\",\"countryCode\":\"265\",\"internationalPr"
			+ "efix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"MW\"},{\"countryName\":\"Malaysia\",\"countryCode\":\"60\",\"internationa"
			+ "lPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MY\"},{\"countryName\":\"Maldives\",\"countryCode\":\"960\",\"interna"
			+ "tionalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MV\"},{\"countryName\":\"Mali\",\"countryCode\":\"223\",\"intern"
			+ "ationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ML\"},{\"countryName\":\"Malta\",\"countryCode\":\"356\",\"int"
			+ "ernationalPrefix\":\"00\",\"longDistancePrefix\":\"21\",\"cna\":\"MT\"},{\"countryName\":\"Marshall Islands\",\"countryCode\""
			+ ":\"692\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"MH\"},{\"countryName\":\"Mauritania\",\"count"
			+ "ryCode\":\"222\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MR\"},{\"countryName\":\"Mauritius\""
			+ ",\"countryCode\":\"230\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MU\"},{\"countryName\":\"Mayo"
			+ "tte\",\"countryCode\":\"262\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"YT\"},{\"countryName\":\"M"
			+ "exico\",\"countryCode\":\"52\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"1\",\"cna\":\"MX\"},{\"countryName\":\""
			+ "Micronesia\",\"countryCode\":\"691\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"FM\"},{\"countryNa"
			+ "me\":\"Moldova\",\"countryCode\":\"373\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MD\"},{\"countr"
			+ "yName\":\"Monaco\",\"countryCode\":\"377\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MC\"},{\"cou"
			+ "ntryName\":\"Mongolia\",\"countryCode\":\"976\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"MN\"}"
			+ ",{\"countryName\":\"Montserrat\",\"countryCode\":\"1664\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cn"
			+ "a\":\"MS\"},{\"countryName\":\"Morocco\",\"countryCode\":\"212\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":"
			+ "\"\",\"cna\":\"MA\"},{\"countryName\":\"Mozambique\",\"countryCode\":\"258\",\"internationalPrefix\":\"00\",\"longDistance"
			+ "Prefix\":\"0\",\"cna\":\"MZ\"},{\"countryName\":\"Namibia\",\"countryCode\":\"264\",\"internationalPrefix\":\"00\",\"long"
			+ "DistancePrefix\":\"0\",\"cna\":\"NA\"},{\"countryName\":\"Nauru\",\"countryCode\":\"674\",\"internationalPrefix\":\"00\",\""
			+ "longDistancePrefix\":\"0\",\"cna\":\"NR\"},{\"countryName\":\"Nepal\",\"countryCode\":\"977\",\"internationalPrefix\":\"00"
			+ "\",\"longDistancePrefix\":\"0\",\"cna\":\"NP\"},{\"countryName\":\"Netherlands\",\"countryCode\":\"31\",\"internationalPref"
			+ "ix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NL\"},{\"countryName\":\"Netherlands Antilles\",\"countryCode\":\"599\","
			+ "\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AN\"},{\"countryName\":\"New Caledonia\",\"countryCod"
			+ "e\":\"687\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NC\"},{\"countryName\":\"New Zealand\",\"c"
			+ "ountryCode\":\"64\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NZ\"},{\"countryName\":\"Nicaragu"
			+ "a\",\"countryCode\":\"505\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NI\"},{\"countryName\":\""
			+ "Niger\",\"countryCode\":\"227\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NE\"},{\"countryName\""
			+ ":\"Nigeria\",\"countryCode\":\"234\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NG\"},{\"countryN"
			+ "ame\":\"Niue\",\"countryCode\":\"683\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NU\"},{\"countr"
			+ "yName\":\"Norfolk Island\",\"countryCode\":\"672\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"NF"
			+ "\"},{\"countryName\":\"North Korea\",\"countryCode\":\"850\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"c"
			+ "na\":\"KP\"},{\"countryName\":\"Northern Mariana Islands\",\"countryCode\":\"1670\",\"internationalPrefix\":\"011\",\"long"
			+ "DistancePrefix\":\"1\",\"cna\":\"MP\"},{\"countryName\":\"Norway\",\"countryCode\":\"47\",\"internationalPrefix\":\"00\",\"longDi"
			+ "stancePrefix\":\"\",\"cna\":\"NO\"},{\"countryName\":\"Oman\",\"countryCode\":\"968\",\"internationalPrefix\":\"00\",\"longDis"
			+ "tancePrefix\":\"0\",\"cna\":\"OM\"},{\"countryName\":\"Pakistan\",\"countryCode\":\"92\",\"internationalPrefix\":\"00\",\"lon"
			+ "gDistancePrefix\":\"0\",\"cna\":\"PK\"},{\"countryName\":\"Palau\",\"countryCode\":\"680\",\"internationalPrefix\":\"011\","
			+ "\"longDistancePrefix\":\"\",\"cna\":\"PW\"},{\"countryName\":\"Panama\",\"countryCode\":\"507\",\"internationalPrefix\":\"00"
			+ "\",\"longDistancePrefix\":\"0\",\"cna\":\"PA\"},{\"countryName\":\"Papua New Guinea\",\"countryCode\":\"675\",\"internationa"
			+ "lPrefix\":\"05\",\"longDistancePrefix\":\"\",\"cna\":\"PG\"},{\"countryName\":\"Paraguay\",\"countryCode\":\"595\",\"interna"
			+ "tionalPrefix\":\"002\",\"longDistancePrefix\":\"0\",\"cna\":\"PY\"},{\"countryName\":\"Peru\",\"countryCode\":\"51\",\"inter"
			+ "nationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PE\"},{\"countryName\":\"Philippines\",\"countryCode\":\"63\",\""
			+ "internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PH\"},{\"countryName\":\"Poland\",\"countryCode\":\"48\","
			+ "\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PL\"},{\"countryName\":\"Portugal\",\"countryCode\":"
			+ "\"351\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"PT\"},{\"countryName\":\"Puerto Rico\",\"countryCo"
			+ "de\":\"1\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"PR\"},{\"countryName\":\"Qatar\",\"countryCo"
			+ "de\":\"974\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"QA\"},{\"countryName\":\"Romania\",\"count"
			+ "ryCode\":\"40\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"RO\"},{\"countryName\":\"Russia\",\"cou"
			+ "ntryCode\":\"7\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"0\",\"cna\":\"RU\"},{\"countryName\":\"Rwanda\",\"coun"
			+ "tryCode\":\"250\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"RW\"},{\"countryName\":\"Saint Helena"
			+ "\",\"countryCode\":\"290\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SH\"},{\"countryName\":\"Sain"
			+ "t Kitts and Nevis\",\"countryCode\":\"1869\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"KN\"},{\""
			+ "countryName\":\"Saint Lucia\",\"countryCode\":\"1758\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":"
			+ "\"LC\"},{\"countryName\":\"Saint Martin\",\"countryCode\":\"1599\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"09"
			+ "\",\"cna\":\"MF\"},{\"countryName\":\"Saint Pierre and Miquelon\",\"countryCode\":\"508\",\"internationalPrefix\":\"00\",\"l"
			+ "ongDistancePrefix\":\"0\",\"cna\":\"PM\"},{\"countryName\":\"Saint Vincent and the Grenadines \",\"countryCode\":\"1784\",\"i"
			+ "nternationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"VC\"},{\"countryName\":\"San Marino\",\"countryCode\":\"3"
			+ "78\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SM\"},{\"countryName\":\"Sao Tome and Principe\",\"c"
			+ "ountryCode\":\"239\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ST\"},{\"countryName\":\"Saudi Ar"
			+ "abia \",\"countryCode\":\"966\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SA\"},{\"countryName\":\""
			+ "Senegal\",\"countryCode\":\"221\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SN\"},{\"countryName\""
			+ ":\"Serbia\",\"countryCode\":\"381\",\"internationalPrefix\":\"99\",\"longDistancePrefix\":\"0\",\"cna\":\"RS\"},{\"countryNam"
			+ "e\":\"Seychelles\",\"countryCode\":\"248\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SC\"},{\"cou"
			+ "ntryName\":\"Sierra Leone\",\"countryCode\":\"232\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SL"
			+ "\"},{\"countryName\":\"Singapore\",\"countryCode\":\"65\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"\",\"cna\""
			+ ":\"SG\"},{\"countryName\":\"Slovakia\",\"countryCode\":\"421\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\""
			+ "cna\":\"SK\"},{\"countryName\":\"Slovenia\",\"countryCode\":\"386\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0"
			+ "\",\"cna\":\"SI\"},{\"countryName\":\"Solomon Islands\",\"countryCode\":\"677\",\"internationalPrefix\":\"00\",\"longDistanc"
			+ "ePrefix\":\"\",\"cna\":\"SB\"},{\"countryName\":\"Somalia\",\"countryCode\":\"252\",\"internationalPrefix\":\"00\",\"longDi"
			+ "stancePrefix\":\"\",\"cna\":\"SO\"},{\"countryName\":\"South Africa\",\"countryCode\":\"27\",\"internationalPrefix\":\"09\","
			+ "\"longDistancePrefix\":\"0\",\"cna\":\"ZA\"},{\"countryName\":\"South Korea\",\"countryCode\":\"82\",\"internationalPrefix"
			+ "\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"KR\"},{\"countryName\":\"Spain\",\"countryCode\":\"34\",\"internationalPre"
			+ "fix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ES\"},{\"countryName\":\"Sri Lanka\",\"countryCode\":\"94\",\"internati"
			+ "onalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"LK\"},{\"countryName\":\"Sudan\",\"countryCode\":\"249\",\"intern"
			+ "ationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SD\"},{\"countryName\":\"Suriname\",\"countryCode\":\"597\",\""
			+ "internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SR\"},{\"countryName\":\"Swaziland\",\"countryCode\":\"26"
			+ "8\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SZ\"},{\"countryName\":\"Sweden\",\"countryCode\":\""
			+ "46\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SE\"},{\"countryName\":\"Switzerland\",\"countryCo"
			+ "de\":\"41\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CH\"},{\"countryName\":\"Syria\",\"country"
			+ "Code\":\"963\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SY\"},{\"countryName\":\"Taiwan\",\"count"
			+ "ryCode\":\"886\",\"internationalPrefix\":\"002\",\"longDistancePrefix\":\"\",\"cna\":\"TW\"},{\"countryName\":\"Tajikistan\""
			+ ",\"countryCode\":\"992\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"TJ\"},{\"countryName\":\"Tanz"
			+ "ania\",\"countryCode\":\"255\",\"internationalPrefix\":\"000\",\"longDistancePrefix\":\"0\",\"cna\":\"TZ\"},{\"countryName\":"
			+ "\"Thailand\",\"countryCode\":\"66\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"TH\"},{\"countryName"
			+ "\":\"Togo\",\"countryCode\":\"228\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TG\"},{\"countryName"
			+ "\":\"Tokelau\",\"countryCode\":\"690\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TK\"},{\"countryN"
			+ "ame\":\"Tonga\",\"countryCode\":\"676\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TO\"},{\"countr"
			+ "yName\":\"Trinidad and Tobago\",\"countryCode\":\"1868\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna"
			+ "\":\"TT\"},{\"countryName\":\"Tunisia\",\"countryCode\":\"216\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"c"
			+ "na\":\"TN\"},{\"countryName\":\"Turkey\",\"countryCode\":\"90\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"c"
			+ "na\":\"TR\"},{\"countryName\":\"Turkmenistan\",\"countryCode\":\"993\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8"
			+ "\",\"cna\":\"TM\"},{\"countryName\":\"Turks and Caicos Islands\",\"countryCode\":\"1649\",\"internationalPrefix\":\"011\",\"lo"
			+ "ngDistancePrefix\":\"1\",\"cna\":\"TC\"},{\"countryName\":\"Tuvalu\",\"countryCode\":\"688\",\"internationalPrefix\":\"00\",\""
			+ "longDistancePrefix\":\"\",\"cna\":\"TV\"},{\"countryName\":\"Uganda\",\"countryCode\":\"256\",\"internationalPrefix\":\"000\""
			+ ",\"longDistancePrefix\":\"0\",\"cna\":\"UG\"},{\"countryName\":\"Ukraine\",\"countryCode\":\"380\",\"internationalPrefix\":"
			+ "\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"UA\"},{\"countryName\":\"United Arab Emirates\",\"countryCode\":\"971\",\"inte"
			+ "rnationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AE\"},{\"countryName\":\"US Virgin Islands\",\"countryCode\""
			+ ":\"1340\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"\",\"cna\":\"VI\"},{\"countryName\":\"Uzbekistan\",\"countr"
			+ "yCode\":\"998\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"UZ\"},{\"countryName\":\"Vanuatu\",\"coun"
			+ "tryCode\":\"678\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"VU\"},{\"countryName\":\"Venezuela\",\""
			+ "countryCode\":\"58\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"VE\"},{\"countryName\":\"Vietnam\",\""
			+ "countryCode\":\"84\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"VN\"},{\"countryName\":\"Wallis and"
			+ " Futuna\",\"countryCode\":\"681\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"WF\"},{\"countryName\":\""
			+ "Yemen\",\"countryCode\":\"967\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"YE\"},{\"countryName\":\""
			+ "Zambia\",\"countryCode\":\"260\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ZM\"},{\"countryName\":"
			+ "\"Zimbabwe\",\"countryCode\":\"263\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ZW\"}]";

	/**
	 * Only builds the helper. No database file is opened until the first query or write, so
	 * construction does no I/O.
	 */
	public DatabaseManager(Context context){
		mOpenHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Closes whichever handles are open and nulls them, so a later call reopens lazily instead of
	 * using a closed handle. If insertCountryItems stored a caller's database in writeDB, that
	 * database is closed here too. Always returns 1.
	 */
	public int close(){		
		if(readDB!=null){
			readDB.close();
			readDB = null;
		}
		
		if(writeDB!=null){
			writeDB.close();
			writeDB = null;
		}
		
		return 1;
	}
	
	/**
	 * Replaces the account row of type Consts.Ints.AB_ACC_INDEX. It deletes every existing row of
	 * that type, inserts the new values, then reads the _id back by the same type filter. Delete
	 * and read-back filter on AB_ACC_INDEX, not on the type argument, so the new row's id comes
	 * back only when type equals that index. Otherwise the result is -1, or the id of an older row
	 * that remains.
	 */
	public int insertAccountItems(String accountid, int type, String displayname, String ringfile, String phonenum, String first_name, String last_name, String email) {

		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		// Counting first means the delete runs only when a row of that type exists. The same
		// filter is reused after the insert.
		Cursor c = writeDB.query(
				"account",
		        null, 
		        "acc_type=" + Consts.Ints.AB_ACC_INDEX, 
		        null, 
		        null, 
				null, 
				null);

		Log.v(TAG, "insertAccountItems(): c.getCount() = " + c.getCount());
		// With zero matches the delete is skipped. With one or more matches, all of them are
		// removed, so at most one row of this type remains after the insert.
		if(c.getCount() > 0){
			String sql = "delete from account where acc_type=" + Consts.Ints.AB_ACC_INDEX;
			writeDB.execSQL(sql);
		}
		// The cursor is closed before the insert because c is reassigned to the read-back query
		// below.
		c.close();

		ContentValues values = new ContentValues();
		values.put("acc_id", accountid);
		values.put("acc_type", type);
		values.put("acc_displayname", displayname);
		values.put("acc_ringfile", ringfile);
		values.put("acc_phonenum", phonenum);
		values.put("acc_firstname", first_name);
		values.put("acc_lastname", last_name);
		values.put("acc_email", email);
		
		// The row id returned by insert is discarded, and the id is read back by query instead. If
		// the insert fails it returns -1, and the read-back below then finds no row and also
		// yields -1.
		writeDB.insert(
				"account",
				"acc_id",
				values);
		
		// Only _id is fetched. After the delete above, at most one AB_ACC_INDEX row should exist,
		// so the first row is the one just inserted.
		c = writeDB.query(
				"account",
		        new String[] {"_id"}, 
		        "acc_type=" + Consts.Ints.AB_ACC_INDEX, 
		        null, 
		        null, 
				null,
				null);
		
		Log.v(TAG, "insertAccountItems(): c.getCount() = " + c.getCount());
		int rowId;
		// No matching row means the insert did not produce one of this type, so -1 marks the
		// failure.
		if(c.getCount()==0){
			c.close();
			rowId = -1;
		}
		else{
			c.moveToFirst();
			rowId = c.getInt(0);
			c.close();
			Log.v(TAG, "insertAccountItems(): rowId = " + rowId);
		}	
		
		return rowId;
	}

	/**
	 * Returns acc_id of the first account row with the given type, read as an int. Returns -1 when
	 * no row has that type. The row order is not fixed by the query, so with several rows of one
	 * type any of them may be chosen.
	 */
	public int getAccountLocalIdInt(int type){
		
		if(readDB==null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = readDB.query(
				"account",
		        new String[] {"acc_id"}, 
		        "acc_type=" + type, 
		        null, 
		        null, 
				null, 
		       	null);
		
	    // -1 is the not-found marker, so an account whose acc_id is stored as -1 cannot be told
	    // apart from a missing one.
	    int localId;
		if(c.getCount()==0){
			c.close();
			localId = -1;
		}
		else{
			c.moveToFirst();
			localId = c.getInt(0);
			c.close();
		}	

		return localId;
	}
	
	/**
	 * String form of getAccountLocalIdInt. It returns acc_id as text and "" when no row has the
	 * type, so an id that is not numeric is returned unchanged.
	 */
	public String getAccountLocalIdStr(int type){
		Log.v(TAG, "getAccountLocalIdStr()");
		// The handle cached in readDB here comes from getWritableDatabase, and later read methods
		// reuse it.
		if(readDB==null){
			readDB = mOpenHelper.getWritableDatabase();
		}
		
		Cursor c = readDB.query(
							"account",
					        new String[] {"acc_id"}, 
					        "acc_type=" + type, 
					        null, 
					        null, 
							null, 
					       	null);
		
	    Log.v(TAG, "getAccountLocalIdStr() : c.getCount() = " + c.getCount());
		String localId;
		if(c.getCount() == 0){
			c.close();
			localId = "";
		}
		else{
			c.moveToFirst();
			localId = c.getString(0);
			c.close();
		}	

		return localId;
	}
	
	/**
	 * Same lookup as getAccountLocalIdInt, but returns the table's own _id instead of acc_id.
	 * Returns -1 when no row has the type.
	 */
	public int getAccountLidInt(int type){
		if(readDB==null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = readDB.query(
				"account",
				new String[] {"_id"},
				"acc_type=" + type,
		        null, 
		        null, 
				null, 
		       	null);
		
	    int localId;
		if(c.getCount()==0){
			c.close();
			localId = -1;
		}
		else{
			c.moveToFirst();
			localId = c.getInt(0);
			c.close();
		}	

		return localId;
	}

	/**
	 * Removes every account row of type AB_ACC_INDEX and leaves rows of other types. It runs on
	 * readDB, opened here with getReadableDatabase.
	 */
	public void deleteAllAccountInfo() {
		if(readDB==null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String sql = "delete from account where acc_type=" + Consts.Ints.AB_ACC_INDEX;
		readDB.execSQL(sql);
	}
	
	/**
	 * Returns all columns of rows whose acc_id equals sid, moved to the first row. An empty cursor
	 * is still returned rather than null, so callers must check getCount() or the result of their
	 * own move.
	 */
	public Cursor queryAccountItemFromSid(long sid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		// sid is written into the SQL as a bare number. For example, 42 gives "acc_id=42", so
		// acc_id values are compared as numbers.
		Cursor c = readDB.query("account", null,
				"acc_id=" + sid, null, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Same as queryAccountItemFromSid but matches on _id. The cursor is positioned on the first
	 * row and returned even when empty.
	 */
	public Cursor queryAccountItemFromId(int lid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = readDB.query("account", null,
				"_id=" + lid, null, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Writes sid into acc_id of every account row of type AB_ACC_INDEX. The rows are chosen by
	 * type, not by id. Returns true only when exactly one row changed, so no account row, or two
	 * or more, gives false. Rows changed when there are two or more are not rolled back.
	 */
	public boolean updateAccountItemFromId(String sid) {
		Log.v(TAG, "updateAccountItemFromId() : sid = " + sid);
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		ContentValues values = new ContentValues();
		values.put("acc_id", sid);

		int i = writeDB.update("account", 
				values, 
				"acc_type=" + Consts.Ints.AB_ACC_INDEX, 
				null);

		Log.v(TAG, "updateAccountItemFromId() : i = " + i);
		if (i != 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fills the country table from countryJsonData. A non-null db becomes writeDB and receives the
	 * inserts. With null, the cached or lazily opened write handle is used. Each JSON entry is
	 * written as one row in list order, and nothing here skips a country already present, so a
	 * second call adds every country again. Any exception, from JSON parsing or SQL, ends the loop
	 * and is only printed; rows inserted before it stay, since no transaction wraps the loop.
	 */
	public void insertCountryItems(SQLiteDatabase db) {
		if (db == null) {
			if (writeDB == null) {
				writeDB = mOpenHelper.getWritableDatabase();
			}
		} else {
			writeDB = db;
		}

		try {

			// Country name, country code, country_abbreviation, longdistance prefix, international prefix 
			JSONArray countryList = new JSONArray(countryJsonData);
			for (int i = 0; i < countryList.length(); i++) {
				
				// getString throws JSONException if a key is missing, which the catch below turns
				// into an early stop.
				JSONObject obj = countryList.getJSONObject(i);
				String country_code = obj.getString("countryCode");
				String country_name = obj.getString("countryName");
				String international_prefix = obj.getString("internationalPrefix");
				String longdistance_prefix = obj.getString("longDistancePrefix");
				String cna = obj.getString("cna");
				
				// The values are placed between single quotes in the statement, so every built-in
				// field must be free of single quotes. country_code gets a leading '+', and
				// getCountryPrefix and getCountryCodeFromName depend on it. For example, the
				// United Kingdom entry becomes ('+44','United Kingdom','00','GB',''). The column
				// list puts country_abbreviation before longdistance_prefix to match the value
				// order.
				String sql = "insert into country (country_code,country_name,international_prefix,country_abbreviation,longdistance_prefix) values(" + "'+"
						+ country_code + "','" + country_name + "','"
						+ international_prefix + "','"
						+ cna + "','"
						+ longdistance_prefix +"')";

				writeDB.execSQL(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the dialing prefixes for a calling code given without '+'. The method adds the '+'
	 * to match how insertCountryItems stored it. Returns {international_prefix,
	 * longdistance_prefix}, for example "33" gives {"00","0"}. When several countries share a
	 * code, such as "1", the first row returned wins, and the query sets no order.
	 */
	public String[] getCountryPrefix(String countryCode) {
		if (readDB == null) {
	        readDB = mOpenHelper.getReadableDatabase();
		}
		Log.v(TAG, "DatabaseManager: getCountryPrefix(): countryCode = " + countryCode);
		// Both entries start as "", and that pair is returned unchanged when the code is not
		// found, so callers get no null.
		String[] result = {"", ""};
		
		String selection = "country_code = ?";
		
		Cursor c = readDB.query(
				"country", 
				new String[] {"_id","international_prefix","longdistance_prefix"},
				selection, 
                new String[] {"+" + countryCode}, 
                null, 
                null,
                null);
		
		// No match leaves result as {"", ""}. The cursor is closed on both branches.
		if(c.getCount()==0){
			c.close();
			Log.v(TAG, "DatabaseManager: getCountryPrefix(): cursor is null " );
			
		}else{
			c.moveToFirst();
			// Columns are found by name, so their order in the projection above does not matter.
			result[0] = c.getString(c.getColumnIndex("international_prefix"));
			result[1] = c.getString(c.getColumnIndex("longdistance_prefix"));
			c.close();
		}
		
		return result;
	}
	
	/**
	 * Maps an exact country name to its calling code without '+'. For example, "France" reads
	 * "+33", and replace plus trim gives "33". Returns "" when no name matches exactly, and "="
	 * here is case-sensitive.
	 */
	public String getCountryCodeFromName(String countryName) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "country_name = ?";
		
		Cursor c = readDB.query(
									"country",
									new String[] {"_id", "country_code"},
									selection,
									new String[] {countryName},
									null,
									null,
									null);
		
		String countryCode;
		// An empty result closes the cursor and returns "", so callers get a string in every case.
		if (c.getCount() == 0) {
			c.close();
			countryCode = "";
		} else {
			c.moveToFirst();
			countryCode = c.getString(c.getColumnIndex("country_code")).replace("+", "").trim();
			c.close();
		}
		
		return countryCode;
	}
	
	/**
	 * Returns _id, country_code and country_name for country rows, positioned on the first row. An
	 * empty searchName returns every country. Any other text is a prefix match: "%" is appended,
	 * so "Ge" matches Georgia and Germany, and for ASCII letters it matches regardless of case
	 * because of SQLite's LIKE. The cursor is returned even when empty.
	 */
	public Cursor queryCountryItems(String searchName) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		
		// The empty string is compared first, so only "" selects the whole table.
		if ("".equals(searchName)) {
			c = readDB.query(
					"country",
			new String[] {"_id", "country_code", "country_name"}, 
			null, 
			null, 
			null, 
			null, 
			null);
		} else {
			c = readDB.query(
					"country",
			new String[] {"_id", "country_code", "country_name"}, 
			"country_name like ?",
			new String[] {searchName + "%"},
			null,
			null,
			null);
		}
		
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Prefix match on country_abbreviation, so "G" returns every abbreviation that begins with G.
	 * The cursor is moved to the first row only when rows exist, and an empty cursor is still
	 * returned rather than null.
	 */
	public Cursor getCountryByAbbreviation(String cna){
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "country_abbreviation like ?";
		
		c = readDB.query(
					"country",
					new String[] {"_id", "country_code", "country_name"},
					selection,
					new String[] {cna + "%"},
					null,
					null,
					null);
		
		if(c!=null && c.getCount()>0){
			c.moveToFirst();
		}
		
		return c;	
	}
	
	/**
	 * Runs conditions as the WHERE clause as given, with no bound arguments. Passing null for
	 * conditions returns every message, and null for queries returns all columns. The cursor is
	 * neither positioned nor replaced by null when empty.
	 */
	public Cursor queryMessageSummary(String[] queries, String conditions){

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c = readDB.query(
				"Message", 
		        queries, 
		        conditions,
                null,
                null,
                null,
				null);
		
		return c;
	}

	/**
	 * Messages with isreceived 0 whose status is not 2. Status 2 is the value getDeletedMessages
	 * selects. Returns null instead of an empty cursor, and a non-null cursor is left before its
	 * first row.
	 */
	public Cursor getReceivedMessages(String[] clms){	

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "isreceived = 0 AND status != 2";

		c = readDB.query("Message", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				null);

		// Closing here matters because the caller only receives null and could not close the empty
		// cursor itself.
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Messages with isreceived 1 and status not 2. Returns null when none match, otherwise an
	 * unpositioned cursor.
	 */
	public Cursor getSentMessages(String[] clms){	
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "isreceived = 1 AND status != 2";
		Log.v(TAG, "DatabaseManager: getSentMessages(), selection = " + selection);
		
		c = readDB.query("Message", 
		        clms, 
		        selection,
                null,
                null,
                null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getSentMessages(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}
	
	/**
	 * Returns the _id, as text, of the newest message with isreceived 0 and status not 2, by
	 * sorting timestamp descending and reading the first row. Returns null when no message
	 * matches.
	 */
	public String GetLatestReceivedMessages(){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String[] clms = {"_id"};
		String selection = "isreceived = 0 AND status != 2";
		String sortOrder = "timestamp desc";
		
		c = readDB.query("Message", 
		        clms, 
		        selection,
                null,
                null,
                null,
                sortOrder);
		
		String msgId=null;
		// On an empty result moveToFirst returns false, and the count check below then leaves
		// msgId null.
		c.moveToFirst();
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getSentMessages(), no row");
				c.close();
				c = null;
			}
			
			else{
				msgId = c.getString(0);
				c.close();
			}
		}
		
		return msgId;
	}
	
	/**
	 * Messages whose status is 2. Returns null when there are none.
	 */
	public Cursor getDeletedMessages(String[] clms){	
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "status = 2";
		Log.v(TAG, "DatabaseManager: getDeletedMessages(), selection = " + selection);
		c = readDB.query("Message", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getDeletedMessages(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}
	
	/**
	 * Messages whose status is not 2, newest timestamp first. Returns null when there are none.
	 */
	public Cursor getUndeletedMessages(String[] clms){	
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "status != 2";
		Log.v(TAG, "DatabaseManager: getUndeletedMessages(), selection = " + selection);
		c = readDB.query("Message", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				"timestamp DESC");

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getUndeletedMessages(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}

	/**
	 * Non-deleted messages whose remotename equals remoteName exactly. The name is bound as an
	 * argument. Returns null when none match.
	 */
	public Cursor getUndeletedMessagesByName(String[] clms, String remoteName){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "status != 2 AND remotename = ?";
		Log.v(TAG, "DatabaseManager: getUndeletedMessagesByName(), selection = " + selection);
		Cursor c = readDB.query("Message", 
									clms, 
									selection, 
									new String[] {remoteName}, 
									null, 
									null,
									null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getUndeletedMessagesByName(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}

	/**
	 * Message with the given _id. Returns null when there is none, otherwise a cursor before its
	 * first row.
	 */
	public Cursor getMessage(String[] clms, int mid){	
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "_id = " + mid;
		Log.v(TAG, "DatabaseManager: getMessage(), selection = " + selection);
		c = readDB.query("Message", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessage(), no row");
				c.close();
				c = null;
			}
		}

		return c;
	}
	
	/**
	 * Non-deleted messages whose remotename matches searchText with LIKE. searchText is used as
	 * given, so the caller adds any '%' or '_' wildcards; without them it acts as an ASCII
	 * case-insensitive equality test. Unlike most lookups here, a non-empty cursor comes back
	 * already on its first row.
	 */
	public Cursor getSearchMsg(String[] clms, String searchText){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "status != 2 AND remotename LIKE ?";
		Cursor c = readDB.query("Message",
									clms,
									selection,
									new String[] {searchText},
									null,
									null,
									null);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getSearchMsg(), no row");
				c.close();
				c=null;
			}else{
				c.moveToFirst();
			}
		}
		
		return c;
	}

	/**
	 * Messages whose remoteid equals remoteID. It overloads the _id lookup by parameter type, so a
	 * String argument selects this one. Returns null when none match.
	 */
	public Cursor getMessage(String[] clms, String remoteID){	
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		Cursor c;
		String selection = "remoteid = ?";
		Log.v(TAG, "DatabaseManager: getMessage(), selection = " + selection);
		c = readDB.query("Message", 
		        clms, 
		        selection, 
		        new String[] {remoteID}, 
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessage(), no row");
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * A row with the same localname, timestamp and remoteid counts as a duplicate, and -1 is
	 * returned. timestamp must be present, because unboxing a missing one throws
	 * NullPointerException, and a null localname or remoteid cannot be bound as a query argument.
	 */
	public long insertNewMessage(ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		// check if existing
		String localName = values.getAsString("localname");
		// The int read here is both logged and bound below, so the duplicate test compares
		// timestamp against its decimal text.
		int ts = values.getAsInteger("timestamp");
		long rowId;
		Log.v(TAG, "DatabaseManager: insertNewMessage(), localName = " + localName);
		Log.v(TAG, "DatabaseManager: insertNewMessage(), ts = " + ts);
		// All three columns must match for a row to count as a duplicate. A message with the same
		// localname and remoteid at another timestamp is inserted.
		String selection = "localname = ? AND timestamp = ? AND remoteid = ?";
		Cursor c = writeDB.query(
				"Message",
		        null, 
		        selection, 
		        new String[] {localName, Integer.toString(ts), values.getAsString("remoteid")}, 
		        null, 
				null, 
				null);

		// A duplicate returns -1 without touching the table.
		if(c.getCount() > 0){
			Log.v(TAG, "DatabaseManager: insertNewMessage(), existing row, ts = " + ts);
			c.close();
			rowId = -1;
		}
		else{	
			c.close();
			// insert itself returns -1 on failure, so a -1 result can mean either a duplicate or a
			// failed insert. Otherwise it is the new row id.
			rowId = writeDB.insert(
					"Message",
					"localname",
					values);
		}
		
		return rowId;
	}

	/**
	 * Removes the message with this _id and returns the number of rows removed. The result is 0
	 * when the id is absent. Its MessageDetails rows are left in place; deleteMsgDetail removes
	 * those by remote id.
	 */
	public int deleteMessage(int id){
		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteMessage(), id = " + id);
		String selection = "_id = " + id;
		int count = writeDB.delete(
				"Message", 
				selection, 
		        null);
		
		Log.v(TAG, "DatabaseManager: deleteMessage(): return count = " + count);
		return count;
	}
	
	/**
	 * Removes every MessageDetails row for remoteId, in both directions. The delete count is
	 * discarded.
	 */
	public void deleteMsgDetail(String remoteId){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		String selection = "remoteid = ?";
		
		writeDB.delete("MessageDetails", selection, new String[] {remoteId});
	}
	
	/**
	 * Deletes every row of Message by passing a null WHERE clause. MessageDetails is left as it
	 * is; deleteMsgDetails clears that table.
	 */
	public int deleteMessages(){
		int count;
		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteMessages()");
		count = writeDB.delete(
				"Message", 
				null, 
				null);
		
		Log.v(TAG, "DatabaseManager: deleteMessage(): return count = " + count);
		return count;
	}
	
	/**
	 * Deletes every row of MessageDetails and returns what delete reports.
	 */
	public int deleteMsgDetails(){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}
		return writeDB.delete("MessageDetails", null, null);
	}
	
	/**
	 * Applies values to the message with this _id. Returns the rows changed, 0 or 1 when _id is
	 * unique.
	 */
	public int updateMessage(int id, ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}	

		Log.v(TAG, "DatabaseManager: updateMessage(), id = " + id);
		String selection = "_id = " + id;
		int count = writeDB.update(
				"Message", 
				values,
				selection,
		        null);
		
		Log.v(TAG, "DatabaseManager: updateMessage(): return count = " + count);		
		return count;
	}

	/**
	 * Applies values to every message whose remoteid equals rid. The result can exceed 1 when one
	 * remote id has several messages.
	 */
	public int updateMessage(String rid, ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}	

		Log.v(TAG, "DatabaseManager: updateMessage(), rid = " + rid);
		String selection = "remoteid = ?";
		int count = writeDB.update(
				"Message", 
				values,
				selection,
		        new String[] {rid});
		
		Log.v(TAG, "DatabaseManager: updateMessage(): return count = " + count);		
		return count;
	}
	
	/**
	 * The sent record to remote id rid with this messageid; local ids count per conversation.
	 */
	public Cursor getMessageDetailByMsgId(String[] clms, String rid, long mid){
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		// messageid is bound as decimal text, for example mid 42 becomes "42".
		String selection = "remoteid = ? AND messageid = ? AND incoming = 1";
		
		Log.v(TAG, "DatabaseManager: getMessageDetail(), selection = " + selection);
		c = readDB.query(
				"MessageDetails", 
		        clms, 
		        selection, 
		        new String[] {rid, Long.toString(mid)}, 
		        null, 
				null,
				null);

		// An empty result is closed and replaced by null, matching the message lookups.
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessageDetail(), no row");
				c.close();
				c=null;
			}
		}
		
		return c;
	}

	/**
	 * Detail rows whose messageid equals lmid, with no remoteid or direction filter. Because local
	 * ids repeat per conversation, this can return rows from several conversations. Returns null
	 * when none match.
	 */
	public Cursor getMessageDetail(String[] clms, int lmid){
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "messageid = " + lmid;
		
		Log.v(TAG, "DatabaseManager: getMessageDetail(), selection = " + selection);
		c = readDB.query(
				"MessageDetails", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessageDetail(), no row");
				c.close();
				c=null;
			}
		}
		
		return c;
	}
	
	/**
	 * Detail row with this _id. The log text is shared with getMessageDetail. Returns null when
	 * none match.
	 */
	public Cursor getMessageDetailById(String[] clms, int lmid){
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "_id = " + lmid;
		
		Log.v(TAG, "DatabaseManager: getMessageDetail(), selection = " + selection);
		c = readDB.query(
				"MessageDetails", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessageDetail(), no row");
				c.close();
				c=null;
			}
		}
		
		return c;
	}

	/**
	 * All detail rows for remoteID, in both directions and in no fixed order. Returns null when
	 * none match.
	 */
	public Cursor getMessageDetail(String[] clms, String remoteID){
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "remoteid = ?";
		
		Log.v(TAG, "DatabaseManager: getMessageDetail(), selection = " + selection);
		c = readDB.query(
				"MessageDetails", 
		        clms, 
		        selection, 
		        new String[] {remoteID},
		        null, 
				null,
				null);

		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMessageDetail(), no row");
				c.close();
				c=null;
			}
		}
		
		return c;
	}
	
	/**
	 * Returns the highest messageid among detail rows received from remoteID, or 0 when remoteID
	 * is "" or has no received rows. Callers cannot tell "none" from a stored 0.
	 */
	public long getLastMessageDetailID(String remoteID){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		// 0 is returned both for an empty remoteID, which skips the query, and for a remote id
		// with no received rows.
		long lastMessageId = 0;
		
		if(!"".equals(remoteID)){
		
			String[] clms = {"messageid"};
			// received records only: sent ones carry local ids or ids of the other direction
			String selection = "remoteid = ? AND incoming = 0";
			
			// This query overload has no limit parameter, so "limit 1" rides in the ORDER BY text.
			// SQLiteDatabase builds "ORDER BY messageid desc limit 1" from it and returns at most
			// one row.
			String orderBy = "messageid desc limit 1";
			
			Cursor c = readDB.query(
					"MessageDetails",
					clms,
			        selection, 
			        new String[] {remoteID},
			        null, 
					null,
					orderBy);
			
			if(c.getCount()<1){
				c.close();
			}else{
				
				c.moveToFirst();
				// The value is read as text and parsed, so the numeric conversion happens in Java
				// rather than in the query.
				String msgid = c.getString(0);
				c.close();
				try{
					// The parse failure is swallowed and lastMessageId keeps 0. For example, "123"
					// gives 123, while "12a" or a value above 2147483647 leaves 0.
					lastMessageId = Integer.parseInt(msgid);
				}catch(Exception e){
					
				}				
			}	
		}
		return lastMessageId;
	}

	/**
	 * One row per remoteid, holding the smallest _id among sent detail records (incoming 1) at
	 * isreceived 2 with timestamp strictly greater than ts. The single column is named "min(_id)",
	 * so callers should read it by index 0. The cursor is returned even when empty, unpositioned.
	 * Rows leave this set once updateMessageDetailsWithPeerResponse moves them to isreceived 3.
	 */
	public Cursor getLowestRowIdsLackPeerResponse(int ts){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String[] clms = {"min(_id)"};
		String selection = "isreceived = 2 AND incoming = 1 AND timestamp > ?";
		// Grouping by remoteid is what makes the result one row per conversation instead of one
		// row per record.
		String group = "remoteid";			
		Cursor c = readDB.query(
				"MessageDetails",
				clms,
		        selection, 
		        new String[] {Integer.toString(ts)},
		        group, 
				null,
				null);
		
		return c;
	}
	
	/**
	 * _id of every sent detail record still at isreceived 1 with timestamp strictly after ts. The
	 * cursor is returned even when empty, not null. updateMessageDetail(rid, id, values) also
	 * targets only isreceived 1 sent records.
	 */
	public Cursor getRowIdsLackServerResponse(int ts){		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String[] clms = {"_id"};
		String selection = "isreceived = 1 AND incoming = 1 AND timestamp > ?";
		Cursor c = readDB.query(
				"MessageDetails",
				clms,
				selection,
				new String[] {Integer.toString(ts)},
				null,
				null,
				null);
		
		return c;
	}

	/**
	 * For detail rows of rid with this messageid that are at isreceived 2, sets isreceived to 3
	 * and returns how many changed. messageid is written back with its own value, so only
	 * isreceived changes in effect. No incoming filter is applied, so rows of either direction
	 * match.
	 */
	public int updateMessageDetailsWithPeerResponse(String rid, long msgid){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: updateMessageDetailsWithPeerResponse(), rid = " + rid + ", msgid = " + msgid);
		String selection = "isreceived = 2 AND remoteid = ? AND messageid = ?";
		ContentValues values = new ContentValues();
		values.put("messageid", msgid);
		// isreceived is stored as the text "3". Integer comparisons such as isreceived = 2
		// elsewhere rely on SQLite column affinity to treat it as a number.
		values.put("isreceived", Integer.toString(3));
		
		int count = writeDB.update(
					"MessageDetails", 
					values,
					selection,
        			new String[] {rid, Long.toString(msgid)});
		
		Log.v(TAG, "DatabaseManager: updateMessageDetailsWithPeerResponse(): return count = " + count);		
		return count;
	}

	/**
	 * Sets filestatus on detail rows of rid with this messageid in the given direction. status is
	 * stored as decimal text, for example 4 becomes "4". Returns the rows changed, so 0 means no
	 * record matched that direction.
	 */
	public int updateMessageDetailsWithFileTransport(String rid, long lmid, int status, int incoming){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: updateMessageDetailsWithFileTransport(), rid = " + rid + ", msgid = " + lmid);
		String selection = "remoteid = ? AND messageid = ? AND incoming = ?";
		ContentValues values = new ContentValues();
		values.put("filestatus", Integer.toString(status));
		
		int count = writeDB.update(
					"MessageDetails", 
					values,
					selection,
        			new String[] {rid, Long.toString(lmid), String.valueOf(incoming)});
		
		Log.v(TAG, "DatabaseManager: updateMessageDetailsWithFileTransport(): return count = " + count);
		// Writes the same count to standard output in addition to the log.
		System.out.println("updateMessageDetailsWithFileTransport return " + count);
		return count;
	}

	/**
	 * Plain insert with no duplicate check, unlike insertNewMessage. Returns the new row id or -1
	 * on failure. messageid is the null-column hack, so an empty values still inserts a row.
	 */
	public long insertMessageDetail(ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		long rowId = writeDB.insert(
					"MessageDetails",
					"messageid",
					values);
		return rowId;
	}
	
	/**
	 * Rows are matched on messageid, not _id, so every detail row sharing that messageid is
	 * updated.
	 */
	public int updateMessageDetail(long messageId, ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}	

		Log.v(TAG, "DatabaseManager: updateMessageDetail(), messageId = " + messageId);
		// messageId is written into the SQL as a bare number, for example 7 gives "messageid = 7",
		// with no remoteid or direction filter.
		String selection = "messageid = " + messageId;
		int count = writeDB.update(
				"MessageDetails", 
				values,
				selection,
		        null);
		
		Log.v(TAG, "DatabaseManager: updateMessageDetail(): return count = " + count);		
		return count;
	}
	
	/**
	 * The sent record to rid with local id id that the server has not answered yet.
	 */
	public int updateMessageDetail(String rid, int id, ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}	

		Log.v(TAG, "DatabaseManager: updateMessageDetail(), id = " + id);
		// incoming = 1 and isreceived = 1 are fixed, so once values moves a record past isreceived
		// 1 a second call with the same rid and id changes nothing.
		String selection = "remoteid = ? AND messageid = ? AND incoming = 1 AND isreceived = 1";
		int count = writeDB.update(
				"MessageDetails", 
				values,
				selection,
		        new String[] {rid, Integer.toString(id)});
		
		Log.v(TAG, "DatabaseManager: updateMessageDetail(): return count = " + count);		
		return count;
	}

    /**
     * Sets filestatus from 1 to 5 on every detail row in every conversation and returns how many
     * changed. Rows at any other filestatus are left alone.
     */
    public int updateMsgsStatus(){
        int count;
  
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}
		Log.v(TAG, "DatabaseManager: updateMsgsStatus");
		
		String selection = "filestatus = 1";
		
		ContentValues values = new ContentValues();
		values.put("filestatus", 5);
		
		count = writeDB.update(
				"MessageDetails", 
				values,
				selection,
		        null);
		
		Log.v(TAG, "DatabaseManager: updateMessageDetail(): return count = " + count);		
		return count;
        
    }
		

	/**
	 * Calls with calldirection 0 whose callstatus is not 3. Status 3 is what getDeletedCalls
	 * selects. Returns null when none match.
	 */
	public Cursor getReceivedCalls(String[] clms) {
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		String selection = "calldirection = 0 AND callstatus != 3"; 
		Log.v(TAG, "DatabaseManager: getReceivedCalls(), selection = " + selection);
		c = readDB.query("CallHistory", 
                clms, 
                selection, 
                null, 
                null, 
				null,
				null);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getReceivedCalls(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}

	/**
	 * Calls with calldirection 1 and callstatus not 3. Returns null when none match.
	 */
	public Cursor getSentCalls(String[] clms) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "calldirection = 1 AND callstatus != 3"; 
		Log.v(TAG, "DatabaseManager: getSentCalls(), selection = " + selection);
		
		c = readDB.query("CallHistory", 
                clms, 
                selection, 
                null, 
                null, 
				null,
				null);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getSentCalls(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}
	
	/**
	 * Calls for one remote id with callstatus 2, in any direction, newest first. The last
	 * projected column turns calltime, read as Unix seconds, into local date-time text. In the
	 * cursor that column is named by the whole expression, so callers should read it by index.
	 * Returns null when none match.
	 */
	public Cursor getReceivedCallDetail(String rid) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String[] from = {"_id",
      			"callerid",
      			"calllocalid", 
      			"calllocalname",
      			"callremoteid", 
      			"callremotename",
      			"carrier",
      			"calldirection",
      			"callduration", 
      			"callstatus",
      			"datetime(calltime, 'unixepoch', 'localtime')"};

		Log.i(TAG, TAG + ": getCallDetailByRid(), rid = " + rid);
		// The remote id is bound as an argument here, while getMissedCallDetail escapes it into
		// the SQL text. Both select rows by exact callremoteid.
		String selection = "callstatus = 2 AND callremoteid = ?"; 
		String orderBy = "calltime desc";
        Log.v(TAG, "DatabaseManager: getCallDetailByCid(), selection = " + selection);

        c = readDB.query("CallHistory", 
                from, 
                selection, 
                new String[] {rid}, 
                null, 
				null,
				orderBy);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getReceivedCallDetail(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}
	
	/**
	 * Incoming calls (direction 0) with callstatus 1 for one remote id, newest first, in the same
	 * column layout as getReceivedCallDetail. Returns null when none match.
	 */
	public Cursor getMissedCallDetail(String rid) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String[] from = {"_id",
      			"callerid",
      			"calllocalid", 
      			"calllocalname",
      			"callremoteid", 
      			"callremotename",
      			"carrier",
      			"calldirection",
      			"callduration", 
      			"callstatus",
      			"datetime(calltime, 'unixepoch', 'localtime')"};

		// escapeSql doubles single quotes, so a remote id a'b becomes 'a''b' inside the SQL text.
		String selection = "calldirection = 0 AND callstatus = 1"
								+ " AND callremoteid = '" + StringEscapeUtils.escapeSql(rid)+"'"; 
		String orderBy = "calltime desc";		
		
        Log.v(TAG, "DatabaseManager: getMissedCallDetail(), selection = " + selection);

        c = readDB.query("CallHistory", 
                from, 
                selection, 
                null, 
                null, 
				null,
				orderBy);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMissedCallDetail(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}

	/**
	 * One summary row per remote id among calls with callstatus 2, in any direction. Grouping on
	 * callremoteid with max() over the formatted time keeps each contact's latest call. Under
	 * SQLite's rule for bare columns beside a max() aggregate, _id, name, status and carrier come
	 * from that latest row. The clms argument is not used; the fixed column list below defines the
	 * cursor. Returns null when no row matches.
	 */
	public Cursor getPickupCalls(String[] clms) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection =  "callstatus = 2"; 
		String orderBy = "calltime desc";
        Log.v(TAG, "DatabaseManager: getPickupCalls(), selection = " + selection);
        
        String[] column = {"_id", "callremoteid", "callremotename", 
        		"max(datetime(calltime, 'unixepoch', 'localtime'))", "callstatus", "carrier"}; 
		// DISTINCT plus GROUP BY yields exactly one row per callremoteid. ORDER BY calltime desc
		// then lists contacts by the calltime of the row each group kept.
		Cursor cur = readDB.query(true, "CallHistory", column,
				selection, null, "callremoteid", null, orderBy, null);

		if(cur!=null){
			int cnt = cur.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getPickupCalls(), no row");
				cur.close();
				c = null;
			}
			else{
				c = cur;
			}
		}
		
		return c;
	}
	
	/**
	 * Same per-contact summary as getPickupCalls but for incoming calls with callstatus 1. Each
	 * remote id appears once with its latest call time.
	 */
	public Cursor getMissedCalls(String[] clms) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}

		String selection = "calldirection = 0 AND callstatus = 1";  
		String orderBy = "calltime desc";
		Log.v(TAG, "DatabaseManager: getMissedCalls(), selection = " + selection);
		
		String[] column = {"_id", "callremoteid", "callremotename", 
		        		"max(datetime(calltime, 'unixepoch', 'localtime'))", "callstatus", "carrier"}; 
			
		Cursor cur = readDB.query(true, "CallHistory", column,
						selection, null, "callremoteid", null, orderBy, null);
				
		if(cur!=null){
			int cnt = cur.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getMissedCalls(), no row");
				cur.close();
				c = null;
			}
			else{
				c = cur;
			}
		}
				
		return c;
	}	

	/**
	 * One row per callremotename whose name starts with searchText, using the same summary columns
	 * as getPickupCalls. Unlike the per-status summaries it has no status filter, so deleted calls
	 * (status 3) can also appear. A non-empty cursor is returned on its first row, an empty result
	 * as null.
	 */
	public Cursor getSearchCalls(String searchText){
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String[] column = {"_id", "callremoteid", "callremotename", 
        		"max(datetime(calltime, 'unixepoch', 'localtime'))", "callstatus", "carrier"}; 
		
		// bound as a query argument, so no SQL escaping is needed
		String argu = searchText + "%";
		String selection = "callremotename LIKE ?";
		String orderBy = "calltime desc";
        
        // Grouping here is by callremotename, not by callremoteid. Two remote ids sharing one
        // display name therefore collapse into one row.
        c = readDB.query(
        		"CallHistory",
        		column,
        		selection,
        		new String[] {argu},
        		"callremotename",
        		null,
        		orderBy);
        
        if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getSearchCalls(), no row");
				c.close();
				c = null;
			}else{
				c.moveToFirst();
			}
		}
        
		return c;
	}
	
	/**
	 * Calls with callstatus 3. Returns null when there are none.
	 */
	public Cursor getDeletedCalls(String[] clms) {
		Cursor c = null;
		
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "callstatus = 3";
		Log.v(TAG, "DatabaseManager: getDeletedCalls(), selection = " + selection);
		c = readDB.query("CallHistory", 
                clms, 
                selection, 
                null, 
                null, 
				null,
				null);
		
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getDeletedCalls(), no row");
				c.close();
				c = null;
			}
		}
		
		return c;
	}
	
	/**
	 * Every call whose callstatus is not 3, in any direction, in no fixed order. Returns null when
	 * there are none.
	 */
	public Cursor getUndeletedCalls(String[] clms){
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		String selection = "callstatus != 3";
		Log.v(TAG, "DatabaseManager: getUndeletedCalls(), selection = " + selection);
		c = readDB.query("CallHistory", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null, 
				null);
			
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getUndeletedCalls(), no row");
				c.close();
				c = null;
			}
		}
			
		return c;
	}
 
	/**
	 * The call with this _id. Returns null when there is none.
	 */
	public Cursor getCall(String[] clms, int cid){	
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "_id = " + cid;
		Log.v(TAG, "DatabaseManager: getCall(), selection = " + selection);
		c = readDB.query("CallHistory",
		        clms, 
		        selection, 
		        null, 
		        null, 
				null, 
				null);
			
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getCall(), no row");
				c.close();
				c=null;
			}
		}
			
		return c;
	}
	
	/**
	 * Inserts a call unless a row with the same callremoteid and calltime exists, in which case it
	 * returns -1. Direction is not part of that check. calltime and calldirection must be present:
	 * a missing calltime throws NullPointerException when unboxed, and a missing calldirection
	 * makes parseInt throw. For an outgoing call (direction 1), updateCall then copies the new
	 * row's own _id into its callerid column.
	 */
	public long insertNewCall(ContentValues values){		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		// check if existing
        String remoteID = values.getAsString("callremoteid");
        // calltime is read as a long and bound as its decimal text for the duplicate query.
        String ts = Long.toString(values.getAsLong("calltime"));
        String direction = values.getAsString("calldirection");
        long rowId;
        Log.v(TAG, "DatabaseManager: insertNewCall(), ts = " + ts);
        Log.v(TAG, "DatabaseManager: insertNewCall(), remoteID = " + remoteID);
        Log.v(TAG, "DatabaseManager: insertNewCall(), direction = " + direction);
		
		// Only remote id and time form the duplicate key. An outgoing and an incoming call at the
		// same second to one remote id collide.
		String selection = "callremoteid = ? AND calltime = ?";
        String[] columns = {"callremotename"};
        
		Cursor c = writeDB.query(
									"CallHistory",
									columns, 
									selection, 
									new String[] {remoteID, ts}, 
									null, 
									null,
									null);

		if(c!=null && c.getCount() > 0){
			c.close();
			rowId = -1;
	    	Log.v(TAG, "DatabaseManager: insertNewCall(), existing row, remoteID = " + remoteID);

		}else{	
			if(c!=null){
				c.close();
			}
			
			// On failure insert returns -1, so, as with duplicates, -1 covers both cases. The
			// outgoing branch below still runs after a failed insert.
			rowId = writeDB.insert("CallHistory", "callremoteid", values);
			
			// outgoing call
			if(Integer.parseInt(direction) == 1){
				  // updateCall looks the row up again by remote id and calltime. If the insert
				  // gave _id 57, it adds callerid "57" to the caller's ContentValues and rewrites
				  // the row with them. The caller's values object is changed as a side effect.
				  updateCall(values);
			}		
		}

		return rowId;
	}
	
	/**
	 * Counts every CallHistory row, including deleted (status 3) ones, by fetching all _id values
	 * and reading the cursor count.
	 */
	public int getCallRows(){
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String[] columns = {"_id"};
        Cursor cursor = readDB.query("CallHistory", columns,
                null, null, null, null, null);
        
        int rows = 0;
        if (cursor != null) {
            rows = cursor.getCount();
            cursor.close();
        }
        
        return rows;
	}
	
	/**
	 * Finds the first CallHistory row with the same callremoteid and calltime as values, stores
	 * its _id as text into values under "callerid", then applies values to every row with that
	 * remote id and time. With no match, callerid is not added and the update changes 0 rows. The
	 * caller's ContentValues is modified.
	 */
	public int updateCall(ContentValues values){
		
		Log.v(TAG, "DatabaseManager: updateCall insert CallId ");
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		// check if existing
        String callId = null;
        String remoteID = values.getAsString("callremoteid");
        String ts = Long.toString(values.getAsLong("calltime"));
        Log.v(TAG, "DatabaseManager: insertNewCall(), ts = " + ts);
        Log.v(TAG, "DatabaseManager: insertNewCall(), remoteID = " + remoteID);
		
		String selection = "callremoteid = ? AND calltime = ?";
		// The same selection and arguments serve both the lookup and the update, so they always
		// target the same rows.
		String[] selectionArgs = {remoteID, ts};
        String[] columns = {"_id"};
		Cursor c = writeDB.query(
									"CallHistory",
									columns,
									selection, 
									selectionArgs, 
									null, 
									null,
									null);
		if(c.getCount()>0){
			if(c.moveToFirst()){
				// The _id is read as a string, so callerid receives its text form, for example
				// "57".
				callId = c.getString(c.getColumnIndex("_id"));
				values.put("callerid", callId);
			}
		}
		
		Log.v(TAG, "DatabaseManager: updateCall(), callid = " + callId);
    	
		int count = writeDB.update(
				"CallHistory", 
				values, 
				selection, 
		        selectionArgs);
		Log.v(TAG, "DatabaseManager: updateCall(): return count = " + count);
		// The lookup cursor stays open across the update and is closed only after it.
		c.close();
		return count;
	}
	
	/**
	 * Sets callremotename to displayname on every call row of remoteid, in any status or
	 * direction. Both strings are escaped by doubling single quotes before being put in the SQL.
	 * Always returns 1, because execSQL reports no row count, even when no row matched.
	 */
	public int updateCallDisplayname(String remoteid, String displayname){
		if(writeDB == null){
			writeDB =  mOpenHelper.getWritableDatabase();
		}
		
		String sql="UPDATE CallHistory SET callremotename = '"+StringEscapeUtils.escapeSql(displayname)+"' WHERE callremoteid = '"+StringEscapeUtils.escapeSql(remoteid)+"';";
		writeDB.execSQL(sql);
		return 1;
	}
		
	/**
	 * Applies values to the single call row with this _id and returns the rows changed.
	 */
	public int updateCallId(ContentValues values, long id){
		Log.v(TAG, "DatabaseManagerupdateCallId  CallKey " + id);
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		String selection = "_id = " + id;
		return writeDB.update(
				"CallHistory", 
				values, 
				selection, 
				null);
		
	}
	
	/**
	 * Inserts a call row with no duplicate check and without the callerid step of insertNewCall.
	 * Returns the new row id or -1. updateMissedCall later matches such rows by callerid, so
	 * values must carry it if that lookup is needed.
	 */
	public long insertMissedCall(ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		long rowId = writeDB.insert(
				"CallHistory",
				"callremoteid",
				values);
		
		return rowId;
	}
	
	/**
	 * Updates rows by callerid, not _id. For example, callid 57 changes every row whose callerid
	 * is 57, which after insertNewCall includes the outgoing row whose own _id is 57.
	 */
	public int updateMissedCall(long callid, ContentValues values){
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: updateMissedCall(), callid = " + callid);
		String selection = "callerid = " + callid;
    	
		int count = writeDB.update(
				"CallHistory", 
				values, 
				selection,
		        null);
		
		Log.v(TAG, "DatabaseManager: updateMissedCall(): return count = " + count);
		
		return count;		
	}

	/**
	 * Every call row for remoteID, regardless of status or direction, including deleted ones.
	 * Returns null when none match.
	 */
	public Cursor getCallDetail(String[] clms, String remoteID){	
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}		

		String selection = "callremoteid = ?";
		Log.v(TAG, "DatabaseManager: getCallDetail(), selection = " + selection);
		c = readDB.query("CallHistory",
		        clms, 
		        selection, 
		        new String[] {remoteID}, 
		        null, 
				null, 
				null);
			
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				Log.v(TAG, "DatabaseManager: getCallDetail(), no row");
				c.close();
				c=null;
			}
		}
			
		return c;
	}

	/**
	 * Deletes every row for remoteID with callstatus 2, in either direction, not just one. The
	 * remote id is quote-escaped into the SQL. Returns the rows removed.
	 */
	public int deleteOneReceivedCall(String remoteID){
		
		int count;
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteReceivedCall(), remoteID = " + remoteID);
		String selection = "callremoteid = '" + StringEscapeUtils.escapeSql(remoteID)+"'" + " AND callstatus = 2"; 
		
		count = writeDB.delete(
				"CallHistory", 
				selection, 
		        null);
		
		Log.v(TAG, "DatabaseManager: deleteReceivedCall(): return count = " + count);
		return count;
	}
	
	/**
	 * Deletes every row for remoteID with callstatus 1 and returns the count. Other statuses for
	 * the same contact remain.
	 */
	public int deleteOneMissedCall(String remoteID){
		
		int count;
		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteMissedCall(), remoteID = " + remoteID);
		String selection = "callremoteid = '" + StringEscapeUtils.escapeSql(remoteID)+"'" + " AND callstatus = 1";
		
		count = writeDB.delete(
				"CallHistory", 
				selection, 
		        null);
		
		Log.v(TAG, "DatabaseManager: deleteReceivedCall(): return count = " + count);
		return count;
	}


	/**
	 * Deletes only rows whose callstatus equals DatabaseHelper.CALL_STATUS_PICKUP. Missed and
	 * deleted calls are left in the table.
	 */
	public int deleteAllCall(){
		int count;
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteAllCall()");
		String selection = "callstatus = " + DatabaseHelper.CALL_STATUS_PICKUP; 
		 
		count = writeDB.delete(
				"CallHistory",
				selection,
				null);
		
		Log.v(TAG, "DatabaseManager: deleteAllCall(): return count = " + count);
		return count;
	}
	
	/**
	 * Deletes every row whose callstatus equals DatabaseHelper.CALL_STATUS_MISSED, across all
	 * contacts.
	 */
	public int deleteMissedCall(){
		int count;
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		Log.v(TAG, "DatabaseManager: deleteMissedCall()");
		String selection = "callstatus = " + DatabaseHelper.CALL_STATUS_MISSED; 
		
		count = writeDB.delete(
				"CallHistory",
				selection,
				null);
		
		Log.v(TAG, "DatabaseManager: deleteMissedCall(): return count = " + count);
		return count;
	}
	
	// missed call/call history update
	public int updateCall(int id, ContentValues values){
		
		Log.v(TAG,"updataCall() : mOpenHelper = " + mOpenHelper);		
		if(writeDB == null){
			// With no open write handle and no helper, -1 is returned so the caller can tell it
			// apart from 0 rows updated.
			if(mOpenHelper == null)
				return -1;
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		Log.v(TAG, "DatabaseManager: updateCall(), id = " + id);
		// id is written into the SQL as a bare number, matching the single row with that _id.
		String selection = "_id = " + id;
    	
		int count = writeDB.update(
				"CallHistory", 
				values, 
				selection,
		        null);
		
		Log.v(TAG, "DatabaseManager: updateCall(): return count = " + count);
		return count;
	}

	/**
	 * Every calling card row, in no fixed order. Returns null when the table is empty, and a
	 * non-empty cursor is left unpositioned.
	 */
	public Cursor getAllCards(String[] clms){
		Cursor c = null;
		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		c = readDB.query("CallingCard",
		        clms, 
		        null, 
		        null, 
		        null, 
				null, 
				null);
			
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				c.close();
				c=null;
			}
		}
			
		return c;
	}
	
	/**
	 * The card with this _id, or null when there is none.
	 */
	public Cursor getCard(String[] clms, int cid){	
		Cursor c = null;

		if(readDB == null){
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "_id = " + cid;
		c = readDB.query("CallingCard", 
		        clms, 
		        selection, 
		        null, 
		        null, 
				null, 
				null);
			
		if(c!=null){
			int cnt = c.getCount();
			if(cnt==0){
				c.close();
				c=null;
			}
		}
			
		return c;
	}
	
	/**
	 * Inserts a card unless one with the same cardname exists, in which case it returns -1. A
	 * failed insert also returns -1. cardname is bound as a query argument, so values must include
	 * it.
	 */
	public long insertNewCard(ContentValues values){
		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		// check if existing
		String cardName = values.getAsString("cardname");
		long rowId;

		String selection = "cardname = ?";
		Cursor c = writeDB.query(
				"CallingCard",
		        null, 
		        selection, 
		        new String[] {cardName}, 
		        null, 
				null, 
				null);

		// An exact, case-sensitive name match is enough to refuse the insert, whatever the other
		// fields hold.
		if(c.getCount() > 0){
			c.close();
	    	Log.v(TAG, "DatabaseManager: insertNewCard(), existing row, cardName = " + cardName);
			rowId = -1;
		}
		else{	
			c.close();
			rowId = writeDB.insert(
					"CallingCard",
					"cardname",
					values);
		}

		return rowId;
	}
	
	/**
	 * Removes the card with this _id and returns the rows removed, 0 when it does not exist.
	 */
	public int deleteCard(int id){

		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		String selection = "_id = " + id;
		return writeDB.delete(
				"CallingCard", 
				selection, 
		        null);
		
	}
	
	/**
	 * Applies values to the card with this _id and returns the rows changed. insertNewCard's name
	 * check is not run here, so a rename can give two cards the same cardname.
	 */
	public int updateCard(int id, ContentValues values){
		
		if(writeDB == null){
			writeDB = mOpenHelper.getWritableDatabase();
		}

		String selection = "_id = " + id;
    	
		return writeDB.update(
				"CallingCard", 
				values, 
				selection,
		        null);
		
	}
}
