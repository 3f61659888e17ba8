/*
 * Finds network devices by broadcasting a UDP discovery message and turning the tagged replies
 * into per-protocol interface objects. doScan starts three threads that share one socket and one
 * queue: a transmitter resends the broadcast on a timer or on demand and retires silent devices, a
 * receiver queues replies longer than 35 bytes, and a processor decodes each queued reply and
 * passes it to createInterfaces. createInterfaces keeps scannedDevices and prevScannedDevices,
 * making a REST, TCP or Telnet interface for each port a reply advertises and registering the new
 * ones with the inherited device list. identify probes one address directly over those three
 * protocols and feeds what it learns into the same path. The device lists are touched from several
 * threads, and createInterfaces and checkForRetiredDevices are synchronized on this scanner.
 */
package lanviTra;

import Quarch.CIGlobals;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.quarch.utils.DebugUtil;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class EthScanner extends DeviceScannerBase {

	/**
	 * 1472 bytes is the largest UDP payload that fits a 1500-byte Ethernet frame; it sizes both
	 * the socket receive buffer and each per-packet buffer, and anything longer is cut off by
	 * DatagramSocket.
	 */
	private static final int udpBufferSize = 1472;
	final String discoveryString = "Discovery: Who is out there?\0\n";
	/**
	 * Set at every broadcast; checkPacket subtracts it to record how long after the last send a
	 * reply was processed.
	 */
	private AtomicLong 					scanStartTime;
	ConcurrentLinkedQueue<IdentifyInfo> identifyQueue;
	
	public EthScanner(String appName) {
		super("EthScanner", appName);
		scanStartTime = new AtomicLong();
		identifyQueue = new ConcurrentLinkedQueue<IdentifyInfo>();
		setScanSleepTime(300);
		setContinuousScan(true);
		setScanState(DeviceScanState.NA);
	}

	// port the discovery broadcast is sent to
	private final int defaultSocketPortNumber = 30303;
	
	// poll interval of the transmit thread
	static final long locateMsgSendSleepTime_mS = 10;
	// how long between a send message broadcast to look for devices 
	
	final AtomicLong locateMsgSendPeriod = new AtomicLong(20000);
	// flag to immediately send a discovery message 
	// rather than waiting for the timer
	final AtomicBoolean locateMsgSendNow = new AtomicBoolean(false);
	
	
	// is the receiving daemon running..
	private boolean scanning = false;
	
	@Override
	public String getScanTime() {
		return String.valueOf(locateMsgSendPeriod.get());
	}
	
	@Override
	public void setScanTime(int scanTime) {
		// A negative period is clamped to 0, and 0 turns the timed resend off, so only forceScan
		// triggers a broadcast; getScanTimeout then also returns 0.
		if (scanTime < 0) scanTime = 0;
		locateMsgSendPeriod.set(scanTime);
	}

	
	/**
	 * Holds the time of the last send, and is read only for the log line in checkPacket.
	 */
	AtomicLong debugTimer = new AtomicLong(0);
	
	/**
	 * Bounded at 1024 packets, so the receiver blocks in put when the processor falls that far
	 * behind.
	 */
	ArrayBlockingQueue<DatagramPacket> packetQ = new ArrayBlockingQueue<DatagramPacket>(1024);
	
	@Override
	protected void doScan() {
		// Guards against a second set of sockets and threads: once setup succeeds the threads loop
		// forever and scanning stays true.
		if (scanning) return;
		
		setScanState(DeviceScanState.INPROGRESS);
		scanning = true;
		// The goal of the receiver is to read packets from a port and capture them
		// we will be saving them and decoding them in another thread as we don't want
		// to lose data.
		DatagramSocket socket;
		
		try {
			// One unbound socket is shared by the transmit and receive threads, so replies come
			// back to the ephemeral port the broadcast was sent from.
			socket = new DatagramSocket();
			
			socket.setBroadcast(true);
			socket.setReceiveBufferSize(udpBufferSize);
			// A 100 ms timeout makes receive throw SocketTimeoutException, which the receiver
			// swallows before it loops again.
			socket.setSoTimeout(100);
			socket.setReuseAddress(false);
			// Built once and resent unchanged by every broadcast.
			DatagramPacket packet = new DatagramPacket(discoveryString.getBytes(), discoveryString.length(), 
				InetAddress.getByName(CIGlobals.discoveryAddress), defaultSocketPortNumber);
			
			// spawn a thread to transmit the discovery requests
			
			new Thread(() -> { try 
				{
					// baseTime marks the last timed or forced trigger, and the period is measured
					// from it.
					long baseTime = System.currentTimeMillis();
					boolean sendNow = false;
					
					// The first pass sends at once, before any wait.
					while (true) {
						
						try {
							CommsInterfaceBase.logString("[" + System.currentTimeMillis() + "] Sending Request. Immediate request flag is " + locateMsgSendNow.get());
							debugTimer.set(System.currentTimeMillis());
							scanStartTime.set(System.currentTimeMillis());
							socket.send(packet);
							locateMsgSendNow.set(false);		// By here the immediate send request has been actioned on
							sendNow = false;
						} catch (IOException e1) {
						}
						
						// Polls every 10 ms until a trigger. For example, with a period of 20000,
						// baseTime at t and no forceScan, sendNow turns true on the first poll at
						// or after t+20000. If send throws, sendNow keeps its old value, so after
						// a triggered send fails the loop exits after one poll and the send is
						// tried again.
						do {
							Thread.sleep(locateMsgSendSleepTime_mS);
							
							long sendPeriod = locateMsgSendPeriod.get();
							
							// Retirement of silent devices runs on this thread, once per 10 ms
							// poll.
							checkForRetiredDevices();
							
							if (locateMsgSendNow.get()) {
								baseTime = System.currentTimeMillis();
								sendNow = true;
								CommsInterfaceBase.logString("\r\n[" + System.currentTimeMillis() + "] On Flag ");
							}
							
							// A period of 0 disables this branch, leaving the forced flag as the
							// only trigger.
							if ((sendPeriod > 0) && (calcScanElapsedTime_mS(baseTime) >= sendPeriod)) {
								baseTime = System.currentTimeMillis();
								sendNow = true;
								CommsInterfaceBase.logString("\r\n[" + System.currentTimeMillis() + "] On Timer ");
							}
							
							
							
						} while(sendNow == false);
					}
				} catch (InterruptedException e1) { e1.printStackTrace(); }
				},
				"EthLocateTx").start();
			
			// Only receives and queues, so slow decoding never delays reading the socket; an
			// IOException other than a timeout ends the thread.
			new Thread(() -> { try 
				{
					while (true) {
						try {
							long rxTimeBase = System.currentTimeMillis();
							// A fresh buffer per packet is needed because a queued packet keeps a
							// reference to its buffer, and reuse would overwrite replies still
							// waiting in packetQ.
							byte[] buffer = new byte[udpBufferSize];
							DatagramPacket receivedPacket = new DatagramPacket(buffer,
									buffer.length);
							
							socket.receive(receivedPacket);
							// This measures time spent blocked in receive, which is at most about
							// the 100 ms timeout before the call throws.
							long rxTime = calcScanElapsedTime_mS(rxTimeBase);
							CommsInterfaceBase.logString("\r\n[Time in RX:" + rxTime + "ms]");
								
							// now check to see if the packet is big enough to have a look at.
							int	length = receivedPacket.getLength();
							// Packets of 35 bytes or fewer are logged and dropped here, so the
							// processor never sees them.
							if (length > 35) {
								packetQ.put(receivedPacket);
							}
							else {
								CommsInterfaceBase.logString("Skipping Short Packet [" + new String(receivedPacket.getData()).trim() + "]");
							}

						} 
						catch (SocketTimeoutException | InterruptedException e) {
						}
					}
				}  catch (IOException e1) { e1.printStackTrace(); }
				},
				"EthLocateRx").start();
			
			// Takes queued packets in arrival order; exceptions inside checkPacket are caught
			// there, so only a failure in take or in logging ends this thread.
			new Thread(() -> { try 
				{
					while (true) {
						
						DatagramPacket receivedPacket = packetQ.take();
						
						long processTime = System.currentTimeMillis();
						checkPacket(receivedPacket);
						CommsInterfaceBase.logString("[Process Time:" + calcScanElapsedTime_mS(processTime) + "ms]");
					}
				}
				catch (Exception e3) {
					
				}},
				"EthLocateProcess").start();

			
			scanning = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when socket setup fails, before any thread starts, so a later doScan call
			// can try again.
			scanning = false;
		}
	}
	
	/**
	 * A device whose last reply is more than 60000 ms old is passed to removeDevices, which
	 * applies a second expiry check before anything is removed. For example, a device last seen 61
	 * s ago is flagged, while one seen 59 s ago is not.
	 */
	private synchronized void checkForRetiredDevices() {
		for (LanviTra sd : scannedDevices) {
			if (calcScanElapsedTime_mS(sd.getLastScannedTime_mS()) > 60000) {
				removedDevices.add(sd);
			}
		}
		
		if (removedDevices.size() > 0)
			removeDevices(removedDevices);
		// Refilled on each poll, so a device that answered again is not flagged again.
		removedDevices.clear();
	}

	/**
	 * Entry point for identify probes; it shares the synchronized createInterfaces with the packet
	 * path.
	 */
	private void processIdentifiedDevice(IdentifyInfo found) {
		createInterfaces(found.locateDataBlock, found.idnInfo);
	}
	
	@Override
	public void forceScan() {
		// The transmit thread sees this within one 10 ms poll and clears it only after a send
		// succeeds.
		locateMsgSendNow.set(true);
	}

	private void checkPacket(DatagramPacket packet) {	
		String s = new String(packet.getData()).trim();
		
		CommsInterfaceBase.logString("[" + System.currentTimeMillis() + " Since Last Send:" + calcScanElapsedTime_mS(debugTimer) + "] Scan Found: " + s.length() + " bytes " + "\r\n[" + s + "]");
		
		// Matches the receiver's lower bound on length, for callers that bypass the queue.
		if (packet.getLength() < 35) {
			return;
		}
		
		try {
			LocateDataBlock 	locateDataBlock = new LocateDataBlock();
			IDNInfo				idnInfo			= new IDNInfo();
			
			// Time from the last broadcast to processing this reply, for example 40 when the reply
			// is handled 40 ms after the send; removeDevices doubles it to get an expiry time.
			locateDataBlock.prevTimeToLocate = calcScanElapsedTime_mS();
			
			decodeLocatePacket(packet, locateDataBlock, idnInfo);
			createInterfaces(locateDataBlock, idnInfo);
		}
		catch (Exception e) {
			
			// Decoding errors, such as an index past the packet buffer, drop just this packet and
			// leave the processor thread running.
			e.printStackTrace();
		}
	}
	
	private long calcScanElapsedTime_mS(long baseTime) {
		return System.currentTimeMillis() - baseTime;
	}
	
	private long calcScanElapsedTime_mS(AtomicLong baseTime) {
		return calcScanElapsedTime_mS(baseTime.get());
	}
	
	private long calcScanElapsedTime_mS() {
		return calcScanElapsedTime_mS(scanStartTime);
	}

	/**
	 * Devices seen in replies, each stamped with its last-seen time, keyed by port number and
	 * serial number.
	 */
	private List<LanviTra> scannedDevices = new ArrayList<>();
	/**
	 * Devices already announced through addToDeviceList; a reply matching one of these reuses it
	 * instead of creating a new interface.
	 */
	private List<LanviTra> prevScannedDevices = new ArrayList<>();
	/**
	 * Scratch list that checkForRetiredDevices fills and empties on each poll.
	 */
	private List<LanviTra> removedDevices = new ArrayList<>();
	
	/**
	 * For each stale device, finds matching detected interfaces that identify did not add, marks
	 * them pending, and removes them once their expiry has passed.
	 */
	private void removeDevices(List<LanviTra> removedDevices) {
		
		List<LanviTra> toDelete = new ArrayList<>();

		for (LanviTra rCi: removedDevices) {
			for (CommsInterfaceBase dCi: getDetectedDevicesList()) {
				LanviTra cie = (LanviTra)dCi;
				// Interfaces created by identify carry the manual flag and are never retired here.
				if (!cie.getLocateDataBlock().isManualIdentify() && rCi.matches(cie)) {
				
					cie.pendingResponseTimeout = true;
					
					int minResponseExpiryTimeMs = getScanTimeout();
					// The expiry is the larger of the scan period and twice prevTimeToLocate. For
					// example, with a period of 20000 and prevTimeToLocate 50, 100 is below 20000,
					// so removeTime is 20000; with prevTimeToLocate 40000, removeTime is 80000.
					long removeTime = (cie.getLocateDataBlock().prevTimeToLocate * 2) < minResponseExpiryTimeMs ?
						minResponseExpiryTimeMs : (cie.getLocateDataBlock().prevTimeToLocate * 2);
						
					if (removeTime <= calcScanElapsedTime_mS(rCi.getLastScannedTime_mS())) {
						// Dropping the device from both lists means a later reply goes down the
						// new-device path and is announced again.
						getPrevScannedDevices().remove(rCi);
						scannedDevices.remove(rCi);
						toDelete.add(cie);
					}
				}
				
			}
		}
		
		// Interfaces are gathered first and removed after both loops, so the detected list is not
		// changed while the inner loop walks it.
		for (LanviTra dCi: toDelete) {
			removeFromDeviceList(dCi);
		}
		
	}
	
	/**
	 * Returns the first entry that matches both the locate data and the protocol type, or null.
	 */
	private LanviTra findByLocateInfo(List<LanviTra> prevScannedDevices, 
			LocateDataBlock locateDataBlock, CommsInterfaceType commsType) {
		
		LanviTra retVal = null;
		
		for (LanviTra cie: prevScannedDevices) {
			if (cie.matches(locateDataBlock, commsType)){
				retVal = cie;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * A single reply can yield up to three interfaces, one for each advertised REST, TCP or Telnet
	 * port.
	 */
	private synchronized void createInterfaces(LocateDataBlock locateDataBlock, IDNInfo idnInfo) {
		// The decoder sets packetError when a field overruns its buffer or an unknown tag follows
		// the legacy header, and such replies are ignored.
		if (locateDataBlock.packetError) return;
		
		List<LanviTra>	newDevices = null;
		
		if (locateDataBlock.hasRestPort()) {
			LanviTra ci = 
					findByLocateInfo(getPrevScannedDevices(), locateDataBlock, CommsInterfaceType.ETHREST);
			
			// Known interface: clearing pendingResponseTimeout and refreshing its last-seen time
			// keeps it from being retired.
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			}
			else {
				// Unknown interface: built with an I/O object bound to the reply's IP address and
				// the advertised port.
				LanviTra cie = new LanviTra(CommsInterfaceType.ETHREST, locateDataBlock, idnInfo, appName);
				
				Rest_IO io = new Rest_IO(locateDataBlock.getIpAddr(), 
						idnInfo.getPortAsInt(locateDataBlock.getRestPortStr()));
				cie.setEth_IO(io);
				addUniqueScannedDevice(cie);
			}
		}
		
		if (locateDataBlock.hasTCPPort()) {
			LanviTra ci = 
					findByLocateInfo(getPrevScannedDevices(), locateDataBlock, CommsInterfaceType.ETHTCP);
			
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			}
			else {
				LanviTra cie = new LanviTra(CommsInterfaceType.ETHTCP, locateDataBlock, idnInfo, appName);
				
				TCP_IO io = new TCP_IO(locateDataBlock.getIpAddr(), 
						idnInfo.getPortAsInt(locateDataBlock.getTcpPortStr()));
				cie.setEth_IO(io);
				addUniqueScannedDevice(cie);
			}
		}
		
		if (locateDataBlock.hasTelnetPort()) {
			LanviTra ci = 
					findByLocateInfo(getPrevScannedDevices(), locateDataBlock, CommsInterfaceType.ETHTELNET);
			
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			}
			else {
			
			LanviTra cie = new LanviTra(CommsInterfaceType.ETHTELNET, locateDataBlock, idnInfo, appName);
			
			Telnet_IO io = new Telnet_IO(locateDataBlock.getIpAddr(), 
					idnInfo.getPortAsInt(locateDataBlock.getTelnetPortStr()));
			cie.setEth_IO(io);
			addUniqueScannedDevice(cie);
			}
		}

		// Were any actually created, or were they all duplicates of previous?
		if (getPrevScannedDevices().isEmpty()) {
			newDevices = scannedDevices;
		}
		else if (scannedDevices.isEmpty()) {
			newDevices = null;
		}
		else {
			// Otherwise the new devices are taken from listNeDiff of the scanned and previously
			// announced lists.
			newDevices = LanviTra.listNeDiff(scannedDevices, getPrevScannedDevices());
		}
		
		if (newDevices != null) {
			for(LanviTra cI: newDevices) {
				// Each new device is queried for details and marked valid before it is announced
				// below.
				getInterfaceInformation(cI);
				cI.isValid = true;
			}
		}
		
		if ((newDevices != null) && newDevices.size() > 0) {
			for (LanviTra cI: newDevices) {
				if (cI.isValid){
					// Adding the device to prevScannedDevices sends its next reply down the reuse
					// path in findByLocateInfo.
					getPrevScannedDevices().add(cI);
					addToDeviceList(cI);
				}
				else {
					scannedDevices.remove(cI);
				}
			}
		}
	}
	
	/**
	 * Add a device to the scannedDevices List.
  	 * Check for unique considering serial and port number.
 	 * @param ci device to add
	 * @return always returns true.
	 */
	public boolean addUniqueScannedDevice(LanviTra ci) {
		String intf = ci.getPortNumber();
		String serialNo = ci.getCommsSerialNo();
		boolean found = false;
		
		// A match only refreshes the stored entry's timestamp, which checkForRetiredDevices reads,
		// and the passed object is discarded.
		for(LanviTra sd : scannedDevices) {
			if (intf.equals(sd.getPortNumber()) && 
					serialNo.equals(sd.getCommsSerialNo())) {
				found = true;
				sd.setLastScannedTime_mS(System.currentTimeMillis());
				break;
			}
		}
		if (found) return true;
		
		ci.setLastScannedTime_mS(System.currentTimeMillis());
		return scannedDevices.add(ci);
	}

	
	/**
	 * Walks the reply as tagged fields: a tag byte, its value, then an optional CR and LF skipped
	 * at the loop's end. Decoding stops at the end of the data, at tag 0x01, or once packetError
	 * is set.
	 */
	private void decodeLocatePacket(DatagramPacket receivedPacket,
			LocateDataBlock locateDataBlock, IDNInfo idnInfo) {
		byte[] packetBuf = receivedPacket.getData();
		int packetLen = receivedPacket.getLength();
		byte[] temp;
		
		int dataCnt = 0;
		int i = 0;
		int legacyHeaderFieldCount = 0;
		
		while ((dataCnt < packetLen) && (locateDataBlock.packetError == false)) {
			// The tag rendered in hex, used only to label the debug output.
			String packetId = "(0x" + Integer.toHexString(packetBuf[dataCnt] & 0xff) +") ";
			
			byte code = packetBuf[dataCnt];
			
			switch(code) {
			case (byte)0x01:
				idnInfo.postSetup();
				// Tag 0x01 ends decoding early, so any bytes after it are ignored.
				return;
				
			case (byte)0x02:
				dataCnt = processMACAddress(dataCnt, packetBuf, locateDataBlock);
				CommsInterfaceBase.logString("[" + System.currentTimeMillis() + "] Decoding locate response from " + locateDataBlock.getMacAddress());
				break;
				
			case (byte)0x03:
				dataCnt = processMACType(dataCnt, packetBuf, locateDataBlock);
				break;
				
			case (byte)0x04:
				dataCnt = processHostName(dataCnt, packetBuf, locateDataBlock);
				break;
				
			case (byte)0x05:
				dataCnt = processIP4Address(dataCnt, packetBuf, locateDataBlock);
				break;
				
			case (byte)0x80:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				// The copy stops at a CR byte or at a byte followed by LF, and a value longer than
				// 32 bytes sets packetError.
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				// trim also strips the zero padding, since String.trim removes every char at or
				// below a space; "1.2" copied into 32 bytes loses its 29 trailing NULs.
				String byteToStr = new String(temp);
				idnInfo.setFw(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x81:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp).trim();
				idnInfo.setBootLoader(byteToStr);
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
		
			case (byte)0x82:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setFpga_1(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x83:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setSerialNo(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x84:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setRestPortStr(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x85:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setTcpPortStr(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x86:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setEnclosureSerialNo(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x87:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setEnclosurePosition(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
				
			case (byte)0x88:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setAlias(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
		
			case (byte)0x89:
				dataCnt++;
				// The product string may use up to 64 bytes, twice the limit of the other text
				// fields.
				temp = new byte[64];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				idnInfo.setProdString(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;
	
			case (byte)0x8a:
				dataCnt++;
				temp = new byte[32];
				i = 0;
				while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
					if (i >= temp.length) { 
						locateDataBlock.packetError = true; 
						break; 
					}
					temp[i++] = packetBuf[dataCnt++];
				}
				byteToStr = new String(temp);
				locateDataBlock.setTelnetPortStr(byteToStr.trim());
				DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
				break;

			default:
				// The first unknown tag is taken as a legacy text header: the scan restarts at
				// byte 0 and stops just past the second LF, so decoding resumes right after two
				// header lines. A packet with fewer than two LFs returns without calling
				// postSetup.
				if (legacyHeaderFieldCount == 0) {
					//this is a legacy header field, the byte should be read as a char
					//All characters should be up to two terminating characters (CRLF) and all such strings will be disregarded.
					for (dataCnt = 0; dataCnt < packetLen && legacyHeaderFieldCount < 2; dataCnt++) {
						if (packetBuf[dataCnt] == '\n')
							++legacyHeaderFieldCount;
					}
					if (legacyHeaderFieldCount != 2)
						return; //malformed legacyHeader, disregard packet
					else
						break; //move on to interpreting
				} else {
					// Any unknown tag after the legacy header marks the whole reply as bad.
					locateDataBlock.packetError = true;
				}
				break;
			}
			
			// Skips the CR and LF that end each field, so dataCnt lands on the next tag.
			if (packetBuf[dataCnt] == 0x0d) dataCnt++;
			if (packetBuf[dataCnt] == 0x0a) dataCnt++;
		}
		idnInfo.postSetup();
	}

	/**
	 * Reads four raw bytes after the tag as an IPv4 address in dotted decimal and returns the
	 * index just past them.
	 */
	private int processIP4Address(int dataCnt, byte[] packetBuf,
			LocateDataBlock locateDataBlock) {
		byte[] temp;
	
		temp = new byte[4];
		int i = 0;
		dataCnt++;
		while (i < 4) {
			temp[i++] = packetBuf[dataCnt++];
		}
		
		if (temp.length > 0) {
			StringBuilder sb = new StringBuilder(22);
			for (byte b: temp) {
				if (sb.length() > 0) sb.append('.');
				
				// Masking with 0xFF prints each byte unsigned, so the byte -56 appears as 200.
				sb.append(String.format("%d", b & 0x00FF));
			}
			locateDataBlock.setIpAddr(sb.toString());
		}
		
		return dataCnt;
	}

	/**
	 * Copies up to 16 bytes of host name; if the name is longer, packetError is set and no name is
	 * stored.
	 */
	private int processHostName(int dataCnt, byte[] packetBuf,
			LocateDataBlock locateDataBlock) {
		int i;
		byte[] temp;
		
		temp = new byte[16];
		i = 0;
		dataCnt++;
		while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
			if (i >= temp.length) { 
				locateDataBlock.packetError = true; 
				break; 
			}
			temp[i++] = packetBuf[dataCnt++];
		}
		if (locateDataBlock.packetError == false) {
			String byteToStr = new String(temp);
			// substring keeps only the i bytes copied and drops the zero padding.
			byteToStr = byteToStr.substring(0, i);
			locateDataBlock.setHostName(byteToStr);
		}
		return dataCnt;
	}

	/**
	 * Same bounded 16-byte copy as processHostName, but the result is stored as the MAC type.
	 */
	private int processMACType(int dataCnt, byte[] packetBuf,
			LocateDataBlock locateDataBlock) {
		int i;
		byte[] temp;
		temp = new byte[16];
		dataCnt++;
		i = 0;
		while ((packetBuf[dataCnt] != 0x0d) && (packetBuf[dataCnt + 1] != 0x0a)) {
			if (i >= temp.length) { 
				locateDataBlock.packetError = true; 
				break; 
			}
			temp[i++] = packetBuf[dataCnt++];
		}
		if (locateDataBlock.packetError == false) {
			String byteToStr = new String(temp);
			byteToStr = byteToStr.substring(0, i);
			locateDataBlock.setMacType(byteToStr);
		}
		return dataCnt;
	}

	/**
	 * Reads six raw bytes after the tag and formats them as colon-separated lowercase hex pairs.
	 */
	private int processMACAddress(int dataCnt, byte[] packetBuf,
			LocateDataBlock locateDataBlock) {
		int i;
		byte[] temp;
		temp = new byte[6];
		dataCnt++;
		for (i = 0; i < 6; i++) {
			if (i >= temp.length) { 
				locateDataBlock.packetError = true; 
				break; 
			}
			temp[i] = packetBuf[dataCnt++];
		}
		
		if (temp.length > 0 && locateDataBlock.packetError == false) {
			StringBuilder sb = new StringBuilder(22);
			for (byte b: temp) {
				if (sb.length() > 0 ) sb.append(':');
				
				// For a Byte argument, %02x prints the unsigned value, so -1 becomes "ff".
				sb.append(String.format("%02x", b));
			}
			locateDataBlock.setMacAddress(sb.toString());
		}
		return dataCnt;
	}
	
	/**
	 * Probes one protocol at one address on its own thread, which the constructor starts; identify
	 * reads discovered once that thread has finished.
	 */
	class IdentifyInfo  implements Runnable {
		boolean 	  discovered	= false;
		IDNInfo 	  idnInfo;
		LocateDataBlock locateDataBlock;
		final EthIOBase  ethIOBase;
		protected Thread thread	= new Thread(this);
		
		CmdStruct serialNoCmd = new CmdStruct("*Serial?");
		CmdStruct idnCmd = new CmdStruct("*idn?");
		
		IdentifyInfo(EthIOBase ethIOBase) {
			this.ethIOBase = ethIOBase;
			thread.setName("ID " + ethIOBase.getCommsType().getAlt1Text() + " " + ethIOBase.ipAddress);
			thread.start();
		}
		
		@Override
		public void run() {
			// If open fails, no command is sent and discovered stays false.
			if (ethIOBase.open()) {
				ethIOBase.executeCommand(serialNoCmd);
				ethIOBase.executeCommand(idnCmd);
				
				ethIOBase.close();
				
				// A probe counts as a hit only when both commands avoided comms errors, the serial
				// reply has exactly two lines and the identity reply has more than two.
				if (!serialNoCmd.commsError && (serialNoCmd.response.size() == 2) &&
						!idnCmd.commsError && idnCmd.response.size() > 2) {
					discovered = true;
					
					locateDataBlock = new LocateDataBlock();
					locateDataBlock.setPort(
							ethIOBase.getCommsType(),
							ethIOBase.port);

					locateDataBlock.setIpAddr(ethIOBase.remoteIPAddress.getHostAddress());
					locateDataBlock.setHostName(ethIOBase.remoteIPAddress.getHostName());
					// The manual flag keeps removeDevices from retiring devices found this way.
					locateDataBlock.setManualIdentify(true);
					
					idnInfo = new IDNInfo(idnCmd.response);
					
					String sNo = serialNoCmd.response.get(0).trim();
					
					// The serial number is given a "QTL" prefix if it lacks one, so a reply of
					// 1234 becomes QTL1234.
					if (!sNo.startsWith("QTL")) {
						sNo = "QTL" + sNo;
					}
					
					idnInfo.setSerialNo(sNo);
					
					// Runs on this probe's own thread; createInterfaces is synchronized, as the
					// process thread enters it too.
					processIdentifiedDevice(this);
					
				} else {
					discovered = false;
				}
			}
		}
	}
	
	/**
	 * Probes REST on port 80, TCP on TCP_IO's default port and Telnet on port 23 at the same time,
	 * and returns only after all three threads have ended.
	 */
	public boolean identify(String address) {
		IdentifyInfo restId = new IdentifyInfo(new Rest_IO(address, 80));
		IdentifyInfo tcpId = new IdentifyInfo(new TCP_IO(address, TCP_IO.defaultPort));
		IdentifyInfo telnetId = new IdentifyInfo(new Telnet_IO(address, 23));
		
		// wait for all identify attempts to finish
		while (restId.thread.isAlive() || tcpId.thread.isAlive() || telnetId.thread.isAlive());
		
		// True if any one protocol answered; each success has already registered its interface
		// through createInterfaces.
		if (restId.discovered || tcpId.discovered || telnetId.discovered) {
			return true;
		}
		
		return false;
	}

	@Override
	public int getScanTimeout() {
		// removeDevices uses the resend period, in ms, as the shortest expiry time.
		return (int)locateMsgSendPeriod.get();
	}

	private List<LanviTra> getPrevScannedDevices() {
		return prevScannedDevices;
	}

	@SuppressWarnings("unused")
	private void setPrevScannedDevices(List<LanviTra> prevScannedDevices) {
		this.prevScannedDevices = prevScannedDevices;
	}
}
