package lanviTra;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Commands over a plain Telnet text connection: a command line out, text back up to the prompt.
 */
public class Telnet_IO extends EthIOBase {
	private Socket socket = null;

	public Telnet_IO(String ipAddr, int portAsInt) {
		super.setCommsType(CommsInterfaceType.ETHTELNET);
		ipAddress = ipAddr;
		port = portAsInt;
	}

	@Override
	public boolean open() {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ipAddress, port), CIGlobals.defaultTCPTimeout);
			socket.setSoTimeout(CIGlobals.defaultTCPTimeout);
			if (remoteIPAddress == null)
				remoteIPAddress = socket.getInetAddress();
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	@Override
	public boolean close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		return true;
	}

	/**
	 * Opens first and closes after when not already open; a timeout or read failure sets
	 * commsError.
	 */
	@Override
	public void executeCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = CommsInterfaceType.ETHTELNET.getAlt1Text();

		boolean wasOpen = (socket != null);
		if (!wasOpen && !open()) {
			cmd.commsError = true;
			return;
		}

		try {
			// Strip any line breaks so that a single command line is sent
			String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
			socket.getOutputStream().write(command.getBytes());

			InputStream is = socket.getInputStream();
			byte[] buf = new byte[1024];
			StringBuilder sb = new StringBuilder();
			// A reply is complete once the prompt follows the last line
			while (!sb.toString().endsWith("\r\n>")) {
				int len = is.read(buf);
				if (len < 0)
					throw new IOException("Telnet: connection closed before the prompt");
				sb.append(new String(buf, 0, len));
			}
			for (String s : sb.toString().split("\\r\\n")) {
				cmd.addReplyStr(s);
			}
		} catch (IOException e) {
			cmd.commsError = true;
		} finally {
			if (!wasOpen)
				close();
		}
	}
}
