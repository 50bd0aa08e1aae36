// Stand-in, not the AP app: matches amounts against tolerance rules saved in standin.Store under
// "ap_tolerance" (org, supplier, currency, and amount: how far the control value may exceed the
// contrast value).
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToleranceMatchService {

	/**
	 * Each param holds pk, bd_supplier, controlvalue, contrastvalue, bd_currency, precision and bos_org.
	 * A pk with no rule goes to "failtomatch"; one whose control minus contrast, rounded to precision,
	 * is above its rule's amount goes to "overpks". The bill types and fields are not read.
	 */
	public Map<String, Object> getAllResult(String controlEntity, String contrastEntity, String controlField,
			String contrastField, List<Map<String, Object>> params) {
		List<String> overpks = new ArrayList<>();
		List<String> failtomatch = new ArrayList<>();
		for (Map<String, Object> param : params) {
			String pk = (String) param.get("pk");
			QFilter[] filters = {new QFilter("org", "=", param.get("bos_org")),
					new QFilter("supplier", "=", param.get("bd_supplier")),
					new QFilter("currency", "=", param.get("bd_currency"))};
			try (DataSet rules = QueryServiceHelper.queryDataSet(getClass().getName(), "ap_tolerance", "amount", filters, null)) {
				Iterator<Row> rule = rules.iterator();
				if (!rule.hasNext()) {
					failtomatch.add(pk);
					continue;
				}
				BigDecimal excess = ((BigDecimal) param.get("controlvalue")).subtract((BigDecimal) param.get("contrastvalue"));
				Integer precision = (Integer) param.get("precision");
				if (precision != null) {
					excess = excess.setScale(precision, RoundingMode.HALF_UP);
				}
				if (excess.compareTo(rule.next().getBigDecimal("amount")) > 0) {
					overpks.add(pk);
				}
			}
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("overpks", overpks);
		result.put("failtomatch", failtomatch);
		return result;
	}
}
