package Scan;

import commsInterface.CommsInterfaceBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lanviTra.LanviTra;

/**
 * Base of the device scanners. Holds the detected-devices list, which the scanner's own threads
 * fill while callers read it, and runs the scan on the scanner's own thread.
 */
public abstract class DeviceScannerBase {
	private final String scannerName;
	protected final String appName;
	private volatile int scanSleepTime;
	private volatile boolean continuousScan;
	private volatile DeviceScanState scanState;
	private final List<CommsInterfaceBase> detectedDevices = new CopyOnWriteArrayList<>();

	public DeviceScannerBase(String scannerName, String appName) {
		this.scannerName = scannerName;
		this.appName = appName;
	}

	public abstract String getScanTime();

	public abstract void setScanTime(int scanTime);

	public abstract void forceScan();

	public abstract int getScanTimeout();

	protected abstract void doScan();

	/**
	 * Runs doScan on the scanner's own thread and, while continuous scan is set, again every scan
	 * sleep time, so a scan that failed to start is retried.
	 */
	public void startScan() {
		new Thread(() -> {
			try {
				do {
					doScan();
					Thread.sleep(scanSleepTime);
				} while (continuousScan);
			} catch (InterruptedException e) {
			}
		}, scannerName).start();
	}

	public void setScanSleepTime(int scanSleepTime) {
		this.scanSleepTime = scanSleepTime;
	}

	public void setContinuousScan(boolean continuousScan) {
		this.continuousScan = continuousScan;
	}

	public void setScanState(DeviceScanState scanState) {
		this.scanState = scanState;
	}

	public List<CommsInterfaceBase> getDetectedDevicesList() {
		return detectedDevices;
	}

	public void addToDeviceList(CommsInterfaceBase ci) {
		detectedDevices.add(ci);
	}

	public void removeFromDeviceList(CommsInterfaceBase ci) {
		detectedDevices.remove(ci);
	}

	/**
	 * Fills the details of a new interface; for a LAN interface, from its locate information.
	 */
	public void getInterfaceInformation(CommsInterfaceBase ci) {
		if (ci instanceof LanviTra) {
			((LanviTra) ci).getLocateDataBlock().mergeLocateInfo(ci.details, ci.detailsConflicts);
		}
	}
}
