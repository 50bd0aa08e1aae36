/*
 * Checks outsourced purchase orders (entity sctm_scpo) against their payment bills, using two
 * separate public entry points. verifyPayPrePayAmount totals the negated refund amounts per order
 * from the refund rows it is given. It then loads those orders' prepayment entries through
 * queryPo, and compareAmount reports the first order whose linked amounts break its prepaid
 * amounts, as a code/errorInfo map. payBillOverPayValService runs payment bill maps through a
 * chain of steps that keeps one CoreBillInfo per "settleOrg_orderId_payee" key. The chain totals
 * each bill's net amounts, drops keys whose order allows overpayment, adds amounts already paid,
 * drops keys within the order's tax-inclusive total, and asks the fi/ap tolerance service which
 * keys still exceed it. Each step reads fields that earlier steps filled in, so the order of the
 * calls must be kept.
 */
package kd.scmc.sctm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.DateUtils;

/**
 * 委外采购订单，财务校验服务
 */
public class SctmPoFiValidateService {
	
private static final Log log = LogFactory.getLog(SctmPoFiValidateService.class);	
/**
 * Records each public method's input, serialised as JSON, before any validation runs, so null and
 * empty inputs are logged too.
 */
private static final TrackLogService trackLog = new TrackLogService(SctmPoFiValidateService.class, "sctm");
	
	/**
	 * 校验委外采购订单是否允许关联的付款单超额关联
	 * @param paramList 退款信息
	 * @return 错误信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> verifyPayPrePayAmount(List<Map<String, Object>> paramList){
		// Checks refund rows against the linked order's prepayment entries. Only rows whose
		// sourceBillType and coreBillType are both sctm_scpo, whose paymentBizType is "202", and
		// which have a coreBillId, coreBillEntryId and refundAmt are used. Returns code "0" with
		// empty errorInfo when nothing fails, and code "1" with a message otherwise.
		trackLog.startInfo(SerializationUtils.toJsonString(paramList));
		Map<String, String> result = new HashMap<>(3);
		// The default result means the check passed; it is returned unchanged for null, empty or
		// fully filtered input.
		result.put("code", "0");
		result.put("errorInfo", "");
		if(paramList == null || paramList.isEmpty()) {
			return result;
		}
		Set<Long> payEntryIdSet = new HashSet<>(10);
		Map<Long, BigDecimal> refundPoAndAmount = new HashMap<>(10);
		for(Map<String, Object> param : paramList) {
			if(param == null || param.isEmpty()) {continue;}
			Object sourceBillType = param.get("sourceBillType");
			if(sourceBillType == null || !"sctm_scpo".equals(sourceBillType)) {continue;}//父单据
			Object paymentBizType = param.get("paymentBizType");
			if(paymentBizType == null || !"202".equals(paymentBizType)) {continue;}
			Object coreBillType = param.get("coreBillType");
			if(coreBillType == null || !"sctm_scpo".equals(coreBillType)) {continue;}//原单
			Object coreBillId = param.get("coreBillId");
			Object coreBillEntryId = param.get("coreBillEntryId");
			Object refundAmt = param.get("refundAmt");
			if(coreBillId == null || coreBillEntryId == null || refundAmt == null) {continue;}
			// coreBillId and coreBillEntryId are cast to Long below, so callers must pass Long
			// values or a ClassCastException is raised.
			BigDecimal billSumrefundAmt = refundPoAndAmount.get(coreBillId) == null ? 
					BigDecimal.ZERO : refundPoAndAmount.get(coreBillId);
			// refundAmt may come as any type whose toString parses as a number, for example the
			// String "30.5"; other text makes the BigDecimal constructor throw
			// NumberFormatException.
			BigDecimal refundAmtDecimal = refundAmt instanceof BigDecimal ? (BigDecimal)refundAmt 
					: new BigDecimal(refundAmt.toString());//退款金额
			// Refunds are stored negated. For example, refunds of 30 and 20 on order 1 give
			// refundPoAndAmount {1: -50}, which compareAmount later adds to the linked amount.
			billSumrefundAmt = billSumrefundAmt.add(refundAmtDecimal.negate());//单据总退款金额
			refundPoAndAmount.put((Long)coreBillId, billSumrefundAmt);
			payEntryIdSet.add((Long)coreBillEntryId);
		}
		if(payEntryIdSet.isEmpty() || refundPoAndAmount.isEmpty()) {return result;}//无委外采购订单的数据
		// Looks up by pay-entry id rather than order id, so only the entries named in the refund
		// rows count toward each order's sums.
		Map<Long, Map<String, Object>> poInfoMap = queryPo(payEntryIdSet, "sctm_scpo");
		// An empty result means none of the named entries still exist as prepayment entries, which
		// is reported as an error rather than passed.
		if(poInfoMap.isEmpty()) {
			//委外采购订单的数据已不存在，请检查。
			String msg = ResManager.loadKDString("委外采购订单的数据已不存在，请检查。", 
					"SctmPoFiValidateService_0", "scmc-sctm-mservice", new Object[0]);
			result.put("code", "1");
			result.put("errorInfo", msg);
			return result;
		}
		String errormsg = compareAmount(refundPoAndAmount, poInfoMap);//校验是否超额关联
		if(StringUtils.isNotBlank(errormsg)) {
			result.put("code", "1");result.put("errorInfo", errormsg);
		}
		return result;
	}
	
	/**
	 * 构建委外采购订单的付款信息和允许关联付款时是否允许超额
	 * @param payEntryIdSet 委外采购订单付款分录id集合
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, Object>> queryPo(Set<Long> payEntryIdSet,String scpoEntity){
		Map<Long, Map<String, Object>> result = new HashMap<>(10);
		QFilter poPayEntryIdFilter = new QFilter("billentry_pay.id", "in", payEntryIdSet);
		QFilter isPrePayFilter = new QFilter("billentry_pay.isprepay", "=", true);
		// The DataSet is closed by try-with-resources, including when iteration throws.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), scpoEntity, 
				"id,isallowoverpay,billentry_pay.id as payentryid , "
				+ "billentry_pay.payamount as prepayamount"
				+ ", billentry_pay.joinpayamount as joinpayamount",
				new QFilter[] {isPrePayFilter,poPayEntryIdFilter}, null);){
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				Long id = row.getLong("id");
				Map<String, Object> poInfo = result.get(id);
				HashMap<Long, Map<String, BigDecimal>> payEntryInfos;
				// isallowoverpay is taken from the first row seen for an order; later rows only
				// add pay entries.
				if (poInfo == null) {
					poInfo = new HashMap<>(6);
					poInfo.put("isallowoverpay", row.getBoolean("isallowoverpay"));
					payEntryInfos = new HashMap<>();
					
				} else {
					payEntryInfos = (HashMap<Long, Map<String, BigDecimal>>) poInfo.get("payentryinfo");
				}
				Map<String, BigDecimal> payEntryInfo = new HashMap<>(3);
				payEntryInfo.put("prepayamount", row.getBigDecimal("prepayamount"));
				payEntryInfo.put("joinpayamount", row.getBigDecimal("joinpayamount"));
				payEntryInfos.put(row.getLong("payentryid"), payEntryInfo);
				poInfo.put("payentryinfo", payEntryInfos);
				result.put(id, poInfo);
			}
		}
		return result;
	}
	
	/**
	 * 比较收款单关联金额是否大于委外采购订单的已付款金额
	 * @param refundPoAndAmount 采购订单的退款金额
	 * @param poInfoMap 采购订单的付款信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String compareAmount(Map<Long, BigDecimal> refundPoAndAmount, Map<Long, Map<String, Object>> poInfoMap) {
		for (Entry<Long, Map<String, Object>> poInfoEntry : poInfoMap.entrySet()) {
			Long poId = poInfoEntry.getKey();
			Map<String, Object> poInfo = poInfoEntry.getValue();
			Object isallowoverpay = poInfo.get("isallowoverpay");
			if (isallowoverpay instanceof Boolean && (boolean) isallowoverpay) {continue;}
			BigDecimal sumJoinPayAmount = BigDecimal.ZERO;
			BigDecimal sumPayAmount = BigDecimal.ZERO;
			Map<Long, Map<String, BigDecimal>> payentryinfo = (Map<Long, Map<String, BigDecimal>>) poInfo.get("payentryinfo");
			if(payentryinfo != null && !payentryinfo.isEmpty()) {
				for (Entry<Long, Map<String, BigDecimal>> entry : payentryinfo.entrySet()) {
					Map<String, BigDecimal> onePayEntry = entry.getValue();
					BigDecimal prepayamount = onePayEntry.get("prepayamount");
					BigDecimal joinpayamount = onePayEntry.get("joinpayamount");
					// prepayamount and joinpayamount are read without null checks, so a null in
					// either column raises NullPointerException here.
					if(joinpayamount.compareTo(BigDecimal.ZERO) < 0 ) {
						//收款单关联的付款单反写委外采购订单数据异常：关联付款金额小于零，不允许取消退款退票。
						return ResManager.loadKDString("收款单关联的付款单反写委外采购订单数据异常：关联付款金额小于零，不允许取消退款退票。", 
								"SctmPoFiValidateService_1", "scmc-sctm-mservice", new Object[0]);
					}
					if(prepayamount.compareTo(joinpayamount) < 0) {
						//收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。
						return ResManager.loadKDString("收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。", 
								"SctmPoFiValidateService_3", "scmc-sctm-mservice", new Object[0]);
					}
					sumJoinPayAmount = sumJoinPayAmount.add(joinpayamount);
					sumPayAmount = sumPayAmount.add(prepayamount);
				}
			}
			// An order with no refund total, which cannot normally happen because both maps come
			// from the same rows, is treated as zero refund.
			BigDecimal sumRefundAmt = refundPoAndAmount.get(poId) == null ? BigDecimal.ZERO :
				refundPoAndAmount.get(poId);
			// Example: prepay 100, join 80, refund rows totalling 50 (stored as -50) give -50 + 80
			// = 30, which is not above 100, so the order passes.
			BigDecimal result = sumRefundAmt.add(sumJoinPayAmount);
			if(result.compareTo(sumPayAmount) > 0) {
				//收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。
				return ResManager.loadKDString("收款单关联的付款单反写委外采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。", 
						"SctmPoFiValidateService_3", "scmc-sctm-mservice", new Object[0]);
			}
		}
		return null;
	}
	
	/**
	 * 校验委外采购是否允许超额付款
	 * @param params 付款单信息
	 * @return 错误信息
	 */
	public Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params) {
		// Returns payBillId -> error message for payment bills that push an order over its
		// tax-inclusive total beyond tolerance. Returns an empty map when there is nothing to
		// check, but null when no order info is found and when no key exceeds tolerance, so
		// callers must handle both.
		trackLog.startInfo(SerializationUtils.toJsonString(params));
		Map<Long, String> result = new HashMap<>(10);
		if(params == null || params.isEmpty()) {return result;}
		List<Map<String, Object>> payBills = getValidPayBills(params);
		if(payBills.isEmpty()) {return result;}
		Map<Long, Set<Long>> queryScPoIds = new HashMap<>(10);
		// Besides returning the per-key totals, this fills queryScPoIds with every referenced
		// order id, which the order query below needs.
		Map<String, CoreBillInfo> coreBillIdInfoMap = getCoreBillDemAndAmount(payBills,queryScPoIds);
		if(coreBillIdInfoMap.isEmpty()) {return result;}
		SctmPoServiceImpl queryService = new SctmPoServiceImpl();
		List<Map<String, Object>> queryScPoInfo = queryService.queryOverPayParamAndAmount(queryScPoIds);
		if(queryScPoInfo == null || queryScPoInfo.isEmpty()) {return null;}
		// filterCoreBillInfo must run before addCoreBillPaidAmount because it sets
		// coreBillCreateTime, which the paid-amount query uses as its lower date bound.
		coreBillIdInfoMap = filterCoreBillInfo(coreBillIdInfoMap, queryScPoInfo);
		if(coreBillIdInfoMap.isEmpty()) {return result;}
		coreBillIdInfoMap = addCoreBillPaidAmount(coreBillIdInfoMap);
		// Cheap local filter before the remote tolerance call; only keys already above the plain
		// total are sent for tolerance matching.
		coreBillIdInfoMap = filterOverPayCoreInfo(coreBillIdInfoMap);
		if(coreBillIdInfoMap.isEmpty()) {return result;}
		coreBillIdInfoMap = processTolerance(coreBillIdInfoMap);
		if(coreBillIdInfoMap.isEmpty()) {return null;}
		return buildErrorMsg(coreBillIdInfoMap);
	}
	
	/**
	 * 构建含错误信息的map：key为付款单id,value为错误信息
	 * @param coreBillIdInfoMap
	 * @return
	 */
	private Map<Long, String> buildErrorMsg(Map<String, CoreBillInfo> coreBillIdInfoMap) {
		Map<Long, String> result = new HashMap<>(10);
		for (CoreBillInfo coreBillInfo : coreBillIdInfoMap.values()) {
			// %1$s is filled with the pay bill number and %2$s with the order number.
			result.put(coreBillInfo.getPayBillId(), 
					//单据编号%1$s，按委外采购订单查询的付款单累计付款金额超过委外采购订单%2$s的价税合计，提交失败，请检查。
					String.format(ResManager.loadKDString("单据编号%1$s，按委外采购订单查询的付款单累计付款金额超过委外采购订单%2$s的价税合计，提交失败，请检查。", 
							"SctmPoFiValidateService_4", "scmc-sctm-mservice", new Object[0]), 
							coreBillInfo.getPayBillNo(),coreBillInfo.getCoreBillNo()));
		}
		return result;
	}
	
	/**
	 * 付款单和已付款金额的校验要考虑误差，未超出误差，则视为不超额
	 * @param coreBillIdInfoMap 委外采购和付款单的信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, CoreBillInfo> processTolerance(Map<String, CoreBillInfo> coreBillIdInfoMap) {
		Set<String> overToleranceId = new HashSet<>(16);
		List<Map<String, Object>> params = new ArrayList<>(16);
		Iterator<Entry<String, CoreBillInfo>> iterator = coreBillIdInfoMap.entrySet().iterator();
		Map<Long, Long> supplierMasterIdMap = new HashMap<>(10);
		Map<Long, Integer> currencyPrecisionMap = new HashMap<>(10);
		// Fills both lookup maps in one cached load, so each param below only does map lookups. A
		// supplier or currency missing from the cache leaves null for bd_supplier or precision.
		addSupplierMasterIdAndCurrencyPrecision(coreBillIdInfoMap,supplierMasterIdMap,currencyPrecisionMap);
		while (iterator.hasNext()) {
			Entry<String, CoreBillInfo> next = iterator.next();
			CoreBillInfo coreBillInfo = next.getValue();
			String key = next.getKey();
			BigDecimal paidAmount = coreBillInfo.getPaidAmount();
			BigDecimal currentAmount = coreBillInfo.getCurrentAmount();
			BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount();
			Map<String, Object> param = new HashMap<>(10);
			param.put("pk", key);
			// The tolerance service receives the supplier's master id, not the order's supplier
			// id.
			param.put("bd_supplier", supplierMasterIdMap.get(coreBillInfo.getCoreBillReceiveSupplierId()));
			param.put("controlvalue", paidAmount.add(currentAmount));
			param.put("contrastvalue", coreTotalAllAmount);
			param.put("bd_currency", coreBillInfo.getCoreBillSettleCurrency());
			param.put("precision", currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency()));
			param.put("bos_org", coreBillInfo.getCoreBillSettleOrgId());
			params.add(param);
		}
		if(params.isEmpty()) {return coreBillIdInfoMap;}
		Map<String, Object> results = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ap", 
				"ToleranceMatchService", "getAllResult", new Object[] {"cas_paybill","sctm_scpo", "e_payableamt", "totalallamount", params});
		List<String> overpks = (List<String>) results.get("overpks");
		List<String> failtomatch  = (List<String>) results.get("failtomatch");
		//overpks：超额
		if(overpks != null && !overpks.isEmpty()) {overToleranceId.addAll(overpks);}
		//failtomatch：未匹配到容差，按原金额比较
		if(failtomatch != null && !failtomatch.isEmpty()) {
			// Keys the service could not match to a tolerance rule are compared without tolerance,
			// with nulls as zero. For example, paid 70 + current 40 = 110 > total 100 counts as
			// over.
			for (String failMatch : failtomatch) {
				CoreBillInfo coreBillInfo = coreBillIdInfoMap.get(failMatch);
				BigDecimal paidAmount = coreBillInfo.getPaidAmount() == null ? BigDecimal.ZERO : coreBillInfo.getPaidAmount();
				BigDecimal currentAmount = coreBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCurrentAmount();
				BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount() == null ? 
						BigDecimal.ZERO : coreBillInfo.getCoreTotalAllAmount();
				if(paidAmount.add(currentAmount).compareTo(coreTotalAllAmount) > 0) {
					overToleranceId.add(failMatch);
				}
			}
		}
		// Removes every key not found over tolerance, so an empty map afterwards means every
		// remaining payment fits within tolerance.
		retainCoreBillInfo(overToleranceId, coreBillIdInfoMap);
		return coreBillIdInfoMap;
	}
	
	/**
	 * 给委外采购订单信息中添加供应商的主数据id和币别精度
	 * @param coreBillIdInfoMap 付款单和委外采购信息Map
	 */
	private void addSupplierMasterIdAndCurrencyPrecision(Map<String, CoreBillInfo> coreBillIdInfoMap,
			Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
		// Collects distinct supplier and currency ids from all keys, so each is loaded once
		// however many keys share it.
		Set<Long> supplierIds = new HashSet<>(10);
		Set<Long> currencyIds = new HashSet<>(10);
		coreBillIdInfoMap.values().forEach(coreBillInfo -> {
			supplierIds.add(coreBillInfo.getCoreBillReceiveSupplierId());
			currencyIds.add(coreBillInfo.getCoreBillSettleCurrency());});
		Map<Object, DynamicObject> supplierDB = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
				new QFilter[]{new QFilter("id", "in", supplierIds)});
		Map<Object, DynamicObject> currencyDB = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,amtprecision",
				new QFilter[]{new QFilter("id", "in", currencyIds)});
		if(supplierDB != null && !supplierDB.isEmpty()) {
			supplierDB.values().forEach(supplier -> supplierMasterIdMap.put(supplier.getLong("id"), 
					supplier.getLong("masterid")));
		}
		if(currencyDB != null && !currencyDB.isEmpty()) {
			currencyDB.values().forEach(currency -> currencyPrecisionMap.put(currency.getLong("id"), 
					currency.getInt("amtprecision")));
		}
	}

	/**
	 * 过滤委外采购订单信息是否超出价税合计
	 * @param coreBillIdInfo 委外采购和付款单的信息
	 */
	private Map<String, CoreBillInfo> filterOverPayCoreInfo(Map<String, CoreBillInfo> coreBillIdInfo) {
		Iterator<Entry<String, CoreBillInfo>> iterator = coreBillIdInfo.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, CoreBillInfo> next = iterator.next();
			CoreBillInfo coreBillInfo = next.getValue();
			BigDecimal paidAmount = coreBillInfo.getPaidAmount();
			BigDecimal currentAmount = coreBillInfo.getCurrentAmount();
			BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount();
			if (paidAmount != null && currentAmount != null && coreTotalAllAmount != null) {
				if(coreTotalAllAmount.compareTo(paidAmount.add(currentAmount)) >= 0) {
					iterator.remove();
				} 
			}
		}
		return coreBillIdInfo;
	}
	
	/**
	 * 加入委外采购单的累计付款金额
	 * @param coreBillIdInfoMap 委外采购和付款单的信息
	 */
	private Map<String, CoreBillInfo> addCoreBillPaidAmount(Map<String, CoreBillInfo> coreBillIdInfoMap) {
		Set<Long> coreBillIdSet = new HashSet<>(10);
		Date earliestCoreBillCreateTime = null;
		// Finds the earliest order creation time across all keys, so one query with a single date
		// bound covers every order.
		for (CoreBillInfo coreBillInfo : coreBillIdInfoMap.values()) {
			coreBillIdSet.add(coreBillInfo.getCoreBillId());
			Date coreBillCreateTime = coreBillInfo.getCoreBillCreateTime();
			if(coreBillCreateTime == null) {continue;}
			if(earliestCoreBillCreateTime == null) {earliestCoreBillCreateTime = coreBillCreateTime;continue;}
			if(coreBillCreateTime.before(earliestCoreBillCreateTime)) {earliestCoreBillCreateTime = coreBillCreateTime;}
		}
		Map<String, BigDecimal> payBillPaidAmount = queryPayBillPaidAmount(coreBillIdSet,earliestCoreBillCreateTime);
		for (Entry<String, CoreBillInfo> entry : coreBillIdInfoMap.entrySet()) {
			String demKey = entry.getKey();
			CoreBillInfo coreBillInfo = entry.getValue();
			BigDecimal paidAmount = payBillPaidAmount.get(demKey) == null ? BigDecimal.ZERO :
				payBillPaidAmount.get(demKey);
			coreBillInfo.setPaidAmount(paidAmount);
		}
		return coreBillIdInfoMap;
	}
	
	/**
	 * 获取委外采购对应的付款单已付款金额
	 * @param coreBillIdSet 委外采购订单id集合
	 * @param earliestCoreBillCreateTime 委外采购订单集合中最早的一次创建时间
	 * @return 付款已付款金额
	 */
	private Map<String, BigDecimal> queryPayBillPaidAmount(Set<Long> coreBillIdSet, Date earliestCoreBillCreateTime) {
		Map<String, BigDecimal> paidAmount = new HashMap<>(10);
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("entry.e_corebillid", "in", coreBillIdSet));
		filters.add(new QFilter("billstatus", "not in", new String[] {"F", "G", "H", "A"}));
		filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestCoreBillCreateTime)));
		List<String> queryFields = getQueryPayBillField();//需要查询业务模型的字段
		String selectStr = String.join(",", queryFields);//查询字段
		try(DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill", 
				selectStr, filters.toArray(new QFilter[0]), null);){
			// Example: two entries for the same org, order and payee with 100-0 and 50-20 give
			// paidamount 130.
			DataSet sumPaidAmount = payBillDataSet.groupBy(new String[] {"corebillid","settleorg","payee"})
					.sum("e_payableamt-e_refundamt", "paidamount").finish()
					.select("corebillid,settleorg,payee,paidamount");
			for (Row row : sumPaidAmount) {
				Long coreBillId = row.getLong("corebillid");
				Long settleOrgId = row.getLong("settleorg");
				Long payee = row.getLong("payee");
				BigDecimal paidamount = row.getBigDecimal("paidamount");
				paidAmount.put(getValidDemKey(settleOrgId,coreBillId,payee), paidamount);
			}
		}
		return paidAmount;
	}
	
	/**
	 * 获取付款单的查询字段
	 * @return 查询字段
	 */
	private List<String> getQueryPayBillField(){
		List<String> keys = new ArrayList<>(10);
		keys.add("entry.e_corebillid as corebillid");
		keys.add("entry.settleorg as settleorg");
		keys.add("entry.e_payableamt as e_payableamt");
		keys.add("entry.e_refundamt as e_refundamt");
		keys.add("payee");
		return keys;
	}
	
	/**
	 * 获取委外采购与付款单对应的付款金额
	 * @param payBills 付款单信息
	 * @return 委外采购订单与对应的付款金额
	 */
	private Map<String, CoreBillInfo> getCoreBillDemAndAmount(List<Map<String, Object>> payBills, 
			Map<Long, Set<Long>> queryScPoIds){
		Map<String, CoreBillInfo> coreBillDemAndPayAmountMap = new HashMap<>(10);
		for (Map<String, Object> payBill : payBills) {
			if(payBill == null) {continue;}
			Long payBillId 													= (Long)payBill.get("id");
			// payee is known to be non-zero here because getValidPayBills has already dropped
			// bills without one, so the key built below is never null.
			Long payee 														= (Long) payBill.get("payee");
			String payBillNo 											= (String)payBill.get("billno");
			List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)payBill.get("entry");
			if(payBillEntry == null || payBillEntry.isEmpty()) {continue;}
			for (Map<String, Object> payBillRow : payBillEntry) {
				String coreBillEntity 									= (String)payBillRow.get("e_corebilltype");
				if(coreBillEntity == null || !"sctm_scpo".equals(coreBillEntity)) {continue;}
				Long coreBillId 												= (Long)payBillRow.get("e_corebillid");
				if(coreBillId == null || coreBillId == 0) {continue;}
				BigDecimal payableAmt							= (BigDecimal)payBillRow.get("e_payableamt");
				BigDecimal refundAmt											= (BigDecimal)payBillRow.get("e_refundamt");
				Long settleOrgId = 0l;
				Object settleorg = payBillRow.get("settleorg");
				if(settleorg != null) {
					// settleorg may arrive as a loaded DynamicObject or as a plain Long id; both
					// give the org's primary key.
					settleOrgId = settleorg instanceof DynamicObject ? (Long) ((DynamicObject)settleorg).getPkValue() : (Long) settleorg;
				}
				if(payableAmt == null || refundAmt == null || settleOrgId == 0) {continue;}
				String validDemKey = getValidDemKey(settleOrgId,coreBillId,payee);
				CoreBillInfo coreBillInfo = coreBillDemAndPayAmountMap.get(validDemKey);
				// A key shared by several pay bills keeps the id and number of the first bill,
				// while currentAmount keeps adding up across all of them.
				if(coreBillInfo == null) {coreBillInfo = new CoreBillInfo(payBillId,payBillNo);}
				BigDecimal currentAmount = coreBillInfo.getCurrentAmount() == null ? 
						BigDecimal.ZERO : coreBillInfo.getCurrentAmount();
				coreBillInfo.setCurrentAmount(currentAmount.add(payableAmt.subtract(refundAmt)));
				if(coreBillInfo.getPayBillId() == null) {coreBillInfo.setPayBillId(payBillId);}
				if(coreBillInfo.getPayBillNo() == null) {coreBillInfo.setPayBillNo(payBillNo);}
				if(coreBillInfo.getCoreBillId() == null) {coreBillInfo.setCoreBillId(coreBillId);}
				if(coreBillInfo.getPayBillNo() == null) {coreBillInfo.setPayBillNo(payBillNo);}
				coreBillDemAndPayAmountMap.put(validDemKey,coreBillInfo);
				// Only the key set is used to name orders to query; the value is always a new
				// empty set.
				queryScPoIds.put(coreBillId, new HashSet<Long>(1));
			}
		}
		return coreBillDemAndPayAmountMap;
	}
	
	/**
	 * 获取有委外采购的付款单
	 * @param params 付款单信息
	 * @return
	 */
	private List<Map<String, Object>> getValidPayBills(List<Map<String, Object>> params){
		List<Map<String, Object>> payBills = new ArrayList<>(10);
		for(Map<String, Object> param : params) {
			if(param == null || param.isEmpty()) {continue;}
			Long payee													= (Long) param.get("payee");
			if(payee == null || payee == 0) {continue;}
			boolean hasCoreBillInfo = false;
			List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)param.get("entry");
			if(payBillEntry == null || payBillEntry.isEmpty()) {continue;}
			for (Map<String, Object> payBillRow : payBillEntry) {
				Long coreBillId 																= (Long)payBillRow.get("e_corebillid");
				if(coreBillId == null || coreBillId == 0) {continue;}
				hasCoreBillInfo = true;
				break;
			}
			if(hasCoreBillInfo) {payBills.add(param);}
		}
		return payBills;
	}
	
	/**
	 * 过滤未关联委外采购的付款单
	 * @param coreBillInfoMap 付款单信息
	 * @param queryScPoInfo 委外采购订单信息
	 * @return 关联委外采购的付款单
	 */
	private Map<String, CoreBillInfo> filterCoreBillInfo(Map<String, CoreBillInfo> coreBillInfoMap,
			List<Map<String, Object>> queryScPoInfo){
		Set<String> poDemKeySet = new HashSet<>(10);
		for(Map<String, Object> poInfo : queryScPoInfo) {
			// isallowoverpay is auto-unboxed below, so each order map must carry a non-null value.
			Boolean isallowoverpay						= (Boolean) poInfo.get("isallowoverpay");
			Long corePoId											= (Long)poInfo.get("billid");
			Long settleCurrency											= (Long)poInfo.get("settlecurrency");
			// Missing supplier or settlement org default to 0, giving keys such as "100_200_0"
			// that can only match a pay bill with the same parts.
			Long corePoReceivesupplier = poInfo.get("receivesupplier") == null ? 0l : (Long) poInfo.get("receivesupplier");
			List<Map<String, Object>> entryinfoList	= (List<Map<String, Object>>)poInfo.get("entryinfo");
			if(entryinfoList == null || entryinfoList.isEmpty()) {continue;}
			Date createtime = (Date)poInfo.get("createtime");
			String coreBillNo = (String)poInfo.get("billno");
			for(Map<String, Object> entry : entryinfoList) {
				Long settleOrg = entry.get("settleorg") == null ? 0l : (Long) entry.get("settleorg");
				BigDecimal amountandtax = entry.get("amountandtax") == null ? BigDecimal.ZERO : (BigDecimal) entry.get("amountandtax");
				String validDemKey = getValidDemKey(settleOrg, corePoId, corePoReceivesupplier);
				poDemKeySet.add(validDemKey);
				if(isallowoverpay) {coreBillInfoMap.remove(validDemKey);continue;}//允许超额付款的直接排除
				CoreBillInfo coreBillInfo = coreBillInfoMap.get(validDemKey);
				if (coreBillInfo == null) {continue;}
				// Example: two entries of order 200 under org 100 with amountandtax 60 and 40 give
				// coreTotalAllAmount 100 for their shared key.
				BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount() == null ? 
						BigDecimal.ZERO : coreBillInfo.getCoreTotalAllAmount();
				coreBillInfo.setCoreTotalAllAmount(coreTotalAllAmount.add(amountandtax));
				if(coreBillInfo.getCoreBillNo()== null) {coreBillInfo.setCoreBillNo(coreBillNo);}
				if(coreBillInfo.getCoreBillCreateTime() == null) {coreBillInfo.setCoreBillCreateTime(createtime);}
				if(coreBillInfo.getCoreBillSettleCurrency() == null) {coreBillInfo.setCoreBillSettleCurrency(settleCurrency);}
				if(coreBillInfo.getCoreBillReceiveSupplierId() == null) {coreBillInfo.setCoreBillReceiveSupplierId(corePoReceivesupplier);}
				if(coreBillInfo.getCoreBillSettleOrgId() == null) {coreBillInfo.setCoreBillSettleOrgId(settleOrg);}
			}
		}
		// When no order entry produced a key, the map is returned without this filter.
		if(!poDemKeySet.isEmpty() && !coreBillInfoMap.isEmpty()) {coreBillInfoMap = retainCoreBillInfo(poDemKeySet,coreBillInfoMap);}
		return coreBillInfoMap;
	}
	
	/**
	 * 过滤委外采购结算组织、供应商、以及原单的付款单信息
	 * @param poDemKeySet 委外采购的结算组织、供应商、单据id
	 * @param coreBillInfoMap 所有的原单
	 * @return 过滤后的原单
	 */
	private Map<String, CoreBillInfo> retainCoreBillInfo(Set<String> poDemKeySet,Map<String, CoreBillInfo> coreBillInfoMap){
		Iterator<Entry<String, CoreBillInfo>> iterator = coreBillInfoMap.entrySet().iterator();
		while(iterator.hasNext()) {
			String coreDemKey = iterator.next().getKey();
			if(!poDemKeySet.contains(coreDemKey)) {iterator.remove();}
		}
		return coreBillInfoMap;
	}
	
	/**
	 * 获取有效的原单关键信息：结算组织_原单id_委外采购的供应商
	 * @param settleOrgId 结算组织id
	 * @param billId 原单id
	 * @param receivesupplierId 委外采购的供应商id
	 * @return 原单结算组织_原单id_委外采购的供应商
	 */
	private String getValidDemKey(Long settleOrgId, Long billId, Long receivesupplierId) {
		if(settleOrgId ==null || billId == null || receivesupplierId == null) {return null;}
		StringBuilder sb = new StringBuilder();
		sb.append(settleOrgId).append('_').append(billId).append('_').append(receivesupplierId);
		return sb.toString();
	}
	
	/**
	 * Holds the state for one "settleOrg_orderId_payee" key as it moves through the overpayment
	 * chain. Pay bill fields and currentAmount are set from the submitted bills. The order fields
	 * and coreTotalAllAmount come from filterCoreBillInfo, and paidAmount comes from
	 * addCoreBillPaidAmount.
	 */
	static class CoreBillInfo{
		private String payBillNo;
		private Long payBillId;
		/**
		 * Sum of payable minus refund over the submitted pay bill rows for this key.
		 */
		private BigDecimal currentAmount;//当前单据已付款金额
		/**
		 * Net amount already recorded on stored payment bills for this key.
		 */
		private BigDecimal paidAmount;//委外采购累计付款金额
		private Long coreBillId;//委外采购单据id
		private Long coreBillSettleOrgId;//委外采购单据结算组织id
		private Long coreBillReceiveSupplierId;//委外采购单据的供应商
		private String coreBillNo;//委外采购单据编号
		/**
		 * Order settlement currency id, used to look up amount precision for the tolerance
		 * service.
		 */
		private Long coreBillSettleCurrency;
		/**
		 * Sum of amountandtax over the order entries whose key equals this one.
		 */
		private BigDecimal coreTotalAllAmount;
		/**
		 * Order creation time; the earliest across all keys sets the lower date bound of the
		 * paid-amount query.
		 */
		private Date coreBillCreateTime;
		
		public CoreBillInfo(Long payBillId, String payBillNo) {
			super();
			this.payBillId = payBillId;
			this.payBillNo = payBillNo;
		}
		public Long getPayBillId() {return payBillId;}

		public Long getCoreBillSettleCurrency() {return coreBillSettleCurrency;}
		public void setCoreBillSettleCurrency(Long coreBillSettleCurrency) {this.coreBillSettleCurrency = coreBillSettleCurrency;}
		public Date getCoreBillCreateTime() {return coreBillCreateTime;}
		public void setCoreBillCreateTime(Date coreBillCreateTime) {this.coreBillCreateTime = coreBillCreateTime;}
		public void setPayBillId(Long payBillId) {this.payBillId = payBillId;}

		public Long getCoreBillReceiveSupplierId() {return coreBillReceiveSupplierId;}
		public void setCoreBillReceiveSupplierId(Long coreBillReceiveSupplierId) {this.coreBillReceiveSupplierId = coreBillReceiveSupplierId;}
		public String getPayBillNo() {return payBillNo;}
		public void setPayBillNo(String payBillNo) {this.payBillNo = payBillNo;}
		public BigDecimal getCurrentAmount() {return currentAmount;}
		public void setCurrentAmount(BigDecimal currentAmount) {this.currentAmount = currentAmount;}
		public BigDecimal getPaidAmount() {return paidAmount;}
		public void setPaidAmount(BigDecimal paidAmount) {this.paidAmount = paidAmount;}
		public Long getCoreBillId() {return coreBillId;}
		public void setCoreBillId(Long coreBillId) {this.coreBillId = coreBillId;}
		public String getCoreBillNo() {return coreBillNo;}
		public void setCoreBillNo(String coreBillNo) {this.coreBillNo = coreBillNo;}
		public BigDecimal getCoreTotalAllAmount() {return coreTotalAllAmount;}
		public void setCoreTotalAllAmount(BigDecimal coreTotalAllAmount) {this.coreTotalAllAmount = coreTotalAllAmount;}
		public Long getCoreBillSettleOrgId() {return coreBillSettleOrgId;}
		public void setCoreBillSettleOrgId(Long coreBillSettleOrgId) {this.coreBillSettleOrgId = coreBillSettleOrgId;}
		
	}
	
}
