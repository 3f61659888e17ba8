package lanviTra;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One LAN interface (REST, TCP or Telnet) of one device.
 */
public class LanviTra extends CommsInterfaceBase {
	private final CommsInterfaceType commsType;
	private final LocateDataBlock locateDataBlock;
	private final IDNInfo idnInfo;
	private EthIOBase eth_IO;
	private volatile long lastScannedTime_mS;
	// set when no locate response came for too long, cleared by the next one
	public volatile boolean pendingResponseTimeout = false;
	public boolean isValid = false;

	public LanviTra(CommsInterfaceType commsType, LocateDataBlock locateDataBlock, IDNInfo idnInfo,
			String appName) {
		this.commsType = commsType;
		this.locateDataBlock = locateDataBlock;
		this.idnInfo = idnInfo;
	}

	public EthIOBase getEth_IO() {
		return eth_IO;
	}

	public void setEth_IO(EthIOBase eth_IO) {
		this.eth_IO = eth_IO;
	}

	public LocateDataBlock getLocateDataBlock() {
		return locateDataBlock;
	}

	/**
	 * The port string of this interface's own type.
	 */
	public String getPortNumber() {
		return portStr(locateDataBlock, commsType);
	}

	public String getCommsSerialNo() {
		return idnInfo.getSerialNo();
	}

	public long getLastScannedTime_mS() {
		return lastScannedTime_mS;
	}

	public void setLastScannedTime_mS(long lastScannedTime_mS) {
		this.lastScannedTime_mS = lastScannedTime_mS;
	}

	public boolean matches(LanviTra other) {
		return matches(other.locateDataBlock, other.commsType);
	}

	/**
	 * The same type, IP address and port of that type.
	 */
	public boolean matches(LocateDataBlock other, CommsInterfaceType otherType) {
		return (commsType == otherType) && locateDataBlock.getIpAddr().equals(other.getIpAddr())
				&& Objects.equals(getPortNumber(), portStr(other, otherType));
	}

	/**
	 * The members of a that b lacks.
	 */
	public static List<LanviTra> listNeDiff(List<LanviTra> a, List<LanviTra> b) {
		List<LanviTra> retVal = new ArrayList<>();
		for (LanviTra ci : a) {
			if (!b.contains(ci))
				retVal.add(ci);
		}
		return retVal;
	}

	private static String portStr(LocateDataBlock locateDataBlock, CommsInterfaceType commsType) {
		switch (commsType) {
		case ETHREST:
			return locateDataBlock.getRestPortStr();
		case ETHTCP:
			return locateDataBlock.getTcpPortStr();
		default:
			return locateDataBlock.getTelnetPortStr();
		}
	}
}
