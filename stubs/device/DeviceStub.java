/*
 * Device stand-in: plays one LAN test and measurement device for the tests and the example, since
 * these machines have none. It is not the real device. It binds only the loopback address it is
 * given (127.0.0.2 by default) and answers what it receives:
 * - UDP 30303: the discovery request gets a locate packet advertising the three ports below.
 * - TCP 9760: framed commands (2-byte little-endian length, then the data).
 * - Telnet 23: command lines, text replies.
 * - REST 80: a POST to / whose body is a command.
 * Run alone with: java stubs/device/DeviceStub.java [address]
 */
package device;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class DeviceStub {
	public static final int restPort = 80, tcpPort = 9760, telnetPort = 23;
	private final String serialNo;

	/**
	 * Two stand-ins with one serial number would be one device to the scanner.
	 */
	public DeviceStub(String serialNo) {
		this.serialNo = serialNo;
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.2";
		new DeviceStub("1944-0042").start(address);
		System.out.println("Device stand-in listening on " + address);
		Thread.currentThread().join();
	}

	public void start(String address) throws IOException {
		InetAddress ip = InetAddress.getByName(address);
		if (!ip.isLoopbackAddress())
			throw new IllegalArgumentException("loopback addresses only: " + address);

		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 30303));
		daemon(() -> {
			byte[] buf = new byte[1472];
			while (true) {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				udp.receive(request);
				if (new String(buf, 0, request.getLength()).startsWith("Discovery: Who is out there?")) {
					byte[] locate = locatePacket(ip);
					udp.send(new DatagramPacket(locate, locate.length, request.getSocketAddress()));
				}
			}
		});

		ServerSocket tcp = new ServerSocket(tcpPort, 50, ip);
		daemon(() -> {
			while (true) {
				Socket client = tcp.accept();
				daemon(() -> serveFramed(client));
			}
		});

		ServerSocket telnet = new ServerSocket(telnetPort, 50, ip);
		daemon(() -> {
			while (true) {
				Socket client = telnet.accept();
				daemon(() -> {
					try (client; Scanner lines = new Scanner(client.getInputStream(), StandardCharsets.ISO_8859_1)) {
						lines.useDelimiter("\r\n");
						while (lines.hasNext()) {
							client.getOutputStream().write(reply(lines.next()).getBytes(StandardCharsets.ISO_8859_1));
						}
					}
				});
			}
		});

		HttpServer rest = HttpServer.create(new InetSocketAddress(ip, restPort), 0);
		rest.createContext("/", exchange -> {
			byte[] body = reply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
					.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		rest.start();
	}

	/**
	 * The text reply to one command, ending with the prompt.
	 */
	private String reply(String command) {
		switch (command.trim().toLowerCase()) {
		case "*serial?":
			return serialNo + "\r\n>";
		case "*idn?":
			return "Product: Stand-in Power Module\r\nSerial: " + serialNo + "\r\nFirmware: 4.000\r\nFPGA: 1.2\r\n>";
		default:
			return "FAIL: 0x101 -Unknown command: " + command.trim() + "\r\n>";
		}
	}

	/**
	 * Frames in, frames out. The acks FF FF and FF 01 are ignored; a text frame gets a text reply,
	 * "data? N" gets N bulk bytes, and any other frame is echoed.
	 */
	private void serveFramed(Socket client) throws IOException {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			while (true) {
				int low = in.read(), high = in.read();
				if (high < 0)
					return;
				byte[] data = new byte[low | (high << 8)];
				in.readFully(data);
				if ((data.length == 2) && (data[0] == (byte) 0xff) && ((data[1] == (byte) 0xff) || (data[1] == 0x01)))
					continue;
				String text = new String(data, StandardCharsets.ISO_8859_1);
				if (!text.endsWith("\r\n")) {
					frame(out, data);
				} else if (text.toLowerCase().startsWith("data? ")) {
					sendBulk(out, Integer.parseInt(text.substring(6).trim()));
				} else {
					frame(out, reply(text).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}
	}

	/**
	 * n bytes, byte i being (n + i), in frames that start with their own little-endian length
	 * (header included), 512 at most; a shorter frame ends the data, then the prompt follows.
	 */
	private static void sendBulk(OutputStream out, int n) throws IOException {
		int sent = 0, chunk;
		do {
			chunk = Math.min(510, n - sent);
			byte[] f = new byte[chunk + 2];
			f[0] = (byte) (chunk + 2);
			f[1] = (byte) ((chunk + 2) >> 8);
			for (int i = 0; i < chunk; i++)
				f[i + 2] = (byte) (n + sent + i);
			sent += chunk;
			frame(out, f);
		} while (chunk == 510);
		frame(out, ">".getBytes());
	}

	private static void frame(OutputStream out, byte[] data) throws IOException {
		byte[] f = new byte[data.length + 2];
		f[0] = (byte) data.length;
		f[1] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, f, 2, data.length);
		out.write(f);
		out.flush();
	}

	/**
	 * The locate response, in the field layout that EthScanner decodes.
	 */
	private byte[] locatePacket(InetAddress ip) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x02);
		p.write(new byte[] { 0x02, 0x00, 0x11, 0x22, 0x33, 0x44 });
		text(p, 0x03, "Ethernet");
		text(p, 0x04, "stub-device");
		p.write(0x05);
		p.write(ip.getAddress());
		text(p, 0x80, "4.000");
		text(p, 0x83, serialNo);
		text(p, 0x89, "Stand-in Power Module");
		text(p, 0x84, String.valueOf(restPort));
		text(p, 0x85, String.valueOf(tcpPort));
		text(p, 0x8a, String.valueOf(telnetPort));
		p.write(0x01);
		return p.toByteArray();
	}

	private static void text(ByteArrayOutputStream p, int code, String value) throws IOException {
		p.write(code);
		p.write((value + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	interface Loop {
		void run() throws IOException;
	}

	private static void daemon(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
