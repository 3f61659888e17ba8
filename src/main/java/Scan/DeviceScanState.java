package Scan;

/**
 * The state a scanner reports: NA before it runs, INPROGRESS once its scan has started.
 */
public enum DeviceScanState {
	NA,
	INPROGRESS
}
