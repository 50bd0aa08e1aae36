// Stand-in, not the platform: queries the bills in standin.Store. A name "x.y" is field y of the
// entry x; the query yields one row per line of the entry that its fields and filters name
// (header fields repeated), or one row per bill when they name none. Every filter applies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

	/** selectFields is comma separated, each "path" or "path as alias"; orderBys is not applied. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
			QFilter[] filters, String orderBys) {
		return new DataSet(query(entityName, selectFields, filters));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> query(String entityName, String selectFields, QFilter[] filters) {
		List<String[]> fields = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			String[] pathAndAlias = field.trim().split("(?i)\\s+as\\s+");
			fields.add(new String[] {pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
		}
		QFilter[] conditions = filters == null ? new QFilter[0] : filters;
		String entry = Stream.concat(fields.stream().map(f -> f[0]), Arrays.stream(conditions).map(QFilter::getProperty))
				.filter(path -> path.contains(".")).map(path -> path.substring(0, path.indexOf('.')))
				.findFirst().orElse(null);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> bill : Store.bills(entityName)) {
			List<Map<String, Object>> lines = entry == null ? List.of(Map.of())
					: (List<Map<String, Object>>) bill.getOrDefault(entry, List.of());
			for (Map<String, Object> line : lines) {
				if (Arrays.stream(conditions).allMatch(f -> f.test(value(bill, line, f.getProperty())))) {
					Map<String, Object> row = new HashMap<>();
					fields.forEach(f -> row.put(f[1], value(bill, line, f[0])));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static Object value(Map<String, Object> bill, Map<String, Object> line, String path) {
		int dot = path.indexOf('.');
		return dot < 0 ? bill.get(path) : line.get(path.substring(dot + 1));
	}
}
