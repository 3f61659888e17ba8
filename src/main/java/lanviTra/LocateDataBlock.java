/*
 * Holds descriptive strings for one network device (MAC address and type, host name, IP address
 * and per-interface port strings) and copies them into a shared details map through
 * mergeLocateInfo. Setters replace the label-like starting text, and setPort turns a numeric port
 * into the string for the matching interface type. Port strings start null, and the hasXPort
 * checks read null as "no port".
 */
package lanviTra;

import commsInterface.CommsInterfaceType;

import java.util.List;
import java.util.Map;

public class LocateDataBlock extends MapableData {
	/**
	 * These start as label text rather than real values, and mergeLocateInfo passes that text on
	 * if no setter has run.
	 */
	private String macAddress = "MAC-Address - ";
	private String macType = "MAC-Type - ";
	private String hostName = "Hostname - ";
	private String ipAddr = "IP Addresses";
	/**
	 * Each stays null until setPort or its setter runs, so hasTCPPort and the like return false at
	 * first.
	 */
	private String tcpPortStr, restPortStr, telnetPortStr;
	String multicastAddr = "Multicast Listeners"; // Conceptual...could be
													// supported
	String defaultRouter = "Deafult Router"; // Conceptual...could be supported
	String defaultGateway = "Deafult Gateway";
	String harmonyNodeName = "Harmony";
	public boolean packetError = false;
	public long prevTimeToLocate;

	private boolean manualIdentify = false;

	String getMacAddress() {
		return macAddress;
	}

	void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	String getMacType() {
		return macType;
	}

	void setMacType(String macType) {
		this.macType = macType;
	}

	String getHostName() {
		return hostName;
	}

	void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	void setIpAddr(String ipAddr) {
		// Surrounding whitespace is trimmed, and a null argument throws NullPointerException.
		this.ipAddr = ipAddr.trim();
	}

	/**
	 * Only null counts as missing, so an empty string still counts as a port.
	 */
	private boolean hasPort(String portStr) {
		return (portStr != null);
	}

	public boolean hasTCPPort() {
		return hasPort(getTcpPortStr());
	}

	public boolean hasRestPort() {
		return hasPort(getRestPortStr());
	}

	public boolean hasTelnetPort() {
		return hasPort(getTelnetPortStr());
	}

	public String getTcpPortStr() {
		return tcpPortStr;
	}

	public void setTcpPortStr(String tcpPortStr) {
		this.tcpPortStr = tcpPortStr;
	}

	public String getRestPortStr() {
		return restPortStr;
	}

	public void setRestPortStr(String restPortStr) {
		this.restPortStr = restPortStr;
	}

	public String getTelnetPortStr() {
		return telnetPortStr;
	}

	public void setTelnetPortStr(String telnetPortStr) {
		this.telnetPortStr = telnetPortStr;
	}

	/**
	 * Passes seven values under fixed keys, null port strings included, and each goes to the
	 * inherited setDetailsValue together with detailsConflicts.
	 */
	public void mergeLocateInfo(Map<String, String> details, List<String> detailsConflicts) {
		setDetailsValue("MACAddress", getMacAddress(), details, detailsConflicts);
		setDetailsValue("MACType", getMacType(), details, detailsConflicts);
		setDetailsValue("HostName", getHostName(), details, detailsConflicts);
		setDetailsValue("IPAddress", getIpAddr(), details, detailsConflicts);
		setDetailsValue("TCPPort", getTcpPortStr(), details, detailsConflicts);
		setDetailsValue("RestPort", getRestPortStr(), details, detailsConflicts);
		setDetailsValue("TelnetPort", getTelnetPortStr(), details, detailsConflicts);
	}

	/**
	 * For ETHTCP with port 9760, for example, the TCP port string becomes "9760". Any other
	 * interface type leaves every port unchanged.
	 */
	public void setPort(CommsInterfaceType commsType, int port) {
		String portStr = Integer.toString(port);
		switch (commsType) {
		case ETHREST:
			setRestPortStr(portStr);
			break;

		case ETHTCP:
			setTcpPortStr(portStr);
			break;

		case ETHTELNET:
			setTelnetPortStr(portStr);
			break;

		default:
			break;
		}
	}

	public boolean isManualIdentify() {
		return manualIdentify;
	}

	public void setManualIdentify(boolean manualIdentify) {
		this.manualIdentify = manualIdentify;
	}
}
