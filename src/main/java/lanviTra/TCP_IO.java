package lanviTra;

import Quarch.CIGlobals;

import com.quarch.utils.DebugUtil;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class TCP_IO extends EthIOBase implements IFCommsIO {

	public final static String interfaceOptionStr = CommsInterfaceType.ETHTCP.getAlt1Text();
	final static int defaultPort = 9760;

	private boolean isHeldOpen;
	private volatile PooledSocket streamSocket = null;
	private int devicePort;
	private int deviceTimeout = CIGlobals.defaultTCPTimeout;
	private static String debug_cmd = "cmd";
	private DeviceDataBuffer tcpDataBuffer = null;
	private DeviceDataBuffer tcpIncompleteDataBuffer = null;
	private boolean isStreaming;

	// ==========================

	public TCP_IO(String ipAddr, int portAsInt) {
		super.setCommsType(CommsInterfaceType.ETHTCP); // our type
		ipAddress = ipAddr;
		port = portAsInt;
	}

	private boolean socketIsOpen() {
		if ((streamSocket != null) && !streamSocket.isClosed())
			return true;
		return false;
	}

	/**
	 * Tries twice, then throws "TCP: Socket Open Timeout". Port order is overridePort, then the
	 * constructor port, then 9760; -1 means unset.
	 */
	private void openSocket() throws IOException {
		int retryCount = 2;
		boolean openFail = false;

		if (socketIsOpen())
			return;

		while (retryCount > 0) {
			try {
				retryCount--;

				DebugUtil.debugMsgln("Opening");

				// Determine the TCP port to be used with this device
				devicePort = this.overridePort;
				if (devicePort == -1)
					devicePort = port;
				if (devicePort == -1)
					devicePort = defaultPort;

				deviceTimeout = CIGlobals.defaultTCPTimeout;

				InetAddress streamAddress = InetAddress.getByName(ipAddress);
				DebugUtil.debugMsgln(" " + ipAddress);

				streamSocket = socketPool.acquireSocket(new InetSocketAddress(streamAddress, devicePort),
						deviceTimeout * 10);
				streamSocket.setSoTimeout(deviceTimeout);
				streamSocket.setReuseAddress(true);
				// Kept from the first successful open only.
				if (remoteIPAddress == null)
					remoteIPAddress = streamSocket.getInetAddress();
				tcpDataBuffer = null;
				tcpIncompleteDataBuffer = null;
				openFail = false;

				// -1 rather than 0 so the loop ends even though the decrement already ran.
				retryCount = -1; // Exit loop

			} catch (IOException e) {
				openFail = true;
				if ((streamSocket != null) && !streamSocket.isClosed()) {
					streamSocket.close();// Should not get here but make sure we
											// release the socket
				}
				streamSocket = null;
				e.printStackTrace();
				continue;
			}
		}
		if (openFail) {
			throw new IOException("TCP: Socket Open Timeout");
		}
	}

	/**
	 * While streaming nothing is released. After a plain release streamSocket still points at the
	 * pooled socket, so socketIsOpen() stays true. It becomes null only when the socket was
	 * deleted.
	 */
	private void closeSocket() throws IOException {
		if (isStreaming) {
			DebugUtil.debugMsgln("Delayed Close blocked by stream");
		} else {
			if (streamSocket != null) {
				streamSocket = streamSocket.releaseOrClose();
			}
		}
	}

	/**
	 * Prefixes a 2-byte little-endian length, e.g. a 5-byte payload is sent as 05 00 and then the
	 * payload.
	 */
	private void writeTCP(byte[] buff) throws IOException {
		byte[] wrtBuff = new byte[buff.length + 2];
		int len = buff.length;
		System.arraycopy(buff, 0, wrtBuff, 2, len);
		wrtBuff[0] = (byte) ((len) & 0xff);
		wrtBuff[1] = (byte) ((len >> 8) & 0xff);
		streamSocket.getOutputStream().write(wrtBuff);
		streamSocket.getOutputStream().flush();
	}

	/**
	 * Loops because one read may return fewer bytes. Returns -1 only when the stream ends before
	 * any byte, otherwise the short count.
	 */
	private int readFully(InputStream is, byte[] buff) throws IOException {

		int bytesToBeRead = buff.length;
		int read = 0, offset = 0;

		while (offset < bytesToBeRead) {
			read = is.read(buff, offset, bytesToBeRead - offset);
			if (read == -1) {
				if (offset == 0)
					return -1;
				return offset;

			} else {
				offset += read;
			}
		}

		return bytesToBeRead;
	}

	/**
	 * Each frame is a 2-byte little-endian length and then the data, e.g. header 00 02 gives 512
	 * bytes. Returns null if the stream ends before a full header. A zero-length, empty or
	 * truncated body throws. Read timeouts surface as IOException.
	 */
	private byte[] readTCP() throws IOException {
		byte[] retVal = null;
		byte[] packetLen = new byte[2];

		InputStream inputStream = streamSocket.getInputStream();

		if (readFully(inputStream, packetLen) == packetLen.length) {
			int lenDevicePacket = packetLen[1] & 0xff;
			lenDevicePacket = lenDevicePacket << 8;
			lenDevicePacket = lenDevicePacket + (packetLen[0] & 0xff);

			inputStream.available();
			byte[] packetData = new byte[lenDevicePacket];
			int dataBytesRead = readFully(inputStream, packetData);

			if ((dataBytesRead > 0) && (dataBytesRead == lenDevicePacket)) {
				// Every frame received is acknowledged with FF FF at once, before the caller sees
				// it.
				writeTCP(new byte[] { (byte) 0xff, (byte) 0xff }); // Immediate
																	// ACK
				retVal = packetData;
			} else {
				System.out.println("Read Length ERROR. Packet Length 2 + " + lenDevicePacket
						+ " read then end-of-stream detected");
				throw new IOException();
			}
		}
		return retVal;
	}

	private byte[] readTCPOld() throws IOException {
		int approxLen = 0;
		byte[] retVal = null;
		InputStream inputStream;
		boolean forceAckNeeded = false;

		if (tcpDataBuffer == null) {
			inputStream = streamSocket.getInputStream();

			approxLen = inputStream.available();
			// approxLen = 0 should mean theoretically that we need to block
			// until data arrives
			// 1 byte should mean something is there without blocking

			// in practice, read() isn't giving consistent results so we can't
			// use available and must allocate a fixed size buffer for the read
			if (approxLen == 0)
				approxLen = 4096;

			tcpDataBuffer = new DeviceDataBuffer();
			tcpDataBuffer.buffer = new byte[approxLen];
			tcpDataBuffer.len = inputStream.read(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);

			// Send a quick flow control ACK to the device.
			forceAckNeeded = true;
		}

		if (tcpDataBuffer != null) {
			if (tcpDataBuffer.idx >= (tcpDataBuffer.len - 1)) {
				// EOF on TCP socket
				tcpDataBuffer = null;
				throw new IOException("TCPInterface: read timeout and no buffered data");
			}

			if (tcpIncompleteDataBuffer == null) {
				// Read the two byte packet length header
				int lenDevicePacket = 0;
				lenDevicePacket = tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0x000000ff;
				lenDevicePacket += tcpDataBuffer.buffer[tcpDataBuffer.idx++] << 8;

				if ((tcpDataBuffer.idx + lenDevicePacket) > tcpDataBuffer.len) {
					// The rest of the data hasn't arrived yet
					tcpIncompleteDataBuffer = new DeviceDataBuffer();
					tcpIncompleteDataBuffer.buffer = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx,
							tcpDataBuffer.idx + lenDevicePacket);
					tcpIncompleteDataBuffer.idx = tcpDataBuffer.len - tcpDataBuffer.idx;
					tcpIncompleteDataBuffer.len = lenDevicePacket;
					tcpDataBuffer = null; // The tcpIncompleteDataBuffer now
											// represents all data till we read
											// the rest.

					// Dont send the FF here
					return null;
				}

				retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx,
						tcpDataBuffer.idx + lenDevicePacket);
				tcpDataBuffer.idx = tcpDataBuffer.idx + lenDevicePacket;

				if (tcpDataBuffer.idx >= tcpDataBuffer.len)
					tcpDataBuffer = null;
			} else {
				// this tcpDataBuffer exists to handle messages broken over more
				// than one read() call.
				// At this point we're trying to extract the last bit of the
				// message before the packet len that was supplied,
				// so that the reply from the device goes back properly.

				while (tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len)
					tcpIncompleteDataBuffer.buffer[tcpIncompleteDataBuffer.idx++] = tcpDataBuffer.buffer[tcpDataBuffer.idx++];

				retVal = Arrays.copyOfRange(tcpIncompleteDataBuffer.buffer, 0, tcpIncompleteDataBuffer.len);
				tcpIncompleteDataBuffer = null;
			}
		}

		if (forceAckNeeded) {
			writeTCP(new byte[] { (byte) 0xff, (byte) 0xff });
		}

		return retVal;
	}

	/**
	 * Errors are swallowed; the result reflects only the socket state.
	 */
	@Override
	public boolean open() {

		try {
			openSocket();
		} catch (IOException e) {
		}
		return socketIsOpen();
	}

	@Override
	public boolean close() {

		try {
			closeSocket();
		} catch (IOException e1) {
		}

		return (!socketIsOpen());
	}

	@Override
	public boolean writeData(byte[] data) {
		boolean retVal = false;

		try {
			writeTCP(data);
			retVal = true;
		} catch (IOException e) {
			retVal = false;
		}

		return retVal;
	}

	@Override
	public byte[] readData() {
		byte[] retVal = null;

		try {
			retVal = readTCP();
		} catch (IOException e) {
			retVal = null;
		}

		return retVal;
	}

	@Override
	public byte[] readStream() {
		try {
			return readTCP();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void holdOpen() {
		try {
			openSocket();
			isHeldOpen = true;
		} catch (IOException e) {
			isHeldOpen = false;
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set before closing so the socket is deleted, not pooled; streaming still blocks
	 * it.
	 */
	@Override
	public void forceClose() {
		try {
			if (streamSocket != null)
				streamSocket.setForceSocketClose(true);
			closeSocket();
			isHeldOpen = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setForceCloseFlag() {
		if (streamSocket != null)
			streamSocket.setForceSocketClose(true);
	}

	@Override
	public void lockDevice() {
	}

	@Override
	public void unlockDevice() {
	}

	@Override
	public void forceLockFlag(boolean value) {
	}

	/**
	 * Records whether this command opened the socket, so it closes only what it opened unless
	 * forced.
	 */
	private boolean wasOpen;

	@Override
	public void executeCommand(CmdStruct cmd) {

		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = TCP_IO.interfaceOptionStr;

		try {
			// Waits at most CIGlobals.semaphoreTimeout ms. The failure reply ends with ">" like a
			// device reply.
			if (!this.cmdLock.tryAcquire(CIGlobals.semaphoreTimeout, TimeUnit.MILLISECONDS)) {
				DebugUtil.debugMsgln(
						"FAIL - Send Command Error (Semaphore timeout waiting for previous command) : executeCommand");
				cmd.addReplyStr("FAIL - Send Command Error (Timeout waiting for previous command)\n\r");
				cmd.addReplyStr(">");
				return;
			}

			try {
				if (!socketIsOpen()) {
					openSocket();
					wasOpen = false;
				} else {
					wasOpen = true;
				}

				try {
					doTextIO(cmd);
				} catch (IOException e) {
					DebugUtil.debugMsgln("Send Packet Fail");
					cmd.addReplyStr("Send Packet Fail\n\r");
					cmd.addReplyStr(">");
					cmd.commsError = true;
				} finally {
					// The socket may already have been deleted after a read failure
					if (streamSocket != null && (!wasOpen || cmd.forceCloseConnection)) {
						// True deletes the socket from the pool, false returns it.
						streamSocket.setForceSocketClose(cmd.forceCloseConnection);
						closeSocket();
					}
					// Reset so the request does not carry into the next use of cmd.
					cmd.forceCloseConnection = false;
				}
			} catch (IOException e) { // Shouldn't get here unless network error
				cmd.commsError = true;
				e.printStackTrace();
			} finally {
				this.cmdLock.release();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = TCP_IO.interfaceOptionStr;

		try {
			// Waits only one second; bArray stays null on timeout.
			if (!this.cmdLock.tryAcquire(1, TimeUnit.SECONDS)) {
				cmd.bArray = null;
				return;
			}

			try {
				if (!socketIsOpen()) {
					openSocket();
					wasOpen = false;
				} else {
					wasOpen = true;
				}

				try {
					doBinaryIO(cmd);
				} catch (IOException e) { // Read error here...to investigate...
					cmd.bArray = null; // A null array indicates a read error
										// happened
					cmd.commsError = true;
				} finally {
					// Return the socket to the pool when this command opened it
					if (!wasOpen)
						closeSocket();
				}
			} catch (IOException e) { // Shouldn't get here unless network error
				cmd.commsError = true;
				e.printStackTrace();
			} finally {
				this.cmdLock.release();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		cmd.backEndDeviceHandler = TCP_IO.interfaceOptionStr;

		// Waits without limit and ignores interrupts.
		this.cmdLock.acquireUninterruptibly();
		try {
			openSocket();
			try {
				doBBufferIO(cmd);
			} catch (IOException e) {
				DebugUtil.debugMsgln("Send Packet Fail");
				cmd.addReplyStr("Send Packet Fail\n\r");
				cmd.addReplyStr(">");
				closeSocket();
			}
		} catch (IOException e) { // Shouldn't get here unless really bad IO
									// error
			cmd.commsError = true;
			e.printStackTrace();
			return;
		} finally {
			// Either openSocket failed or we're done with the I/O
			this.cmdLock.release();
		}
	}

	/**
	 * Each received frame carries its own inner little-endian length that counts its 2 header
	 * bytes. Header 00 02 gives 512, so 510 data bytes are appended. Any length other than 512
	 * ends the file.
	 */
	private void doBBufferIO(CmdStruct cmd) throws IOException {
		byte[] buf = null;

		// Strip any line breaks so that a single command line is sent
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		writeTCP(command.getBytes());

		boolean fileDone = false;
		int packetLen = 0;

		// A timeout in here means an EOF condition if other side has done close
		// operation after sending the file
		do {
			try {
				buf = readTCP();
				if (buf != null) {
					packetLen = buf[1] & 0x000000ff;
					packetLen = (packetLen << 8) + (buf[0] & 0x000000ff);
					data.write(buf, 2, packetLen - 2);
				}

			} catch (IOException e) {
				// A timeout or other read error is taken as end of file.
				fileDone = true;
			}
			if (!fileDone && (buf != null)) {
				if (packetLen != 512) { // A packet shorter than the 512 byte
										// maximum marks the end of the file
					fileDone = true;
				}
			}
		} while (!fileDone);

		// Skips any remaining frames until one starts with '>' (0x3E), the stream ends or a read
		// times out.
		do {
			try {
				buf = readTCP();
			} catch (SocketTimeoutException e) {
				buf = null;
			}
		} while ((buf != null) && (buf[0] != (byte) 0x3E));

		closeSocket();

		cmd.bBuffer = ByteBuffer.wrap(data.toByteArray());
	}

	private void flushLocalRXBuffer() throws IOException {
		if (streamSocket.getInputStream().available() > 0) {
			streamSocket.getInputStream().skip(streamSocket.getInputStream().available());
		}
	}

	/**
	 * Ends on the prompt, after 50 null reads in a row, or on the first IOException.
	 */
	private void doTextIO(CmdStruct cmd) throws IOException {
		int nullReplyCountReset = 50;
		int nullReplyCount = nullReplyCountReset;
		String replyStr = null;
		boolean replyDone = false;

		// Strip any line breaks so that a single command line is sent
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";

		String partialResponseStr = null;
		StringBuffer sb = new StringBuffer();

		// Drops stale bytes so an earlier reply is not taken as this command's.
		flushLocalRXBuffer();

		writeTCP(command.getBytes());

		replyDone = false;

		do {
			try {
				byte[] buf = readTCP();
				if (buf != null) {
					replyStr = new String(buf, 0, buf.length);
					nullReplyCount = nullReplyCountReset;
				} else {
					replyStr = null;
					nullReplyCount--;
					if (nullReplyCount <= 0)
						replyDone = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				cmd.response.clear();
				cmd.addReplyStr("Read Response Fail (Message Timeout of " + deviceTimeout + " exceeded)\n\r");
				cmd.addReplyStr(">");
				replyDone = true;
				if (streamSocket != null) {
					// Deleted rather than returned, so a later command cannot pick up this socket
					// with the late reply still pending.
					SocketPool.deleteSocket(streamSocket);
					streamSocket = null;
				}
			}

			if (!replyDone && (replyStr != null)) {

				sb.append(replyStr);

				// A reply is complete once the prompt follows the last line
				if (sb.toString().endsWith("\r\n>")) {
					replyDone = true;
					String[] lines = sb.toString().split("\\r\\n");
					for (String s : lines) {
						cmd.addReplyStr(s);
					}
				}
			}
		} while (!replyDone);
	}

	/**
	 * One frame out, one frame in; bArray is null if the stream ended first.
	 */
	private void doBinaryIO(CmdStruct cmd) throws IOException {
		writeTCP(cmd.binCommand);
		cmd.bArray = readTCP();
	}

	@Override
	public void sendSyncAck() {
		try {
			// FF 01 here, distinct from the FF FF frame acknowledgement.
			writeTCP(new byte[] { (byte) 0xff, (byte) 0x01 });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
