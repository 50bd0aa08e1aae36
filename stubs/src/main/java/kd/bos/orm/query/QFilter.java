// Stand-in, not the platform: a query condition on one property, with the operators this
// project uses: "=", "in" and "not in" (a Collection or an array), ">=" (dates and numbers).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	/** Whether a field whose value is actual meets this condition. */
	public boolean test(Object actual) {
		switch (cp.trim().toLowerCase()) {
		case "=":
			return same(actual, value);
		case "in":
			return values().stream().anyMatch(v -> same(actual, v));
		case "not in":
			return values().stream().noneMatch(v -> same(actual, v));
		case ">=":
			return actual != null && compare(actual, value) >= 0;
		default:
			throw new IllegalArgumentException("operator not supported: " + cp);
		}
	}

	private Collection<?> values() {
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return compare(a, b) == 0;
		}
		return Objects.equals(a, b);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return ((Comparable) a).compareTo(b);
	}
}
