// Stand-in, not the platform: one row of a DataSet, read by field name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

	private final Map<String, Object> values;

	Row(Map<String, Object> values) {
		this.values = values;
	}

	public Long getLong(String field) {
		Object value = values.get(field);
		return value == null ? null : ((Number) value).longValue();
	}

	public Boolean getBoolean(String field) {
		return (Boolean) values.get(field);
	}

	public BigDecimal getBigDecimal(String field) {
		Object value = values.get(field);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public String getString(String field) {
		Object value = values.get(field);
		return value == null ? null : value.toString();
	}

	public Date getDate(String field) {
		return (Date) values.get(field);
	}
}
