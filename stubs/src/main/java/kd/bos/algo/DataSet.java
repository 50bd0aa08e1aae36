// Stand-in, not the platform: the rows a query yields, held in memory, with the grouping, sum and
// select steps this project uses.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable, Iterable<Row> {

	private final List<Map<String, Object>> rows;

	public DataSet(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().map(Row::new).iterator();
	}

	@Override
	public void close() {
	}

	public Grouping groupBy(String[] fields) {
		return new Grouping(fields);
	}

	/** Keeps the comma separated fields of each row. */
	public DataSet select(String fields) {
		List<Map<String, Object>> selected = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			Map<String, Object> kept = new HashMap<>();
			for (String field : fields.split(",")) {
				kept.put(field.trim(), row.get(field.trim()));
			}
			selected.add(kept);
		}
		return new DataSet(selected);
	}

	/** One row per distinct value of the grouping fields, with the sums asked for. */
	public class Grouping {

		private final String[] fields;
		private final Map<String, String> sums = new LinkedHashMap<>();

		Grouping(String[] fields) {
			this.fields = fields;
		}

		/** expression is a field or the difference "a-b" of two fields; null counts as zero. */
		public Grouping sum(String expression, String alias) {
			sums.put(alias, expression);
			return this;
		}

		public DataSet finish() {
			Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
			for (Map<String, Object> row : rows) {
				List<Object> key = Arrays.asList(Arrays.stream(fields).map(row::get).toArray());
				Map<String, Object> group = groups.computeIfAbsent(key, k -> {
					Map<String, Object> first = new HashMap<>();
					for (int i = 0; i < fields.length; i++) {
						first.put(fields[i], k.get(i));
					}
					sums.keySet().forEach(alias -> first.put(alias, BigDecimal.ZERO));
					return first;
				});
				sums.forEach((alias, expression) -> group.put(alias,
						((BigDecimal) group.get(alias)).add(evaluate(new Row(row), expression))));
			}
			return new DataSet(new ArrayList<>(groups.values()));
		}

		private BigDecimal evaluate(Row row, String expression) {
			String[] operands = expression.split("-");
			BigDecimal result = zeroIfNull(row.getBigDecimal(operands[0].trim()));
			return operands.length == 1 ? result : result.subtract(zeroIfNull(row.getBigDecimal(operands[1].trim())));
		}

		private BigDecimal zeroIfNull(BigDecimal value) {
			return value == null ? BigDecimal.ZERO : value;
		}
	}
}
