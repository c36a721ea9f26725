// Stand-in for the app servers' data store: accounts, stored messages, acks and uploaded files, shared by both stand-in servers.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {

	public static class Account {
		public String id, udid = "", phone = "", email = "", name = "", firstname = "", lastname = "", ring = "";
		public String password = "", token = "", code, sipPassword, session;
		public String credit = "0.00";
		public boolean verified;
	}

	public static class Msg {
		public int id, ts;
		public String from, to;
		public byte[] text;
		public short type;
		// acked: the recipient sent 28; told: the sender got the 28 (or it was returned in a 31)
		public boolean acked, told;
	}

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final List<Msg> messages = new ArrayList<Msg>();
	static final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	static final SecureRandom random = new SecureRandom();
	static int nextId = 100001, nextMsgId = 1, nextObjId = 1;

	public static synchronized Account get(String id) {
		return id == null ? null : accounts.get(id.trim());
	}

	/** The account registered under this phone number, or under this e-mail when no number is given. */
	static synchronized Account byPhoneOrEmail(String phone, String email) {
		for (Account a : accounts.values()) {
			if (!"".equals(phone) ? samePhone(a.phone, phone) : !"".equals(email) && a.email.equalsIgnoreCase(email))
				return a;
		}
		return null;
	}

	/** A verified account owning this number or e-mail, for look-ups by other users. */
	public static synchronized Account byNumber(String num) {
		if (num == null || "".equals(num.trim()))
			return null;
		num = num.trim();
		for (Account a : accounts.values()) {
			if (a.verified && (samePhone(a.phone, num) || (!"".equals(a.email) && a.email.equalsIgnoreCase(num))))
				return a;
		}
		return null;
	}

	public static synchronized Account byUdid(String udid) {
		for (Account a : accounts.values()) {
			if (!"".equals(udid) && a.udid.equals(udid))
				return a;
		}
		return null;
	}

	public static synchronized Account bySession(String session) {
		if (session == null || "".equals(session))
			return null;
		for (Account a : accounts.values()) {
			if (session.equals(a.session))
				return a;
		}
		return null;
	}

	static boolean samePhone(String a, String b) {
		if ("".equals(a) || "".equals(b))
			return false;
		return a.replaceFirst("^\\+", "").equals(b.replaceFirst("^\\+", ""));
	}

	static synchronized Account create() {
		Account a = new Account();
		a.id = Integer.toString(nextId++);
		accounts.put(a.id, a);
		return a;
	}

	/** Issues a new 4-digit code; 6742 is the client's upgrade passcode, so never that one. */
	public static synchronized String issueCode(Account a) {
		int c;
		do {
			c = random.nextInt(10000);
		} while (c == 6742);
		a.code = String.format("%04d", c);
		return a.code;
	}

	static synchronized String newSession() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++)
			sb.append(Character.forDigit(random.nextInt(16), 16));
		return sb.toString();
	}

	static synchronized Msg addMessage(String from, String to, int ts, byte[] text, short type) {
		Msg m = new Msg();
		m.id = nextMsgId++;
		m.from = from;
		m.to = to;
		m.ts = ts;
		m.text = text;
		m.type = type;
		messages.add(m);
		return m;
	}

	static synchronized Msg message(int id) {
		for (Msg m : messages) {
			if (m.id == id)
				return m;
		}
		return null;
	}

	/** Ids of the senders with messages to this account it has not acked. */
	static synchronized List<String> unackedSenders(String to) {
		List<String> ids = new ArrayList<String>();
		for (Msg m : messages) {
			if (m.to.equals(to) && !m.acked && !ids.contains(m.from))
				ids.add(m.from);
		}
		return ids;
	}

	static synchronized int lastMessageId(String from, String to) {
		int last = 0;
		for (Msg m : messages) {
			if (m.from.equals(from) && m.to.equals(to) && m.id > last)
				last = m.id;
		}
		return last;
	}

	/** Messages from -> to with lo < id <= hi, ascending, at most max. */
	static synchronized List<Msg> messages(String from, String to, int lo, int hi, int max) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (list.size() < max && m.from.equals(from) && m.to.equals(to) && m.id > lo && m.id <= hi)
				list.add(m);
		}
		return list;
	}

	/** Acked messages from -> to with id >= min. */
	static synchronized List<Msg> acked(String from, String to, int min) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.acked && m.from.equals(from) && m.to.equals(to) && m.id >= min)
				list.add(m);
		}
		return list;
	}

	static synchronized String putObject(byte[] data) {
		String id = Integer.toString(nextObjId++);
		objects.put(id, data);
		return id;
	}

	static synchronized byte[] getObject(String id) {
		return id == null ? null : objects.get(id);
	}
}
