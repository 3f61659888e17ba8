package lanviTra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import device.DeviceStub;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * One test for each job, against the device stand-in on 127.0.0.2 (and a second one on 127.0.0.3).
 */
@Timeout(30)
class JobsTest {
	static final String device = "127.0.0.2";
	static final String serialNo = "1944-0042";
	static final String serial = "QTL" + serialNo;

	@BeforeAll
	static void startDevices() throws Exception {
		new DeviceStub(serialNo).start(device);
		new DeviceStub("1944-0043").start("127.0.0.3");
		CIGlobals.discoveryAddress = device;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	static List<LanviTra> devices(EthScanner scanner) {
		return scanner.getDetectedDevicesList().stream().map(ci -> (LanviTra) ci).toList();
	}

	static EthScanner startedScanner(int scanTime) throws InterruptedException {
		EthScanner scanner = new EthScanner("test");
		scanner.setScanTime(scanTime);
		scanner.startScan();
		waitUntil(() -> scanner.getDetectedDevicesList().size() == 3);
		return scanner;
	}

	/**
	 * Makes every listed device look silent for 61 s and waits until the discovered ones are
	 * flagged.
	 */
	static void flagSilent(EthScanner scanner) throws InterruptedException {
		for (LanviTra d : devices(scanner))
			d.setLastScannedTime_mS(System.currentTimeMillis() - 61000);
		waitUntil(() -> devices(scanner).stream()
				.allMatch(d -> d.pendingResponseTimeout || d.getLocateDataBlock().isManualIdentify()));
	}

	static boolean anyFlagged(EthScanner scanner) {
		return devices(scanner).stream().anyMatch(d -> d.pendingResponseTimeout);
	}

	static CmdStruct run(EthIOBase io, String command) {
		CmdStruct cmd = new CmdStruct(command);
		io.executeCommand(cmd);
		return cmd;
	}

	@Test
	void discoveryListsOneInterfacePerAdvertisedPortOnce() throws Exception {
		EthScanner scanner = startedScanner(20000);
		for (LanviTra d : devices(scanner)) {
			EthIOBase io = d.getEth_IO();
			Class<?> ioClass = switch (io.getCommsType()) {
			case ETHREST -> Rest_IO.class;
			case ETHTCP -> TCP_IO.class;
			case ETHTELNET -> Telnet_IO.class;
			};
			assertEquals(ioClass, io.getClass());
			assertEquals(d.getPortNumber(), String.valueOf(io.port));
			assertEquals(serial, d.getCommsSerialNo());
			assertEquals("02:00:11:22:33:44", d.details.get("MACAddress"));
			assertEquals(device, d.details.get("IPAddress"));
		}
		assertEquals(List.of("80", "9760", "23"), devices(scanner).stream().map(LanviTra::getPortNumber).toList());

		scanner.forceScan();
		Thread.sleep(300);
		assertEquals(3, scanner.getDetectedDevicesList().size());
	}

	@Test
	void forceScanAnswersAtOnceAndTheAnswerClearsTheFlag() throws Exception {
		EthScanner scanner = startedScanner(120000);
		flagSilent(scanner);
		scanner.forceScan();
		waitUntil(() -> !anyFlagged(scanner));
		Thread.sleep(100);
		assertFalse(anyFlagged(scanner));
	}

	@Test
	void scanTimeIsClampedAndZeroStopsTimedRequests() throws Exception {
		EthScanner scanner = new EthScanner("test");
		scanner.setScanTime(-5);
		assertEquals("0", scanner.getScanTime());
		assertEquals(0, scanner.getScanTimeout());
		scanner.startScan();
		waitUntil(() -> scanner.getDetectedDevicesList().size() == 3);

		// With a scan timeout of 0, a device silent for over 60 s is removed at once
		for (LanviTra d : devices(scanner))
			d.setLastScannedTime_mS(System.currentTimeMillis() - 61000);
		waitUntil(() -> scanner.getDetectedDevicesList().isEmpty());
		Thread.sleep(400);
		assertTrue(scanner.getDetectedDevicesList().isEmpty());
		scanner.setScanTime(100);
		waitUntil(() -> scanner.getDetectedDevicesList().size() == 3);
		assertFalse(anyFlagged(scanner));
	}

	@Test
	void silentDevicesAreFlaggedButManuallyIdentifiedOnesAreNot() throws Exception {
		EthScanner scanner = startedScanner(120000);
		assertTrue(scanner.identify("127.0.0.3"));
		assertEquals(6, scanner.getDetectedDevicesList().size());
		flagSilent(scanner);
		for (LanviTra d : devices(scanner))
			assertEquals(d.details.get("IPAddress").equals(device), d.pendingResponseTimeout);
	}

	@Test
	void identifyListsEachInterfaceThatAnswers() throws Exception {
		EthScanner scanner = new EthScanner("test");
		assertTrue(scanner.identify("127.0.0.3"));
		List<LanviTra> found = devices(scanner);
		assertEquals(3, found.size());
		for (LanviTra d : found) {
			assertEquals("QTL1944-0043", d.getCommsSerialNo());
			assertTrue(d.getLocateDataBlock().isManualIdentify());
		}
		assertEquals(List.of(CommsInterfaceType.ETHREST, CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHTELNET),
				found.stream().map(d -> d.getEth_IO().getCommsType()).sorted().toList());

		EthScanner nothing = new EthScanner("test");
		assertFalse(nothing.identify("127.0.0.4"));
		assertTrue(nothing.getDetectedDevicesList().isEmpty());
	}

	@Test
	void locatePacketThatFailsToDecodeListsNothing() throws Exception {
		try (DatagramSocket fakeDevice = new DatagramSocket(new InetSocketAddress("127.0.0.5", 30303))) {
			EthScanner scanner = new EthScanner("test");
			CIGlobals.discoveryAddress = "127.0.0.5";
			DatagramPacket request = new DatagramPacket(new byte[1472], 1472);
			try {
				scanner.startScan();
				fakeDevice.receive(request);
			} finally {
				CIGlobals.discoveryAddress = device;
			}
			// a REST port, then a host name longer than 16 bytes
			byte[] locate = "\u0084\u0038\u0030\r\n\u0004a-host-name-far-too-long-to-fit\r\n\u0001"
					.getBytes("ISO-8859-1");
			fakeDevice.send(new DatagramPacket(locate, locate.length, request.getSocketAddress()));
			Thread.sleep(300);
			assertTrue(scanner.getDetectedDevicesList().isEmpty());
		}
	}

	@Test
	void tcpTextCommandGivesReplyLinesUpToThePrompt() {
		TCP_IO io = new TCP_IO(device, 9760);
		assertEquals(List.of("Product: Stand-in Power Module", "Serial: " + serialNo, "Firmware: 4.000",
				"FPGA: 1.2", ">"), run(io, "*idn?").response);
		CmdStruct unknown = run(io, "bogus?");
		assertTrue(unknown.response.get(0).startsWith("FAIL:"));
		assertFalse(unknown.commsError);
	}

	@Test
	void tcpTextCommandReportsTimeoutAndBusyLock() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(device))) {
			TCP_IO io = new TCP_IO(device, silent.getLocalPort());
			assertTrue(run(io, "*idn?").response.get(0).startsWith("Read Response Fail"));
		}

		TCP_IO io = new TCP_IO(device, 9760);
		int semaphoreTimeout = CIGlobals.semaphoreTimeout;
		io.cmdLock.acquire();
		try {
			CIGlobals.semaphoreTimeout = 50;
			assertEquals(List.of("FAIL - Send Command Error (Timeout waiting for previous command)\n\r", ">"),
					run(io, "*idn?").response);
		} finally {
			CIGlobals.semaphoreTimeout = semaphoreTimeout;
			io.cmdLock.release();
		}
		assertEquals(serialNo, run(io, "*serial?").response.get(0));
	}

	@Test
	void commandToPortWhereNothingListensSetsCommsError() {
		for (EthIOBase io : List.of(new TCP_IO(device, 9), new Rest_IO(device, 9), new Telnet_IO(device, 9))) {
			assertFalse(io.open());
			assertTrue(run(io, "*idn?").commsError, io.getClass().getSimpleName());
		}
		CmdStruct bulk = new CmdStruct("data? 1");
		new TCP_IO(device, 9).executeBulkDataCommand(bulk);
		assertTrue(bulk.commsError);
	}

	@Test
	void tcpBinaryCommandGetsOneReplyFrame() {
		CmdStruct cmd = new CmdStruct("");
		cmd.binCommand = new byte[] { 1, 2, 3, 0 };
		new TCP_IO(device, 9760).executeBinaryCommand(cmd);
		assertArrayEquals(cmd.binCommand, cmd.bArray);
	}

	@Test
	void tcpBulkDataGathersEveryFrame() throws Exception {
		CmdStruct cmd = new CmdStruct("data? 1200");
		new TCP_IO(device, 9760).executeBulkDataCommand(cmd);
		assertNotNull(cmd.bBuffer);
		assertEquals(1200, cmd.bBuffer.remaining());
		for (int i = 0; i < 1200; i++)
			assertEquals((byte) (1200 + i), cmd.bBuffer.get(i));

		// Data that ends with a read timeout is kept
		try (ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getByName(device))) {
			new Thread(() -> {
				try (Socket s = stalling.accept()) {
					// One full frame (outer and inner length 512), then nothing
					byte[] frame = new byte[514];
					frame[1] = 2;
					frame[3] = 2;
					s.getOutputStream().write(frame);
					while (s.getInputStream().read() >= 0);
				} catch (IOException e) {
				}
			}).start();
			TCP_IO io = new TCP_IO(device, stalling.getLocalPort());
			CmdStruct stalled = new CmdStruct("data? 510");
			io.executeBulkDataCommand(stalled);
			io.forceClose();
			assertNotNull(stalled.bBuffer);
			assertEquals(510, stalled.bBuffer.remaining());
		}
	}

	@Test
	void tcpRawFramesAndHeldConnections() {
		TCP_IO io = new TCP_IO(device, 9760);
		assertTrue(io.open());
		assertTrue(io.writeData("*serial?\r\n".getBytes()));
		assertEquals(serialNo + "\r\n>", new String(io.readData()));
		io.sendSyncAck();
		assertTrue(io.writeData(new byte[] { 9, 8 }));
		assertArrayEquals(new byte[] { 9, 8 }, io.readStream());
		io.close();

		io.holdOpen();
		assertEquals(serialNo, run(io, "*serial?").response.get(0));
		assertEquals(1, pooled(9760).size());
		io.setForceCloseFlag();
		io.close();
		assertTrue(pooled(9760).isEmpty());
	}

	static List<PooledSocket> pooled(int port) {
		return SocketPool.getSocketlist().stream()
				.filter(s -> s.getPort() == port && s.getInetAddress().getHostAddress().equals(device)).toList();
	}

	@Test
	void tcpIOsToOneAddressShareAPooledSocket() throws Exception {
		TCP_IO first = new TCP_IO(device, 9760), second = new TCP_IO(device, 9760);
		run(first, "*serial?");
		List<PooledSocket> shared = pooled(9760);
		assertEquals(1, shared.size());
		assertEquals(serialNo, run(second, "*serial?").response.get(0));
		assertEquals(shared, pooled(9760));
		first.forceClose();
		assertTrue(pooled(9760).isEmpty());
		assertTrue(shared.get(0).isClosed());

		// Only a socket to this very address is handed out, and only while it is open
		SocketPool pool = EthIOBase.socketPool;
		try (ServerSocket other = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.20"));
				ServerSocket own = new ServerSocket(other.getLocalPort(), 5, InetAddress.getByName(device))) {
			pool.acquireSocket(new InetSocketAddress("127.0.0.20", other.getLocalPort()), 1000).release();
			InetSocketAddress address = new InetSocketAddress(device, own.getLocalPort());
			PooledSocket held = pool.acquireSocket(address, 1000);
			assertEquals(device, held.getInetAddress().getHostAddress());

			// A waiter that is interrupted gets no socket; one whose socket is closed gets a new one
			AtomicReference<Object> interruptedGot = new AtomicReference<>(), closedGot = new AtomicReference<>();
			Thread interrupted = acquireInThread(pool, address, interruptedGot);
			Thread.sleep(200);
			interrupted.interrupt();
			interrupted.join();
			assertInstanceOf(InterruptedIOException.class, interruptedGot.get());
			Thread waiter = acquireInThread(pool, address, closedGot);
			Thread.sleep(200);
			held.close();
			waiter.join();
			PooledSocket next = (PooledSocket) closedGot.get();
			assertFalse(next.isClosed());
			next.close();
			SocketPool.getSocketlist().stream().filter(s -> s.getPort() == other.getLocalPort()).toList()
					.forEach(PooledSocket::close);
		}
	}

	static Thread acquireInThread(SocketPool pool, InetSocketAddress address, AtomicReference<Object> got) {
		Thread t = new Thread(() -> {
			try {
				got.set(pool.acquireSocket(address, 1000));
			} catch (IOException e) {
				got.set(e);
			}
		});
		t.start();
		return t;
	}

	@Test
	void restCommand() {
		assertEquals(List.of(serialNo, ">"), run(new Rest_IO(device, 80), "*Serial?").response);
	}

	@Test
	void telnetCommand() {
		Telnet_IO io = new Telnet_IO(device, 23);
		assertEquals(5, run(io, "*idn?").response.size());
		assertTrue(run(io, "bogus?").response.get(0).startsWith("FAIL:"));
	}
}
