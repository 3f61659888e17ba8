package lanviTra;

/**
 * Bytes read from a device, with the read position and the count of valid bytes.
 */
class DeviceDataBuffer {
	byte[] buffer;
	int idx;
	int len;
}
