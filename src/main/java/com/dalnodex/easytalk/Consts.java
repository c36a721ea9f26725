/*
 * Collects app-wide settings and stateless helpers in nested classes. Https keeps server host
 * names and service URLs, and getBestServerUrl overwrites two of them at run time. Ints and Pkt
 * keep numeric settings. Methods gathers the dialog, text, hashing, formatting, validation and
 * notification helpers. The two smiley tables are parallel arrays that addSmileySpans reads with
 * one shared index, and newMsgNotification depends on StartService.context having been set.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.security.MessageDigest;

/**
 * Shared settings, constants and helpers.
 */
public class Consts {

	/** Server addresses. Not final: getBestServerUrl rewrites ET_SERVER1/2. */
	public static class Https {
		public static String ET_SERVER1 = "msg1.server.example";
		public static String ET_SERVER2 = "msg2.server.example";
		public static String HTTP_SERVER = "server.example";
		public static String PHONE_DOMAIN = "sip.server.example";
		public static String SIP_GET_ACCOUNT_CREDIT = "https://server.example/talksrv/ts_get_credit.php";
		public static String SIP_UPDATE_ACCOUNT = "https://server.example/talksrv/ts_update_sip.php";
		public static String HTTP_CHECK_CONTACTS_URL = "https://server.example/talksrv/ts_check_contacts.php?udid=";
		public static String IP_TO_COUNTRY_URL = "http://server.example/talksrv/ts_ip_country.php";
	}

	public static class Ints {
		/**
		 * Read once, when Ints is first loaded, and it holds the running device's API level.
		 */
		public static int SDK = Build.VERSION.SDK_INT;
		// Address-book account type; 0 like FacebookAccount.ACC_ADDRBOOK (Facebook records are 1).
		public static int AB_ACC_INDEX = 0;
	}

	/** Packet header constants; the server's real values are unknown. */
	public static class Pkt {
		public static int FBTALK_SIG = 1;
		public static short FBTALK_VER = 1;
	}

	public static class Methods {
		private static final String TAG = "Consts";

		// Smiley codes in R.id.emoji_0_0 ... emoji_2_13 order; code i shows SMILEY_RES[i].
		private static final String[] SMILEY_CODES = { "(^@^)", "(*^_^*)", "(^_^)", "(:-:)",
				"(*~*)", "(^-/^)", "(->@>-)", "(>_>)", "(-_-)", "(@_@)", "(:-|)", "(^~~^)",
				"(:--)", "(^*_*^)", "(^_~)", "(-_-*)", "(:*_)", "(**_*)", "(.>@>.)", "(^_^@)",
				"(->@-)", "(zzZ)", "(-^_-)", "(:@*)", "(:@)", "(:@~@)", "(>~@)", "(*~@)",
				"(>.@.*)", "(*.@.>)", "(~^_)", "(*>@-*)", "(~>@-~)", "(>~@~*)", "(:@**@)",
				"(^@@^)", "(*@*@^)", "(~@)", "(~^~^~)", "(@==@)", "(@=*=@)", "(^=*=^)" };
		/**
		 * Must have exactly as many entries as SMILEY_CODES, in the same order, because
		 * addSmileySpans indexes both arrays with the same i and a shorter array would throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final int[] SMILEY_RES = { R.drawable.e00d, R.drawable.e00e,
				R.drawable.e00f, R.drawable.e018, R.drawable.e022, R.drawable.e023,
				R.drawable.e047, R.drawable.e04f, R.drawable.e052, R.drawable.e056,
				R.drawable.e057, R.drawable.e059, R.drawable.e05a, R.drawable.e105,
				R.drawable.e106, R.drawable.e107, R.drawable.e108, R.drawable.e10b,
				R.drawable.e11b, R.drawable.e13c, R.drawable.e345, R.drawable.e348,
				R.drawable.e401, R.drawable.e402, R.drawable.e403, R.drawable.e404,
				R.drawable.e405, R.drawable.e407, R.drawable.e40a, R.drawable.e40c,
				R.drawable.e40d, R.drawable.e40e, R.drawable.e40f, R.drawable.e410,
				R.drawable.e411, R.drawable.e412, R.drawable.e415, R.drawable.e416,
				R.drawable.e417, R.drawable.e418, R.drawable.e41f, R.drawable.e420 };

		/** Alert with one dismiss button; may be called from any thread. */
		public static void showDialog(final Activity activity, final String title, final String message) {
			// Checked before posting so that nothing is queued for a finishing activity, and
			// checked again inside because the activity may start finishing before the UI thread
			// runs the Runnable.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					// A null listener on the neutral button makes it simply dismiss the dialog.
					new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
							.setNeutralButton(R.string.YES, null).show();
				}
			});
		}

		/** Copy of text, spans kept, with an ImageSpan over each smiley code. */
		public static CharSequence addSmileySpans(Context context, CharSequence text) {
			if (context == null || text == null) {
				return text;
			}
			// Spans are set on a new SpannableString built from text, so the caller's object is
			// left unchanged.
			SpannableString ss = new SpannableString(text);
			String s = text.toString();
			for (int i = 0; i < SMILEY_CODES.length; i++) {
				String code = SMILEY_CODES[i];
				int at = s.indexOf(code);
				while (at != -1) {
					ss.setSpan(new ImageSpan(context, SMILEY_RES[i]), at, at + code.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Searching resumes just past each match, so adjacent codes each get their own
					// span: in "(^_^)(^_^)" the five-character code is spanned at 0 to 5 and again
					// at 5 to 10.
					at = s.indexOf(code, at + code.length());
				}
			}
			return ss;
		}

		/** Sort key: Chinese characters as toneless pinyin, everything else unchanged. */
		public static String getPinYin(String s) {
			if (s == null) {
				return "";
			}
			// Each call builds its own format: lowercase, no tone marks, and ü written as v.
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			format.setVCharType(HanyuPinyinVCharType.WITH_V);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				String[] py = null;
				// Only characters above 127 are looked up, so ASCII letters, digits and signs
				// always pass through unchanged.
				if (c > 127) {
					try {
						py = PinyinHelper.toHanyuPinyinStringArray(c, format);
					} catch (Exception e) {
						Log.e(TAG, "getPinYin: " + e.getMessage());
					}
				}
				// When a character has several readings, only the first is used. A character with
				// no reading, meaning a null or empty array or a failed lookup, is appended
				// unchanged.
				if (py != null && py.length > 0) {
					sb.append(py[0]);
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		/** 32-character lowercase hex MD5. */
		public static String getMD5Str(String s) {
			try {
				// A null s throws NullPointerException inside the try, and the catch turns it into
				// an empty string, just as it does when no MD5 provider exists.
				byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
					// OR-ing with 0x100 forces three hex digits and substring(1) drops the leading
					// 1, so every byte yields exactly two digits: 0x0a becomes "10a", then "0a".
					sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
				}
				return sb.toString();
			} catch (Exception e) {
				Log.e(TAG, "getMD5Str: " + e.getMessage());
				return "";
			}
		}

		/** Seconds as hh:mm:ss, "00:" hour dropped: 125 gives "02:05". */
		public static String formatTime(long seconds) {
			// For 3725 seconds, the hour is 1, the minutes are (3725 % 3600) / 60 = 2 and the
			// seconds are 5, giving "01:02:05". Hours above 99 print all of their digits.
			long hour = seconds / 3600;
			String str = twoDigits((seconds % 3600) / 60) + ":" + twoDigits(seconds % 60);
			return hour == 0 ? str : twoDigits(hour) + ":" + str;
		}

		private static String twoDigits(long n) {
			return n < 10 ? "0" + n : String.valueOf(n);
		}

		/** Digits with optional leading '+'; '-', spaces and parentheses allowed as separators. */
		public static boolean IsPhoneNumber(String s) {
			// At least one digit is required, so "+", "()" and the empty string all fail while
			// "+(12) 345-6" passes. A '+' is accepted only as the first character.
			return s != null && s.matches("\\+?[0-9() -]*[0-9][0-9() -]*");
		}

		public static boolean IsEmailAddr(String s) {
			return s != null && s.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
		}

		/** Display name: 1 to 16 characters. */
		public static boolean IsLegalName(String s) {
			// Length is counted in UTF-16 chars, so a character outside the Basic Multilingual
			// Plane uses two of the 16.
			return s != null && s.length() > 0 && s.length() <= 16;
		}

		/** Digits kept, letters to keypad digits, anything else dropped. */
		public static String strToNums(String s) {
			// The string is indexed by letter minus 'a': 'a' to 'c' map to 2 and 's' maps to 7, so
			// "Call 911" becomes "2255911". s must not be null.
			String keys = "22233344455566677778889999";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = Character.toLowerCase(s.charAt(i));
				if (c >= '0' && c <= '9') {
					sb.append(c);
				} else if (c >= 'a' && c <= 'z') {
					sb.append(keys.charAt(c - 'a'));
				}
			}
			return sb.toString();
		}

		/** Status-bar notice for an incoming message; opens Luncher. Touches no views. */
		public static void newMsgNotification(String text) {
			Context context = StartService.context;
			if (context == null) {
				return;
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, Luncher.class);
			// SINGLE_TOP reuses a Luncher that is already on top of its task instead of stacking
			// another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pdIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification noti = new Notification(R.drawable.icon, text, System.currentTimeMillis());
			noti.setLatestEventInfo(context, context.getText(R.string.app_name), text, pdIntent);
			// Auto-cancel removes the notice once the user taps it.
			noti.flags = Notification.FLAG_AUTO_CANCEL;
			// BootTest checks the ongoing notice under this same id, so a message notice replaces
			// that notice rather than appearing beside it.
			nm.notify(331079241, noti);
		}

		/**
		 * serverUrls: host names, one per line. Pings each and puts the two fastest into
		 * Https.ET_SERVER1/2; a host whose test fails ranks last.
		 */
		public static void getBestServerUrl(String serverUrls) {
			if (serverUrls == null || serverUrls.trim().length() == 0) {
				return;
			}
			// Splitting on runs of whitespace after trim also accepts spaces or tabs between host
			// names and skips blank lines.
			String[] hosts = serverUrls.trim().split("\\s+");
			String best = null, second = null;
			float bestTime = 0, secondTime = 0;
			for (int i = 0; i < hosts.length; i++) {
				float t;
				try {
					t = HttpRequest.serverTest(hosts[i]);
				} catch (Exception e) {
					t = 0;
				}
				// The negated test also catches NaN, zero and negative results, so any failed or
				// unusable test ranks as Float.MAX_VALUE.
				if (!(t > 0)) {
					t = Float.MAX_VALUE;
				}
				Log.v(TAG, "getBestServerUrl: " + hosts[i] + " = " + t);
				// Keeps the two smallest times, and a new best pushes the old best down to second.
				// With times a=5, b=2, c=3: a becomes best, then b becomes best while a moves to
				// second, then c replaces a as second. On a tie, the earlier host stays ahead.
				if (best == null || t < bestTime) {
					second = best;
					secondTime = bestTime;
					best = hosts[i];
					bestTime = t;
				} else if (second == null || t < secondTime) {
					second = hosts[i];
					secondTime = t;
				}
			}
			Https.ET_SERVER1 = best;
			// With a single host, both servers are set to that host.
			Https.ET_SERVER2 = second != null ? second : best;
		}
	}
}
