package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import java.net.InetAddress;
import java.util.concurrent.Semaphore;

/**
 * Base of the LAN transports (TCP, REST, Telnet) to one address and port.
 */
public abstract class EthIOBase {
	// one pool for every transport, so connections to one address and port are shared
	protected static final SocketPool socketPool = new SocketPool();

	protected String ipAddress;
	protected int port;
	// -1 is unset
	protected int overridePort = -1;
	// set by the first successful open
	protected InetAddress remoteIPAddress;
	// one command at a time
	protected final Semaphore cmdLock = new Semaphore(1);
	private CommsInterfaceType commsType;

	public CommsInterfaceType getCommsType() {
		return commsType;
	}

	public void setCommsType(CommsInterfaceType commsType) {
		this.commsType = commsType;
	}

	public abstract boolean open();

	public abstract boolean close();

	public abstract void executeCommand(CmdStruct cmd);
}
