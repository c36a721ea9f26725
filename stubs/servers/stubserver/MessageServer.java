// Stand-in for the app's TCP message server (ports 20528, 8080, 8090): registration, login, chat relay, receipts and offline sync.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageServer {

	public static String host = "127.0.0.1";
	public static int[] ports = { 20528, 8080, 8090 };
	/** Pause after each packet to one client: the client reads one packet per available() window. */
	public static long spacing = 300;
	/** Verdict on a new registration: 1 asks for the code, 2 also lets the user skip it. */
	public static int askCode = 1;

	static final int UPGRADE_CODE = 6742;
	static final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	static final List<Conn> conns = new ArrayList<Conn>();
	// account id -> the connection it last logged in on
	static final Map<String, Conn> online = new HashMap<String, Conn>();

	public static synchronized void start() throws IOException {
		if (!listeners.isEmpty())
			return;
		for (int port : ports) {
			final ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(host, port));
			listeners.add(ss);
			daemon("MessageServer-accept-" + port, new Runnable() {
				public void run() {
					try {
						while (true)
							new Conn(ss.accept()).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			});
		}
		log("listening on " + host + " ports " + java.util.Arrays.toString(ports));
	}

	public static synchronized void stop() {
		for (ServerSocket ss : listeners) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		listeners.clear();
		synchronized (conns) {
			for (Conn c : new ArrayList<Conn>(conns))
				c.close();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void log(String s) {
		System.out.println("[MessageServer] " + s);
	}

	/** One client connection: a reader that frames by length, a writer that sends queued packets one at a time. */
	static class Conn {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		Thread writer;
		String account;
		// header values echoed in replies; the client never checks them
		int sig;
		short ver;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void start() throws IOException {
			socket.setTcpNoDelay(true);
			synchronized (conns) {
				conns.add(this);
			}
			writer = daemon("MessageServer-writer", new Runnable() {
				public void run() {
					try {
						OutputStream out = socket.getOutputStream();
						while (true) {
							out.write(queue.take());
							out.flush();
							Thread.sleep(spacing);
						}
					} catch (Exception e) {
						close();
					}
				}
			});
			daemon("MessageServer-reader", new Runnable() {
				public void run() {
					try {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						while (true) {
							int len = in.readInt();
							int s = in.readInt();
							short v = in.readShort();
							short type = in.readShort();
							if (len < 12 || len > 65536)
								throw new IOException("bad length " + len);
							byte[] body = new byte[len - 12];
							in.readFully(body);
							sig = s;
							ver = v;
							synchronized (Accounts.class) {
								handle(Conn.this, type, body);
							}
						}
					} catch (Exception e) {
						if (!socket.isClosed())
							log("connection closed: " + e);
					}
					close();
				}
			});
		}

		void send(int type, byte[] body) {
			ByteBuffer p = ByteBuffer.allocate(12 + body.length);
			p.putInt(12 + body.length).putInt(sig).putShort(ver).putShort((short) type).put(body);
			queue.add(p.array());
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			if (writer != null)
				writer.interrupt();
			synchronized (conns) {
				conns.remove(this);
			}
			synchronized (Accounts.class) {
				if (account != null && online.get(account) == this)
					online.remove(account);
			}
		}
	}

	static void handle(Conn c, int type, byte[] b) throws IOException {
		switch (type) {
		case 1: // keep-alive
			break;
		case 2:
			login(c, b);
			break;
		case 7:
			message(c, b);
			break;
		case 0x12:
			addAccount(c, b);
			break;
		case 21:
			getMessages(c, b);
			break;
		case 0x17:
			lastMessageId(c, b);
			break;
		case 0x19:
			senders(c, b);
			break;
		case 28:
			peerAck(c, b);
			break;
		case 30:
			peerResponses(c, b);
			break;
		default:
			log("ignored packet type " + type);
		}
	}

	static void addAccount(Conn c, byte[] b) throws IOException {
		int lid = i32(b, 4);
		String id = field(b, 8, 17);
		String name = field(b, 42, 17);
		String ring = field(b, 59, 33);
		String phone = field(b, 92, 41);
		String first = field(b, 133, 33);
		String last = field(b, 166, 33);
		String email = field(b, 199, 321);
		String udid = field(b, 520, 41);
		String token = field(b, 561, 257);
		String passwd = field(b, 818, 33);
		int passcode = i32(b, 852);
		Accounts.Account a;
		int code;
		if (passcode == 0) {
			// new registration, or the account already holding this number/e-mail or device
			a = Accounts.byPhoneOrEmail(phone, email);
			if (a == null)
				a = Accounts.byUdid(udid);
			if (a == null) {
				a = Accounts.create();
				a.password = passwd;
			}
			a.udid = udid;
			a.token = token;
			a.name = name;
			a.ring = ring;
			a.firstname = first;
			a.lastname = last;
			if (!"".equals(phone))
				a.phone = phone;
			if (!"".equals(email))
				a.email = email;
			code = askCode;
		} else if (passcode == UPGRADE_CODE) {
			a = Accounts.get(id);
			code = a != null && a.verified && a.udid.equals(udid) ? 3 : -1;
		} else {
			a = Accounts.get(id);
			if (a == null) {
				code = -1;
			} else if (a.code != null && Integer.parseInt(a.code) == passcode) {
				a.password = passwd;
				a.udid = udid;
				a.token = token;
				a.verified = true;
				a.code = null;
				code = 0;
			} else {
				code = -3;
			}
		}
		log("add account " + (a != null ? a.id : id) + " (" + phone + email + "), passcode " + (passcode == 0 || passcode == UPGRADE_CODE ? passcode : "****") + " -> " + code);
		Out o = new Out();
		o.writeInt(lid);
		o.fixed(code == -1 || a == null ? "" : a.id, 6);
		o.write(new byte[14]);
		o.writeInt(code);
		c.send(33, o.bytes());
	}

	static void login(Conn c, byte[] b) throws IOException {
		String id = field(b, 0, 17);
		String udid = field(b, 17, 41);
		String token = field(b, 58, 257);
		String passwd = field(b, 315, 33);
		Accounts.Account a = Accounts.get(id);
		Out o = new Out();
		if (a != null && !"".equals(a.password) && a.password.equals(passwd)) {
			a.session = Accounts.newSession();
			a.udid = udid;
			a.token = token;
			c.account = a.id;
			online.put(a.id, c);
			o.writeShort(1);
			o.write(a.session.getBytes(StandardCharsets.US_ASCII));
			log("login " + a.id + " ok");
		} else {
			o.writeShort(0);
			log("login " + id + " refused");
		}
		c.send(8, o.bytes());
	}

	static void message(Conn c, byte[] b) throws IOException {
		int ts = i32(b, 0);
		String udid = field(b, 4, 41);
		String rid = field(b, 45, 17);
		byte[] text = cstr(b, 62, 256);
		int lmsgid = i32(b, 320);
		short type = (short) i16(b, 324);
		String from = c.account;
		if (from == null) {
			Accounts.Account s = Accounts.byUdid(udid);
			from = s == null ? null : s.id;
		}
		Accounts.Account to = Accounts.get(rid);
		if (from == null || to == null) {
			log("message dropped: sender " + from + ", recipient " + rid);
			return;
		}
		Accounts.Msg m = Accounts.addMessage(from, to.id, ts, text, type);
		log("message " + m.id + " " + from + " -> " + to.id + " type " + type);
		Out o = new Out();
		o.writeInt(m.id);
		o.writeInt(lmsgid);
		o.fixed(to.id, 20);
		c.send(27, o.bytes());
		Conn rc = online.get(to.id);
		if (rc != null)
			rc.send(11, incoming(m));
	}

	static byte[] incoming(Accounts.Msg m) throws IOException {
		Accounts.Account s = Accounts.get(m.from);
		Out o = new Out();
		o.writeInt(m.id);
		o.writeInt(m.ts);
		o.fixed(s.udid, 40);
		o.fixed(s.id, 16);
		o.fixed(s.name, 32);
		o.fixed(m.text, 256);
		o.write(new byte[4]);
		o.writeShort(m.type);
		o.write(new byte[2]);
		return o.bytes();
	}

	static void peerAck(Conn c, byte[] b) throws IOException {
		int msgid = i32(b, 0);
		String me = c.account != null ? c.account : field(b, 4, 17);
		Accounts.Msg m = Accounts.message(msgid);
		if (m == null || !m.to.equals(me))
			return;
		m.acked = true;
		Conn sc = online.get(m.from);
		if (sc != null) {
			Out o = new Out();
			o.writeInt(m.id);
			o.fixed(m.to, 16);
			o.fixed(m.from, 16);
			o.write(new byte[4]);
			sc.send(28, o.bytes());
			m.told = true;
		}
	}

	static void senders(Conn c, byte[] b) throws IOException {
		List<String> ids = c.account == null ? new ArrayList<String>() : Accounts.unackedSenders(c.account);
		int n = Math.min(ids.size(), 85);
		Out o = new Out();
		o.writeShort(n);
		for (int i = 0; i < n; i++)
			o.fixed(ids.get(i), 16);
		c.send(26, o.bytes());
	}

	static void lastMessageId(Conn c, byte[] b) throws IOException {
		String rid = field(b, 17, 17);
		Out o = new Out();
		o.writeInt(c.account == null ? 0 : Accounts.lastMessageId(rid, c.account));
		c.send(24, o.bytes());
	}

	static void getMessages(Conn c, byte[] b) throws IOException {
		int num = i16(b, 0);
		int start = i32(b, 4);
		int end = i32(b, 8);
		String rid = field(b, 29, 25);
		if (c.account == null)
			return;
		Accounts.Account s = Accounts.get(rid);
		// one message per reply: the client takes all bytes left as the text
		for (Accounts.Msg m : Accounts.messages(rid, c.account, Math.min(start, end), Math.max(start, end), num)) {
			Out o = new Out();
			o.writeShort(1);
			o.fixed(c.account, 16);
			o.fixed(rid, 16);
			o.fixed(s == null ? "" : s.name, 32);
			o.write(new byte[3]);
			o.writeInt(m.id);
			o.writeInt(m.ts);
			o.writeByte(m.type);
			o.writeByte(m.text.length);
			o.write(m.text);
			c.send(22, o.bytes());
		}
	}

	static void peerResponses(Conn c, byte[] b) throws IOException {
		int n = Math.min(i32(b, 20), (b.length - 24) / 32);
		List<Accounts.Msg> found = new ArrayList<Accounts.Msg>();
		for (int i = 0; i < n && c.account != null; i++) {
			String rid = field(b, 24 + 32 * i, 17);
			int min = i32(b, 24 + 32 * i + 20);
			for (Accounts.Msg m : Accounts.acked(c.account, rid, min)) {
				if (found.size() < 58)
					found.add(m);
			}
		}
		Out o = new Out();
		o.writeInt(found.size());
		for (Accounts.Msg m : found) {
			o.fixed(m.to, 17);
			o.write(new byte[3]);
			o.writeInt(m.id);
			m.told = true;
		}
		c.send(31, o.bytes());
	}

	static int i32(byte[] b, int off) {
		return ByteBuffer.wrap(b).getInt(off);
	}

	static int i16(byte[] b, int off) {
		return ByteBuffer.wrap(b).getShort(off);
	}

	/** Bytes of a zero-padded field up to the first zero. */
	static byte[] cstr(byte[] b, int off, int len) {
		int n = 0;
		while (n < len && b[off + n] != 0)
			n++;
		byte[] r = new byte[n];
		System.arraycopy(b, off, r, 0, n);
		return r;
	}

	static String field(byte[] b, int off, int len) {
		return new String(cstr(b, off, len), StandardCharsets.UTF_8).trim();
	}

	/** Reply body builder with zero-padded fixed-width fields. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		void fixed(String s, int n) throws IOException {
			fixed(s.getBytes(StandardCharsets.UTF_8), n);
		}

		void fixed(byte[] v, int n) throws IOException {
			int len = v.length;
			if (len > n) {
				// cut before a partial UTF-8 character
				len = n;
				while (len > 0 && (v[len] & 0xC0) == 0x80)
					len--;
			}
			write(v, 0, len);
			write(new byte[n - len]);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
