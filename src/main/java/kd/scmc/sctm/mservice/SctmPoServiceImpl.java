/*
 * Gathers the price-tax totals of the orders whose ids are the argument's keys, merging the rows
 * one order yields into one map per order. The header values come from that order's first row, and
 * each row adds one entry line's settle org and amount to the order's entryinfo list.
 */
package kd.scmc.sctm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外采购订单服务
 */
public class SctmPoServiceImpl {

	/**
	 * 查询委外采购订单的超额付款参数和价税合计
	 * @param scPoIds 委外采购订单id（key）
	 * @return 每张委外采购订单一个map：billid,billno,isallowoverpay,settlecurrency,receivesupplier,createtime,
	 * entryinfo（每行分录的settleorg和amountandtax）
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> scPoIds) {
		// A LinkedHashMap keyed by id merges the rows of one order and keeps orders in the order
		// their first row arrives, which the returned list follows.
		Map<Long, Map<String, Object>> result = new LinkedHashMap<>(10);
		// Only the ids are read here; the Set values under each key are not used.
		QFilter poIdFilter = new QFilter("id", "in", scPoIds.keySet());
		// Try-with-resources closes the DataSet even when reading a row throws.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
				"id,billno,isallowoverpay,settlecurrency,receivesupplier,createtime,"
				+ "billentry.settleorg as settleorg,billentry.amountandtax as amountandtax",
				new QFilter[] {poIdFilter}, null);){
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				Long id = row.getLong("id");
				Map<String, Object> poInfo = result.get(id);
				// Header fields are stored only from an order's first row; later rows of the same
				// id only append to entryinfo.
				if (poInfo == null) {
					poInfo = new HashMap<>(10);
					poInfo.put("billid", id);
					poInfo.put("billno", row.getString("billno"));
					// A null flag is stored as false, so callers always get a non-null Boolean.
					poInfo.put("isallowoverpay", Boolean.TRUE.equals(row.getBoolean("isallowoverpay")));
					poInfo.put("settlecurrency", row.getLong("settlecurrency"));
					poInfo.put("receivesupplier", row.getLong("receivesupplier"));
					poInfo.put("createtime", row.getDate("createtime"));
					poInfo.put("entryinfo", new ArrayList<Map<String, Object>>(10));
					result.put(id, poInfo);
				}
				// An order with lines of 400 and 600 yields two rows, so its entryinfo becomes two
				// maps carrying 400 and 600.
				Map<String, Object> entryInfo = new HashMap<>(3);
				entryInfo.put("settleorg", row.getLong("settleorg"));
				entryInfo.put("amountandtax", row.getBigDecimal("amountandtax"));
				((List<Map<String, Object>>) poInfo.get("entryinfo")).add(entryInfo);
			}
		}
		return new ArrayList<>(result.values());
	}
}
