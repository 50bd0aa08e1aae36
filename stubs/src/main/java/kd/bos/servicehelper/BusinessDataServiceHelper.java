// Stand-in, not the platform: loads the header fields of bills in standin.Store as DynamicObjects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** Map from id to the bill's selectProperties (comma separated; id among them). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Map<String, Object> row : QueryServiceHelper.query(entityName, selectProperties, filters)) {
			DynamicObject object = new DynamicObject(row);
			result.put(object.getPkValue(), object);
		}
		return result;
	}
}
