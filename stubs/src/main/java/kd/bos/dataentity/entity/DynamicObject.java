// Stand-in, not the platform: a loaded object, its fields by name.
package kd.bos.dataentity.entity;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class DynamicObject {

	@JsonValue
	private final Map<String, Object> values;

	public DynamicObject(Map<String, Object> values) {
		this.values = values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public long getLong(String name) {
		Object value = values.get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = values.get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}
}
