/*
 * Sends device commands over HTTP with a fresh connection per command, so executeCommand never
 * calls open and close keeps nothing to release. open only probes the port with a plain TCP
 * connect and records the address it resolved; the command lock and socket pool of the base class
 * go unused here.
 */
package lanviTra;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Commands over HTTP: one POST to http://ip:port/ a command, the reply body holding the device's
 * text reply.
 */
public class Rest_IO extends EthIOBase {

	public Rest_IO(String ipAddr, int portAsInt) {
		super.setCommsType(CommsInterfaceType.ETHREST);
		ipAddress = ipAddr;
		port = portAsInt;
	}

	/**
	 * Returns whether the port takes a connection; HTTP holds no connection open.
	 */
	@Override
	public boolean open() {
		try (Socket socket = new Socket()) {
			InetAddress address = InetAddress.getByName(ipAddress);
			// The connect is bounded by defaultTCPTimeout; a refused or unreachable port ends in
			// the catch and gives false.
			socket.connect(new InetSocketAddress(address, port), CIGlobals.defaultTCPTimeout);
			// Only the first successful probe records the address; later opens leave it as it is.
			if (remoteIPAddress == null)
				remoteIPAddress = address;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean close() {
		return true;
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		// Clears the previous reply lines and error flag, so a reused CmdStruct keeps nothing
		// stale.
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = CommsInterfaceType.ETHREST.getAlt1Text();

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http", ipAddress, port, "/")
					.openConnection();
			connection.setConnectTimeout(CIGlobals.defaultTCPTimeout);
			connection.setReadTimeout(CIGlobals.defaultTCPTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(cmd.command.getBytes());
			}
			try (InputStream is = connection.getInputStream()) {
				// Splitting on CRLF turns a body such as "1944-0042\r\n>" into the two lines
				// "1944-0042" and ">".
				for (String s : new String(is.readAllBytes()).split("\\r\\n")) {
					cmd.addReplyStr(s);
				}
			}
		} catch (IOException e) {
			// A refused connection, a timeout or an HTTP error status all end here, since each
			// makes the connection throw IOException.
			cmd.commsError = true;
		}
	}
}
