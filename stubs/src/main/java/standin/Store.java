// Stand-in, not the platform: an in-memory store of bills per entity name, in place of the
// platform's database. A bill is a Map of header fields (ids as Long); each entry of the bill is a
// List of Maps (one a line) under the entry's name.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Store {

	private static final Map<String, List<Map<String, Object>>> bills = new HashMap<>();

	/** Saves the bill, replacing a saved bill of the same entity with the same id. */
	public static synchronized void save(String entityName, Map<String, Object> bill) {
		List<Map<String, Object>> saved = bills.computeIfAbsent(entityName, name -> new ArrayList<>());
		saved.removeIf(old -> Objects.equals(old.get("id"), bill.get("id")));
		saved.add(bill);
	}

	public static synchronized List<Map<String, Object>> bills(String entityName) {
		return new ArrayList<>(bills.getOrDefault(entityName, List.of()));
	}

	public static synchronized void clear() {
		bills.clear();
	}
}
