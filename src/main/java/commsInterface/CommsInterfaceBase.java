package commsInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of one interface to one device; holds the details the scanner found for it and the
 * conflicts met while filling them.
 */
public abstract class CommsInterfaceBase {
	public final Map<String, String> details = new LinkedHashMap<>();
	public final List<String> detailsConflicts = new ArrayList<>();

	/**
	 * Writes the text as given; callers add their own line breaks.
	 */
	public static void logString(String text) {
		System.err.print(text);
	}
}
