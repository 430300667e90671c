/*
 * Starts the program in this JVM once for the whole class and waits until both receivers report
 * that they are waiting. The tests then play a device on port 8389 and the phone app on port 8189
 * over loopback UDP. Each test builds packets with device or phone, sends them with send, and
 * checks the raw reply in hex and the rows left in SQLite through query on a second DBhelper
 * connection. All tests share one database, so each one uses its own iddev to keep rows apart. Two
 * tests launch separate JVMs through start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the program in Surefire's working folder and plays a Mark device and the phone app over UDP. */
public class Mark_mainTest {
	/**
	 * Relative to the working folder, which is the same one the program under test uses.
	 */
	static final File CONFIG = new File("Mark Util Config");
	/**
	 * PING must equal the pingkey the program writes by default (see the first test); OTHER is a
	 * wrong password.
	 */
	static final byte[] PASS = {1, 2, 3, 4}, OTHER = {9, 9, 9, 9}, PING = "testping".getBytes();
	static final Receive_Device dev = new Receive_Device();	// its tobt and getCRC16 make the check bytes
	static DBhelper db;

	@BeforeClass
	public static void start() throws Exception {
		// Removing the folder makes the program write default settings and a fresh database.
		deleteAll(CONFIG);
		Mark_main.main(new String[0]);
		// Polls every 100 ms for up to 30 s; the text areas may still be null before the window is
		// built.
		long end = System.currentTimeMillis() + 30000;
		while (!waiting(Mark_main.textArea) || !waiting(Mark_main.textArea_and)) {
			assertTrue("receivers did not start", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		db = new DBhelper();
		db.DBconn();
	}

	@Test
	public void startWritesDefaultsLogWindowAndTables() throws Exception {
		assertEquals("device_port = 8389\nandroid_port = 8189\npingkey = testping",
				new String(Files.readAllBytes(new File(CONFIG, "port.properties").toPath()), "UTF-8"));
		assertTrue(new File(CONFIG, "log").list()[0].matches("\\d{6}_\\d{6}\\.txt"));
		assertTrue(Mark_main.frmMarkServerUtil.isVisible());
		assertEquals("Mark Server Util", Mark_main.frmMarkServerUtil.getTitle());
		assertTrue(Mark_main.textArea.getText().contains("Подключение к порту 8389: Успешно"));
		assertTrue(Mark_main.textArea_and.getText().contains("Подключение к порту 8189: Успешно"));
		assertEquals("Mark_table;Mark_table_Kvit;",
				query("SELECT name FROM sqlite_master WHERE name LIKE ? ORDER BY name", "Mark_table%"));
	}

	@Test
	public void pingKeyIsAnsweredOnBothPorts() throws Exception {
		assertEquals("test_ok", new String(send(8389, PING)));
		assertEquals("test_ok", new String(send(8189, PING)));
	}

	@Test
	public void deviceDataIsStoredCountedAndAnswered() throws Exception {
		byte[] packet = device("!!", "0A01", PASS, data(1));
		assertEquals("212121210000AAB500" + hex(new byte[32]), hex(send(8389, packet)));
		send(8389, packet);
		packet[521] ^= 1;	// wrong check bytes: no row, and the ping behind it is the first answer
		assertEquals("test_ok", new String(send(8389, packet, PING)));
		// listCount numbers a device's stored rows from 0000, so the two good copies give 0000 and
		// 0001.
		assertEquals("0000;0001;", query("SELECT listCount FROM Mark_table WHERE iddev=? ORDER BY listCount", "0A01"));

		// A recursive CTE adds 10000 bare rows for 0A07 dated today, so the next real packet must
		// be counted as 10000, past four digits.
		PreparedStatement ps = db.conn.prepareStatement("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 10000) "
				+ "INSERT INTO Mark_table (typePack, iddev, date) SELECT '!!', '0A07', ? FROM n");
		ps.setString(1, new SimpleDateFormat("yyMMdd").format(new Date()));
		ps.execute();
		ps.close();
		assertEquals("212121210000AAB500" + hex(new byte[32]), hex(send(8389, device("!!", "0A07", PASS, data(11)))));
		assertEquals("10000;", query("SELECT listCount FROM Mark_table WHERE iddev=? AND listCount IS NOT NULL", "0A07"));
	}

	@Test
	public void phoneCommandGoesOutWithTheDevicesNextReceipt() throws Exception {
		byte[] kom = Arrays.copyOf(data(7), 32);
		// Phone iddev 2562 is decimal for 0x0A02, the device's iddev.
		assertEquals("commandsendok", new String(send(8189, phone("07", "2562", PASS, kom))));
		String sql = "SELECT Send, date_send IS NOT NULL, time_send IS NOT NULL FROM Mark_table_Kvit WHERE iddev=?";
		// The command waits unsent: Send is 0 and both send stamps are null, so IS NOT NULL yields
		// 0.
		assertEquals("0,0,0;", query(sql, "0A02"));

		// A wrong device password gets the empty 32 bytes and leaves the command unsent.
		assertEquals("212121210000AAB501" + hex(new byte[32]), hex(send(8389, device("??", "0A02", OTHER, data(2)))));
		assertEquals("0,0,0;", query(sql, "0A02"));

		assertEquals("212121210000AAB501" + hex(kom), hex(send(8389, device("??", "0A02", PASS, data(3)))));
		assertEquals("1,1,1;", query(sql, "0A02"));

		Thread.sleep(1100);	// the newest command, by its date and time, goes out next
		kom = Arrays.copyOf(data(12), 32);
		assertEquals("commandsendok", new String(send(8189, phone("07", "2562", PASS, kom))));
		// The same device packet now carries the second command, and both rows end up marked as
		// sent.
		assertEquals("212121210000AAB501" + hex(kom), hex(send(8389, device("??", "0A02", PASS, data(3)))));
		assertEquals("1,1,1;1,1,1;", query(sql, "0A02"));
	}

	@Test
	public void phoneGetsTheAskedMonthlyBlock() throws Exception {
		send(8389, device("!!", "0A03", PASS, data(4)));
		byte[] second = device("!!", "0A03", PASS, data(5));
		send(8389, second);
		String monthYear = new SimpleDateFormat("MMyy").format(new Date());

		// The request is "00" + MMyy + index; index 0001 picks the second stored packet, returned
		// after a 6-byte header as its 514 bytes from offset 8 (data plus check bytes).
		byte[] answer = send(8189, phone("01", "2563", PASS, ("00" + monthYear + "0001").getBytes()));
		assertEquals("020025630001" + hex(Arrays.copyOfRange(second, 8, 522)), hex(answer));
		answer = send(8189, phone("01", "2563", PASS, ("00" + monthYear + "0005").getBytes()));
		// An index with no row gives 514 zero bytes.
		assertEquals("020025630005" + hex(new byte[514]), hex(answer));
		answer = send(8189, phone("01", "2563", OTHER, ("00" + monthYear + "0001").getBytes()));
		// A wrong password gets a short reply with no data.
		assertEquals("0200256321212121212121212121", hex(answer));
		// 6 header bytes + 514 = 520, even for iddev "-001".
		assertEquals(520, send(8189, phone("01", "-001", PASS, ("00" + monthYear + "0001").getBytes())).length);
	}

	@Test
	public void phoneGetsCurrentDataAndDeletesWithItsPassword() throws Exception {
		byte[] current = device("??", "0A04", PASS, data(8));
		send(8389, device("??", "0A04", PASS, data(13)));
		Thread.sleep(1100);	// 02 answers the newest ?? data
		send(8389, current);
		send(8389, device("!!", "0A04", PASS, data(6)));
		// The !! packet and the older ?? packet are skipped, and only the newest ?? data is
		// returned.
		assertEquals("020025640000" + hex(Arrays.copyOfRange(current, 8, 522)), hex(send(8189, phone("02", "2564", PASS, new byte[0]))));

		String sql = "SELECT COUNT(*) FROM Mark_table WHERE iddev=?";
		// Type 09 sends no reply, so the first answer is the ping's; a wrong password deletes
		// nothing.
		assertEquals("test_ok", new String(send(8189, phone("09", "2564", OTHER, new byte[0]), PING)));
		assertEquals("3;", query(sql, "0A04"));
		assertEquals("test_ok", new String(send(8189, phone("09", "2564", PASS, new byte[0]), PING)));
		assertEquals("0;", query(sql, "0A04"));
	}

	@Test
	public void readDBPrintsBothTables() throws Exception {
		send(8389, device("!!", "0A05", PASS, data(9)));
		send(8189, phone("07", "2565", PASS, new byte[32]));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// System.out is captured in UTF-8 and put back in finally, even if ReadDB throws.
		try { Mark_main.ReadDB(); } finally { System.setOut(out); }
		String text = printed.toString("UTF-8");
		assertTrue(text.contains(" iddev = 0A05 date = "));
		// The Kvit table's line carries a prefix before iddev, which tells it apart from the
		// Mark_table line.
		assertTrue(text.contains("111iddev = 0A05 date = "));
	}

	@Test
	public void configuredDevicePortIsBound() throws Exception {
		// A separate working folder with its own settings makes the child bind 18389 instead of
		// the defaults.
		File dir = new File("other port");
		deleteAll(dir);
		new File(dir, "Mark Util Config").mkdirs();
		Files.write(new File(dir, "Mark Util Config/port.properties").toPath(),
				"device_port = 18389\nandroid_port = 18189\npingkey = testping".getBytes());
		Process program = start(dir);
		try {
			byte[] answer = null;
			// Up to 12 tries of 5 s each while the child JVM starts; each timeout is ignored and
			// the packet is sent again.
			for (int i = 0; i < 12 && answer == null; i++) {
				try { answer = send(18389, device("!!", "0A06", PASS, data(10))); } catch (IOException e) {}
			}
			assertEquals("212121210000AAB500" + hex(new byte[32]), hex(answer));
		} finally { program.destroy(); }
	}

	@Test
	public void secondStartOnlySaysItIsAlreadyRunning() throws Exception {
		// headless, the "already running" dialog throws and the stack trace lands in the second start's log
		Process second = start(new File("."), "-Djava.awt.headless=true");
		// Waits up to 60 s; the first instance's lock file stays and it keeps answering.
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		String logs = "";
		for (File log : new File(CONFIG, "log").listFiles()) logs += new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(logs.contains("JOptionPane.showMessageDialog"));
		assertTrue(new File(CONFIG, "Check.lock").exists());
		assertEquals("test_ok", new String(send(8389, PING)));
	}

	static boolean waiting(JTextArea area) {
		// Null until the window is built.
		return area != null && area.getText().contains("Ожидание данных");
	}

	static Process start(File dir, String... options) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(options));
		// Inserted at the front, so any JVM options land between the classpath and the main class.
		command.addAll(0, Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.add("Mark_main");
		return new ProcessBuilder(command).directory(dir).inheritIO().start();
	}

	/** Sends the packets to the port on 127.0.0.1 and returns the first answer. */
	static byte[] send(int port, byte[]... packets) throws IOException {
		// A fresh socket per call; the 5 s timeout makes receive throw an IOException when nothing
		// answers.
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(5000);
			for (byte[] p : packets) socket.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), port));
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			socket.receive(answer);
			// Trims the 1024-byte buffer to the reply's real length.
			return Arrays.copyOf(answer.getData(), answer.getLength());
		} finally { socket.close(); }
	}

	/** A device packet: type, iddev, password, 512 data bytes, check bytes. */
	static byte[] device(String type, String iddev, byte[] pass, byte[] data) {
		// Offsets: 0-1 type, 2-3 iddev as two bytes from hex, 4-7 password, 8-519 data, 520-521
		// check bytes.
		byte[] p = new byte[522];
		System.arraycopy(type.getBytes(), 0, p, 0, 2);
		System.arraycopy(dev.tobt(iddev), 0, p, 2, 2);
		System.arraycopy(pass, 0, p, 4, 4);
		System.arraycopy(data, 0, p, 8, 512);
		byte[] crc = dev.tobt(dev.getCRC16(data, 512));
		// The CRC16 of the 512 data bytes, each byte XORed with data[21] and data[25].
		p[520] = (byte) (data[21] ^ crc[0]);
		p[521] = (byte) (data[25] ^ crc[1]);
		return p;
	}

	/** A phone packet: type, iddev in decimal, password, the rest from byte 10, check bytes. */
	static byte[] phone(String type, String iddev, byte[] pass, byte[] rest) {
		// Offsets: 0-5 ASCII type plus a four-character iddev, 6-9 password, 10-41 rest (at most
		// 32 bytes), 42-43 CRC16 of the first 42 bytes XORed with p[1] and p[5].
		byte[] p = new byte[44];
		System.arraycopy((type + iddev).getBytes(), 0, p, 0, 6);
		System.arraycopy(pass, 0, p, 6, 4);
		System.arraycopy(rest, 0, p, 10, rest.length);
		byte[] crc = dev.tobt(dev.getCRC16(p, 42));
		p[42] = (byte) (p[1] ^ crc[0]);
		p[43] = (byte) (p[5] ^ crc[1]);
		return p;
	}

	static byte[] data(int seed) {
		byte[] d = new byte[512];
		// Byte i is i*seed+seed, cut to 8 bits; for seed 2, bytes run 2, 4, 6…, so different seeds
		// give different packets.
		for (int i = 0; i < d.length; i++) d[i] = (byte) (i * seed + seed);
		return d;
	}

	static String hex(byte[] b) {
		return Receive_Device.getHexString(b);
	}

	/** The rows of a query with one parameter, columns joined by "," and rows ended by ";". */
	static String query(String sql, String param) throws Exception {
		// Each column is read with getString, so a null value appears as "null", and no rows give
		// "".
		PreparedStatement ps = db.conn.prepareStatement(sql);
		ps.setString(1, param);
		ResultSet rs = ps.executeQuery();
		String rows = "";
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows += (i > 1 ? "," : "") + rs.getString(i);
			rows += ";";
		}
		ps.close();
		return rows;
	}

	static void deleteAll(File f) {
		// listFiles returns null for a plain or missing file; children go first because a
		// non-empty folder can't be deleted, and failures are ignored.
		File[] inside = f.listFiles();
		if (inside != null) for (File c : inside) deleteAll(c);
		f.delete();
	}
}
