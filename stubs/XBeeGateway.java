// Stand-in for the XBee gateway and its radio nodes (a device this machine lacks), not the device itself.
// Run: java stubs/XBeeGateway.java PORT AUTHKEY MAC...   (PORT: the far end of a socat pty pair)
// It keeps the nodes' state in memory and prints one line per frame it takes. Each node answers in the
// frame family and payload layout of the request; a reset, in the layout of the last request it took.
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class XBeeGateway {

	static final int[] BROADCAST = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF};

	static OutputStream out;
	static LinkedBlockingQueue<Integer> rx = new LinkedBlockingQueue<Integer>();
	static ArrayDeque<Integer> back = new ArrayDeque<Integer>();
	static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	static long nextAnswer = 0;
	static List<Node> nodes = new ArrayList<Node>();
	// Gateway settings: AT parameters by name, and whether its module is an 802.15.4 one
	static Map<String, String> at = new LinkedHashMap<String, String>();
	static boolean fam802 = false, sawMY = false;

	static class Node {
		int[] mac;
		String key, id, running;
		boolean v12 = false; // payload layout of the last request taken (11 or 12)
		Map<String, String> programs = new LinkedHashMap<String, String>(); // pid -> date (14)
		List<String[]> bootList = new ArrayList<String[]>();
		// open start session
		String sPid, sDate;
		int[] sLast;
		int sCount, sCounter;
		StringBuilder sData;

		String name() { return hex(mac, 0, 8); }
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/XBeeGateway.java PORT AUTHKEY MAC...");
			System.exit(2);
		}
		String start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		for (int i = 2; i < args.length; i++) {
			Node n = new Node();
			n.mac = new int[8];
			for (int j = 0; j < 8; j++) n.mac[j] = Integer.parseInt(args[i].substring(2 * j, 2 * j + 2), 16);
			n.key = args[1];
			n.id = String.format("%-16s", "NODE_" + (i - 1));
			n.running = "INITIAL";
			n.programs.put(n.running, start);
			n.bootList.add(new String[] {n.running, start});
			nodes.add(n);
		}
		InputStream in = new FileInputStream(args[0]);
		out = new FileOutputStream(args[0]);
		Thread reader = new Thread(() -> {
			try {
				int b;
				while ((b = in.read()) >= 0) rx.put(b);
			} catch (Exception e) {
				System.err.println("port closed: " + e);
			}
			System.exit(0);
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("gateway on " + args[0] + ", nodes " + (args.length - 2));
		while (true) {
			if (next(-1) != 0x7E) continue; // bytes outside a frame
			List<Integer> got = new ArrayList<Integer>();
			int[] data = readFrame(got);
			if (data == null) {
				// not a frame: scan again from the byte after this 0x7E
				for (int i = got.size() - 1; i >= 0; i--) back.addFirst(got.get(i));
				continue;
			}
			take(data);
		}
	}

	static int next(long ms) throws InterruptedException {
		if (!back.isEmpty()) return back.pollFirst();
		Integer b = ms < 0 ? rx.take() : rx.poll(ms, TimeUnit.MILLISECONDS);
		return b == null ? -1 : b;
	}

	// Length, data and checksum after a 0x7E; null if they don't come or don't add up
	static int[] readFrame(List<Integer> got) throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			int b = next(300);
			if (b < 0) return null;
			got.add(b);
		}
		int len = got.get(0) * 256 + got.get(1);
		int sum = 0;
		for (int i = 0; i <= len; i++) {
			int b = next(300);
			if (b < 0) return null;
			got.add(b);
			sum += b;
		}
		if ((sum & 0xFF) != 0xFF) return null;
		int[] data = new int[len];
		for (int i = 0; i < len; i++) data[i] = got.get(2 + i);
		return data;
	}

	static void take(int[] d) {
		if (d[0] == 0x08) { // AT command to the gateway's module
			String cmd = "" + (char) d[2] + (char) d[3];
			String param = hex(d, 4, d.length);
			if (cmd.equals("MY")) sawMY = true;
			if (cmd.equals("ID")) {
				fam802 = sawMY;
				sawMY = false;
			}
			String old = at.put(cmd, param);
			System.out.println("AT " + cmd + " " + param + (old != null && !old.equals(param) ? " (changed from " + old + ")" : ""));
			// Every local AT command gets status 0x00 and no value here, even for frame ID 0. A
			// real XBee module returns a query's current value, reports bad commands or
			// parameters, and sends no response for frame ID 0.
			send(0x88, d[1], d[2], d[3], 0x00);
		} else if (d[0] == 0x17) { // remote AT: reset
			int[] dest = Arrays.copyOfRange(d, 2, 10);
			String cmd = "" + (char) d[13] + (char) d[14];
			int param = d[15];
			List<Node> to = targets(dest);
			System.out.println("remote AT " + cmd + " " + String.format("%02x", param) + " to " + hex(dest, 0, 8) + " (" + to.size() + " nodes)");
			if (!Arrays.equals(dest, BROADCAST)) {
				int[] r = new int[15];
				r[0] = 0x97;
				r[1] = d[1];
				System.arraycopy(dest, 0, r, 2, 8);
				r[10] = 0xFF;
				r[11] = 0xFE;
				r[12] = d[13];
				r[13] = d[14];
				r[14] = to.isEmpty() ? 0x04 : 0x00;
				send(r);
			}
			if (param == 0x00)
				for (Node n : to) restart(n, fam802);
		} else if (d[0] == 0x10 || d[0] == 0x00) { // transmit request
			boolean is802 = d[0] == 0x00;
			fam802 = is802;
			int[] dest = Arrays.copyOfRange(d, 2, 10);
			int[] payload = Arrays.copyOfRange(d, is802 ? 11 : 14, d.length);
			List<Node> to = targets(dest);
			int status = !Arrays.equals(dest, BROADCAST) && to.isEmpty() ? (is802 ? 0x01 : 0x24) : 0x00;
			// The stub sends this status even for frame ID 0, where a real module sends none. The
			// ZB retry count and discovery status are fixed at zero, not measured.
			if (is802) send(0x89, d[1], status);
			else send(0x8B, d[1], 0xFF, 0xFE, 0x00, status, 0x00);
			if (status != 0) System.out.println("to " + hex(dest, 0, 8) + ": no such node");
			for (Node n : to) request(n, payload, is802);
		} else {
			System.out.println("frame type " + String.format("%02x", d[0]) + " ignored");
		}
	}

	static List<Node> targets(int[] dest) {
		List<Node> to = new ArrayList<Node>();
		for (Node n : nodes)
			if (Arrays.equals(dest, BROADCAST) || Arrays.equals(dest, n.mac)) to.add(n);
		return to;
	}

	// A node takes one payload: layout 11 "cmd 01 23 00 56 78 ..." or layout 12 "3C 3D 3E cmd ..."
	static void request(Node n, int[] p, boolean is802) {
		int cmd, f;
		if (p.length >= 6 && p[0] >= 0xF8 && p[1] == 0x01 && p[2] == 0x23 && p[3] == 0x00 && p[4] == 0x56 && p[5] == 0x78) {
			n.v12 = false;
			cmd = p[0];
			f = 6;
		} else if (p.length >= 4 && p[0] == 0x3C && p[1] == 0x3D && p[2] == 0x3E) {
			n.v12 = true;
			cmd = p[3] + 0x80; // 0x7A.. -> 0xFA..
			f = 4;
		} else {
			System.out.println(n.name() + ": unknown payload " + hex(p, 0, p.length));
			return;
		}
		int pidLen = n.v12 ? 7 : 32;
		boolean keyed = cmd != 0xFB && cmd != 0xFC;
		if (keyed && !n.key.equals(text(p, f, 8))) {
			System.out.println(n.name() + ": command " + String.format("%02x", cmd) + " with a wrong key, no answer");
			return;
		}
		f += keyed ? 8 : 0;
		switch (cmd) {
			case 0xFA: // start session
				n.sPid = text(p, f, 7);
				n.sDate = text(p, f + pidLen, 12);
				n.sLast = Arrays.copyOfRange(p, f + pidLen + 12, p.length);
				n.sCount = 0;
				n.sData = new StringBuilder();
				System.out.println(n.name() + ": start session " + n.sPid + " " + n.sDate + " last field " + hex(n.sLast, 0, n.sLast.length));
				break;
			case 0xFB: // firmware packet
				if (n.sData == null) break;
				if (!n.v12) f++; // 0x24
				int counter = p[f];
				if (n.sCount > 0 && counter == n.sCounter) {
					System.out.println(n.name() + ": packet " + counter + " again, redelivery");
					break;
				}
				n.sCounter = counter;
				n.sCount++;
				n.sData.append(text(p, f + 1, p.length - f - 1));
				System.out.println(n.name() + ": packet " + counter + ", " + (p.length - f - 1) + " bytes");
				break;
			case 0xFC: // number of packets
				if (n.sData == null) break;
				int digits = n.v12 ? f : f + 3; // 11: after "###"
				int num = Integer.parseInt(text(p, digits, p.length - digits));
				String answer;
				if (num == n.sCount) {
					n.programs.put(n.sPid, n.sDate + "00");
					if (n.sLast.length == 8) n.key = text(n.sLast, 0, 8);
					answer = "OK " + n.sPid + " STORED " + n.sData.length() + "B";
				} else {
					answer = "ERROR " + n.sCount + " OF " + num + " PACKETS";
				}
				System.out.println(n.name() + ": " + num + " packets expected: " + answer);
				n.sData = null;
				answer(n, cmd, is802, pad(answer, 32, '$'));
				break;
			case 0xFE: // read id
				System.out.println(n.name() + ": read id, running " + n.running);
				answer(n, cmd, is802, pad(n.running, 32, '*') + n.id);
				break;
			case 0xFF: // boot list
				System.out.println(n.name() + ": boot list, " + n.bootList.size() + " entries");
				for (String[] e : n.bootList) answer(n, cmd, is802, pad(e[0], 32, '*') + e[1]);
				break;
			case 0xFD: // start a stored program
				String pid = text(p, f, 7);
				System.out.println(n.name() + ": start program " + pid + (n.programs.containsKey(pid) ? "" : ", none"));
				if (!n.programs.containsKey(pid)) {
					longAnswer(n, cmd, is802, n.id + pad("NO PROGRAM " + pid, 32, '$'));
					break;
				}
				longAnswer(n, cmd, is802, n.id + pad("STARTING " + pid, 32, '$'));
				n.running = pid;
				n.bootList.add(new String[] {pid, n.programs.get(pid)});
				restart(n, is802);
				break;
			case 0xF8: // delete a stored program
				String del = text(p, f, 7);
				boolean had = n.programs.remove(del) != null;
				System.out.println(n.name() + ": delete " + del + (had ? "" : ", none"));
				answer(n, cmd, is802, pad((had ? "DELETED " : "NO PROGRAM ") + del, 32, '$'));
				break;
		}
	}

	// After a restart the node tells what it runs: a long message
	static void restart(Node n, boolean is802) {
		System.out.println(n.name() + ": restart with " + n.running);
		longAnswer(n, 0xFD, is802, pad("START WITH " + n.running, 32, '$') + n.id);
	}

	// Node id and text: in layout 11 over 802.15.4 it carries one padding byte (70 bytes in all)
	static void longAnswer(Node n, int cmd, boolean is802, String fields) {
		answer(n, cmd, is802, n.v12 || !is802 ? fields : fields + "$");
	}

	// A node's answer in its layout and frame family, at least 1.5 s after the previous one
	static synchronized void answer(Node n, int cmd, boolean is802, String fields) {
		int[] head = n.v12 ? new int[] {0x3C, 0x3D, 0x3E, cmd - 0x80} : new int[] {cmd, 0x01, 0x23, 0x00, 0x56, 0x78};
		int start = is802 ? 11 : 12;
		int[] r = new int[start + head.length + fields.length()];
		r[0] = is802 ? 0x80 : 0x90;
		System.arraycopy(n.mac, 0, r, 1, 8);
		if (is802) {
			// A fixed signal strength; a real module reports the RSSI it measured for each
			// received packet.
			r[9] = 0x28; // rssi
			r[10] = 0x00;
		} else {
			r[9] = 0xFF;
			r[10] = 0xFE;
			r[11] = 0x01;
		}
		System.arraycopy(head, 0, r, start, head.length);
		for (int i = 0; i < fields.length(); i++) r[start + head.length + i] = fields.charAt(i);
		long now = System.currentTimeMillis();
		nextAnswer = Math.max(now, nextAnswer + 1500);
		timer.schedule(() -> send(r), nextAnswer - now, TimeUnit.MILLISECONDS);
	}

	static void send(int... data) {
		byte[] b = new byte[data.length + 4];
		b[0] = 0x7E;
		b[1] = (byte) (data.length >> 8);
		b[2] = (byte) data.length;
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			b[3 + i] = (byte) data[i];
			sum += data[i];
		}
		b[b.length - 1] = (byte) (0xFF - (sum & 0xFF));
		synchronized (XBeeGateway.class) {
			try {
				out.write(b);
				out.flush();
			} catch (Exception e) {
				System.err.println("write failed: " + e);
			}
		}
	}

	static String text(int[] p, int from, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + len && i < p.length; i++) s.append((char) p[i]);
		return s.toString();
	}

	static String pad(String s, int len, char c) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < len) b.append(c);
		return b.toString();
	}

	static String hex(int[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++) s.append(String.format("%02x", b[i] & 0xFF));
		return s.toString();
	}
}
