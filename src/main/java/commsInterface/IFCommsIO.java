package commsInterface;

import commandBase.CmdStruct;

/**
 * Raw frame, held connection, lock and binary access to a device.
 */
public interface IFCommsIO {
	boolean writeData(byte[] data);

	byte[] readData();

	byte[] readStream();

	void holdOpen();

	void forceClose();

	void setForceCloseFlag();

	void lockDevice();

	void unlockDevice();

	void forceLockFlag(boolean value);

	void executeBinaryCommand(CmdStruct cmd);

	void executeBulkDataCommand(CmdStruct cmd);

	void sendSyncAck();
}
