package lanviTra;

import java.util.List;
import java.util.Map;

/**
 * Data that can be copied into a details map.
 */
public class MapableData {

	/**
	 * Stores the value under the key; where details already holds another value for that key, the
	 * conflict is recorded as "key: old / new".
	 */
	protected void setDetailsValue(String key, String value, Map<String, String> details,
			List<String> detailsConflicts) {
		String oldValue = details.put(key, value);
		if ((oldValue != null) && !oldValue.equals(value)) {
			detailsConflicts.add(key + ": " + oldValue + " / " + value);
		}
	}
}
