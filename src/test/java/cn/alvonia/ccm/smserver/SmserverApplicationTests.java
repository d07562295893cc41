/*
 * Integration tests that start the whole application, talk to it as a device over a plain socket,
 * and check replies, saved files and Redis downlinks. Properties give a free port, a two-second
 * read timeout, one allowed serial and a temporary data directory whose SN.txt holds the records.
 * Tests that change the Redis connection restore localhost:6379 in finally blocks.
 */
package cn.alvonia.ccm.smserver;

import static org.junit.jupiter.api.Assertions.*;

import cn.alvonia.ccm.smserver.entitys.Point;
import cn.alvonia.ccm.smserver.msg.MsgHighTemplate;
import cn.alvonia.ccm.smserver.msg.MsgTemplate;
import cn.alvonia.ccm.smserver.msg.RedisMsgHelp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 设备用 Socket 连接启动后的服务；Redis 为 localhost:6379 上的真实 redis-server
 */
@SpringBootTest
class SmserverApplicationTests {

	static final String SN = "123456789012345";
	static final String OTHER_SN = "123456789012340";
	static Path dir;
	static int port;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) throws IOException {
		dir = Files.createTempDirectory("smserver");
		port = freePort();
		registry.add("netty.port", () -> port);
		registry.add("netty.read-timeout", () -> 2);
		registry.add("dataservice.allow-sn", () -> SN);
		registry.add("dataservice.data-dir", dir::toString);
		registry.add("dataservice.upgrade-file", () -> dir.resolve("upgrade.bin").toString());
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket is closed so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** 常规数据包，图片分包 1K */
	static String normal(String sn) {
		// Hex text of 83 characters; 000a000b000c carries the widths 10, 11 and 12 that
		// pictureUpload expects as resWidth.
		return "010101" + sn + "0".repeat(20) + "4b320140" + "000a000b000c" + "ffff" + "00".repeat(8) + "01";
	}

	/** 高频数据包，两组宽度 (1,2,3) (4,5,6) */
	static String high() {
		// The leading 13 is hex for the type=19 expected in the record; the last two groups hold
		// widths 1, 2, 3 and 4, 5, 6. The packet is 115 characters long.
		return "130101" + SN + "0".repeat(20) + "4b320140" + "00".repeat(12) + "01" + "ffff" + "0000" + "0a00" + "0200"
				+ "000100020003" + "000400050006";
	}

	Socket connect() throws IOException {
		Socket s = new Socket("localhost", port);
		// Six seconds exceeds the two-second idle timeout, so a read sees the server close rather
		// than a socket timeout.
		s.setSoTimeout(6000);
		assertEquals("CONNECTOK", read(s));
		return s;
	}

	/** 读一行回复（去掉 \r\n），连接已断开时返回 null */
	static String read(Socket s) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
			if (out.toString().endsWith("\r\n")) {
				return out.toString().trim();
			}
		}
		return out.size() == 0 ? null : out.toString();
	}

	static void send(Socket s, String data) throws IOException {
		s.getOutputStream().write(data.getBytes());
	}

	/** 等待服务把记录写入该 sn 的记录文件 */
	static String awaitRecord(String part) throws Exception {
		Path file = dir.resolve(SN + ".txt");
		// Polls up to 50 times at 100 ms, about five seconds, since the record may land after the
		// reply; then reads the file anyway.
		for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains(part)); i++) {
			Thread.sleep(100);
		}
		return Files.readString(file);
	}

	@Test
	void normalReport() throws Exception {
		try (Socket s = connect()) {
			send(s, normal(SN));
			assertTrue(read(s).matches("OK\\+TIME\\d{8}_\\d{6}"));
		}
	}

	@Test
	void highReportKeepsResList() throws Exception {
		try (Socket s = connect()) {
			send(s, high());
			assertTrue(read(s).startsWith("OK+TIME"));
		}
		assertTrue(awaitRecord(",4,5,6]").matches("(?s).*type=19, .*resList=\\[\\d+_\\d+,1,2,3, \\d+_\\d+,4,5,6\\].*"));
	}

	/** 上报数据后开始传 2K 图片，并送出前 1K */
	Socket startPicture(byte[] pic) throws IOException {
		Socket s = connect();
		send(s, normal(SN));
		read(s);
		send(s, "START2048");
		assertEquals("START", read(s));
		s.getOutputStream().write(pic, 0, 1024);
		assertEquals("DATAOK", read(s));
		return s;
	}

	@Test
	void pictureUpload() throws Exception {
		byte[] pic = new byte[2048];
		new Random().nextBytes(pic);
		startPicture(pic).close(); // 传了一半就断开的图片不保存
		try (Socket s = startPicture(pic)) {
			s.getOutputStream().write(pic, 1024, 1024);
			assertEquals("FINISH", read(s));
			// After FINISH the server closes the connection, so the next read sees end of stream.
			assertNull(read(s));
		}
		assertTrue(awaitRecord("picSize=2048").contains("resWidth=[10, 11, 12]"));
		try (var files = Files.list(dir)) {
			// Exactly one picture must exist, so the abandoned first upload left no file.
			Path[] saved = files.filter(p -> p.getFileName().toString().startsWith(SN + "_")).toArray(Path[]::new);
			assertEquals(1, saved.length);
			assertArrayEquals(pic, Files.readAllBytes(saved[0]));
		}
	}

	@Test
	void upgrade() throws Exception {
		byte[] firmware = new byte[2500];
		new Random().nextBytes(firmware);
		Files.write(dir.resolve("upgrade.bin"), firmware);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (Socket s = connect()) {
			send(s, "OTA_REQUEST" + SN);
			// The checksum is the sum of unsigned bytes kept to its low 8 bits, sent as two hex
			// digits after the eight-digit length; 2500 is 000009c4.
			int sum = 0;
			for (byte b : firmware) {
				sum += b & 0xff;
			}
			assertEquals(String.format("OTA_PAR:%08x%02x", 2500, sum & 0xff), read(s));
			send(s, "READY");
			for (int i = 0; i < 3; i++) {
				// Each chunk is eight hex digits of length, then that many bytes; the device
				// answers OK before the next, and three chunks carry all 2500 bytes.
				int len = Integer.parseInt(new String(s.getInputStream().readNBytes(8)), 16);
				got.write(s.getInputStream().readNBytes(len));
				send(s, "OK");
			}
			assertEquals("FINISH", read(s));
		}
		assertArrayEquals(firmware, got.toByteArray());
	}

	@Test
	void idleConnectionIsClosed() throws Exception {
		try (Socket s = connect()) {
			long start = System.currentTimeMillis();
			assertNull(read(s));
			assertTrue(System.currentTimeMillis() - start >= 1500);
		}
	}

	@Test
	void downlinkReachesDeviceOnce() throws Exception {
		assertTrue(RedisMsgHelp.sendMsg(SN, new MsgTemplate().generateServerAddress("example.org", 9000)));
		try (Socket s = connect()) {
			send(s, normal(SN));
			// A pending downlink replaces the time reply; the second connection gets OK+TIME
			// because the first fetch deleted the key.
			assertEquals("OK+IPexample.org:9000", read(s));
		}
		try (Socket s = connect()) {
			send(s, normal(SN));
			assertTrue(read(s).startsWith("OK+TIME"));
		}
	}

	@Test
	void downlinkThroughRedisCluster() throws Exception {
		Path clusterDir = Files.createTempDirectory("cluster");
		String clusterPort = String.valueOf(freePort());
		Process redis = new ProcessBuilder("redis-server", "--port", clusterPort, "--cluster-enabled", "yes", "--save",
				"", "--dir", clusterDir.toString()).start();
		try {
			boolean connected = false;
			for (int i = 0; i < 50 && !connected; i++) {
				Thread.sleep(200);
				// Assigns all 16384 hash slots to the single node so it accepts keys; retried
				// until setConfig connects, at most 50 tries of 200 ms.
				new ProcessBuilder("redis-cli", "-p", clusterPort, "cluster", "addslotsrange", "0", "16383").start()
						.waitFor();
				connected = RedisMsgHelp.setConfig(Integer.parseInt(clusterPort), "", "localhost", true);
			}
			assertTrue(connected);
			assertTrue(RedisMsgHelp.sendMsg(SN, "upgrade"));
			try (Socket s = connect()) {
				send(s, high());
				assertEquals("OK+upgrade", read(s));
			}
		} finally {
			redis.destroy();
			RedisMsgHelp.setConfig(6379, "", "localhost", false);
		}
	}

	@Test
	void refusedDevicesAndPackets() throws Exception {
		Files.deleteIfExists(dir.resolve("upgrade.bin"));
		// An unknown serial, the normal packet cut to 78 characters and the high packet cut to 90
		// must each end the connection with no reply.
		for (String packet : new String[] { normal(OTHER_SN), normal(SN).substring(0, 78), high().substring(0, 90) }) {
			try (Socket s = connect()) {
				send(s, packet);
				assertNull(read(s));
			}
		}
		for (String sn : new String[] { SN, OTHER_SN }) {
			try (Socket s = connect()) {
				send(s, "OTA_REQUEST" + sn);
				assertEquals("REFUSE", read(s));
			}
		}
	}

	@Test
	void sendMsgRules() throws IOException {
		String params = new MsgTemplate().addStatus(1).addU2p(1000).generateMsg();
		RedisMsgHelp.getTemplate().delete(SN);
		assertTrue(RedisMsgHelp.sendMsg(SN, params));
		assertEquals(params, RedisMsgHelp.getTemplate().opsForValue().get(SN));
		assertTrue(RedisMsgHelp.sendMsg(SN, "upgrade"));
		assertTrue(RedisMsgHelp.sendMsg(SN, params));
		assertFalse(RedisMsgHelp.sendMsg(SN, "hello"));
		assertTrue(RedisMsgHelp.sendMsg(SN, new MsgTemplate().addLight(5).addU2p(7).generateMsg()));
		// A later params message merges into the stored one: status 1 stays while light and u2p
		// come from the new message.
		assertEquals(new MsgTemplate().addStatus(1).addLight(5).addU2p(7).generateMsg(),
				RedisMsgHelp.getTemplate().opsForValue().getAndDelete(SN));
		try {
			// Nothing listens on a fresh free port, so setConfig fails and sendMsg then returns
			// false.
			assertFalse(RedisMsgHelp.setConfig(freePort(), "", "localhost", false));
			assertFalse(RedisMsgHelp.sendMsg(SN, "upgrade"));
		} finally {
			assertTrue(RedisMsgHelp.setConfig(6379, "", "localhost", false));
		}
	}

	@Test
	void templatesPutEachFieldInPlace() {
		Point[] points = new Point[6];
		for (int i = 0; i < 6; i++) {
			points[i] = new Point(i + 1, 0x100 + i);
		}
		String line = "000101000002010100030102000401030005010400060105";
		// AA, then 7f with all seven fields set, the four one-byte fields, each point as X then Y
		// in four hex digits (1 and 0x100 give 00010100), u2p 1000 as 03e8, the two algorithm
		// bytes and four zero bytes.
		assertEquals("AA7f" + "01020304" + line + "03e8" + "0506" + "00000000", new MsgTemplate().addStatus(1)
				.addFreInfo(2).addFrePicCoef(3).addLight(4).addLinePosition(points).addU2p(1000).addAlgParam(5, 6)
				.generateMsg());
		// Five null points leave the field byte 00 and all positions zero, keeping the
		// 76-character length.
		assertEquals("AA00" + "0".repeat(72), new MsgTemplate().addLinePosition(new Point[5]).generateMsg());
		String high = new MsgHighTemplate().addStatus(1).addFrePic(0x1234).addLight(4).addLinePosition(points)
				.addU2p(1000).addAlgParam(5, 6).addFreRes(0x5678).generateMsg();
		// The high template writes frePic and freRes low byte first: 0x1234 becomes 3412 and
		// 0x5678 becomes 7856.
		assertEquals("AA7f" + "01" + "3412" + "04" + line + "03e8" + "0506" + "7856" + "0000", high);
		assertEquals("upgrade", new MsgHighTemplate().generateUpgradeMsg());
	}
}
