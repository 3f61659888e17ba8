/*
 * The three LAN transports; Rest_IO and Telnet_IO record the short name as each command's handler.
 */
package commsInterface;

public enum CommsInterfaceType {
	ETHREST("REST"),
	ETHTCP("TCP"),
	ETHTELNET("Telnet");

	private final String alt1Text;

	CommsInterfaceType(String alt1Text) {
		this.alt1Text = alt1Text;
	}

	/**
	 * Short name of the transport.
	 */
	public String getAlt1Text() {
		return alt1Text;
	}
}
