package Quarch;

public class CIGlobals {
	// ms a command waits for the previous one on the same interface
	public static int semaphoreTimeout = 5000;
	// ms for a TCP reply; a connect may take ten times that
	public static int defaultTCPTimeout = 1000;
	// where EthScanner sends its discovery request
	public static String discoveryAddress = "255.255.255.255";
}
