/*
 * Checks rules that need no device: IDNInfo reads "Name: value" reply lines and prefixes the
 * serial number, and mergeLocateInfo fills a details map, logging a conflict only when a key's
 * value changes.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules that need no device.
 */
class RulesTest {

	@Test
	void idnReplyIsReadAndSerialGetsPrefixOnce() {
		IDNInfo idn = new IDNInfo(List.of("Product: Power Module", "Serial: 1234", "Firmware: 4.0", "Unknown line", ">"));
		assertEquals("Power Module", idn.prodString);
		assertEquals("4.0", idn.fw);
		assertNull(idn.alias);
		idn.postSetup();
		assertEquals("QTL1234", idn.getSerialNo());
		// A second postSetup leaves "QTL1234" alone, because the prefix is already there.
		idn.postSetup();
		assertEquals("QTL1234", idn.getSerialNo());
	}

	@Test
	void mergeLocateInfoRecordsConflicts() {
		Map<String, String> details = new HashMap<>();
		List<String> conflicts = new ArrayList<>();
		LocateDataBlock first = new LocateDataBlock();
		first.setIpAddr("127.0.0.2");
		first.setTcpPortStr("9760");
		first.mergeLocateInfo(details, conflicts);
		// Merging the same block again stores equal values, so no conflict is recorded.
		first.mergeLocateInfo(details, conflicts);
		assertEquals("9760", details.get("TCPPort"));
		assertEquals(List.of(), conflicts);

		LocateDataBlock second = new LocateDataBlock();
		second.setIpAddr("127.0.0.3");
		second.setTcpPortStr("9760");
		// The new IP address replaces the old one and is logged as a conflict; the equal TCP port
		// adds none.
		second.mergeLocateInfo(details, conflicts);
		assertEquals("127.0.0.3", details.get("IPAddress"));
		assertEquals(List.of("IPAddress: 127.0.0.2 / 127.0.0.3"), conflicts);
	}
}
