package lanviTra;

import java.util.List;

/**
 * A device's identity: from a locate packet, or from the "Name: value" lines of its "*idn?" reply.
 */
public class IDNInfo {
	String fw, bootLoader, fpga_1, serialNo, enclosureSerialNo, enclosurePosition, alias, prodString;

	public IDNInfo() {
	}

	/**
	 * Reads the "*idn?" reply lines; lines without a known name are skipped.
	 */
	public IDNInfo(List<String> idnLines) {
		for (String line : idnLines) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String value = line.substring(colon + 1).trim();
			switch (line.substring(0, colon).trim().toLowerCase()) {
			case "firmware":
				setFw(value);
				break;
			case "bootloader":
				setBootLoader(value);
				break;
			case "fpga":
				setFpga_1(value);
				break;
			case "serial":
				setSerialNo(value);
				break;
			case "enclosure serial":
				setEnclosureSerialNo(value);
				break;
			case "enclosure position":
				setEnclosurePosition(value);
				break;
			case "alias":
				setAlias(value);
				break;
			case "product":
				setProdString(value);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A serial number without the "QTL" prefix gets it, as identify() does.
	 */
	public void postSetup() {
		if ((serialNo != null) && !serialNo.startsWith("QTL")) {
			serialNo = "QTL" + serialNo;
		}
	}

	public int getPortAsInt(String portStr) {
		return Integer.parseInt(portStr.trim());
	}

	public String getSerialNo() {
		return serialNo;
	}

	void setFw(String fw) {
		this.fw = fw;
	}

	void setBootLoader(String bootLoader) {
		this.bootLoader = bootLoader;
	}

	void setFpga_1(String fpga_1) {
		this.fpga_1 = fpga_1;
	}

	void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	void setEnclosureSerialNo(String enclosureSerialNo) {
		this.enclosureSerialNo = enclosureSerialNo;
	}

	void setEnclosurePosition(String enclosurePosition) {
		this.enclosurePosition = enclosurePosition;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	void setProdString(String prodString) {
		this.prodString = prodString;
	}
}
