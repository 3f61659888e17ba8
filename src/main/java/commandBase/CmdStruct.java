package commandBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One command to a device and the reply it gets: text lines, a binary frame or bulk data.
 */
public class CmdStruct {
	public String command;
	public byte[] binCommand;
	public byte[] bArray;
	public ByteBuffer bBuffer;
	public List<String> response = new ArrayList<>();
	public boolean commsError;
	public boolean forceCloseConnection;
	public String backEndDeviceHandler;

	public CmdStruct(String command) {
		this.command = command;
	}

	public void clearResponseFields() {
		response.clear();
		commsError = false;
		bArray = null;
	}

	public void addReplyStr(String reply) {
		response.add(reply);
	}
}
