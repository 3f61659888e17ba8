/*
 * Example start: java -cp target/classes example/Scan.java DISCOVERY_ADDRESS [IDENTIFY_ADDRESS]
 * Sends the discovery request to the first address, identifies the second when given, then lists
 * each detected interface and its "*idn?" reply.
 */
import Quarch.CIGlobals;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;

import lanviTra.EthScanner;
import lanviTra.LanviTra;

public class Scan {

	public static void main(String[] args) throws InterruptedException {
		CIGlobals.discoveryAddress = args[0];
		EthScanner scanner = new EthScanner("Scan");
		scanner.startScan();
		if (args.length > 1)
			System.out.println("identify " + args[1] + ": " + scanner.identify(args[1]));
		Thread.sleep(3000);

		for (CommsInterfaceBase ci : scanner.getDetectedDevicesList()) {
			LanviTra device = (LanviTra) ci;
			System.out.println(device.getEth_IO().getCommsType() + " " + device.getCommsSerialNo() + " "
					+ device.details);
			CmdStruct idn = new CmdStruct("*idn?");
			device.getEth_IO().executeCommand(idn);
			for (String line : idn.response)
				System.out.println("    " + line);
		}
		// the scanner's threads never end by themselves
		System.exit(0);
	}
}
