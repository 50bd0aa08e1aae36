/*
 * Checks payBillOverPayValService, which takes pay bills as maps and returns a map from a failing
 * bill's id to its message. Before each test the store is refilled with the same PO, supplier,
 * currency and paid bill. The cases then vary the payee, settle org, bill status, dates, the
 * over-pay flag and a tolerance rule.
 */
package kd.scmc.sctm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** A PO of 400 + 600 in settle org 10 for supplier 300 (master id 3000), with 600 already paid. */
class PayBillOverPayValServiceTest {

	private final SctmPoFiValidateService service = new SctmPoFiValidateService();

	@BeforeEach
	void savePoAndPaidBill() {
		// Store is static and shared by all tests, so clearing it first keeps bills saved by one
		// test, such as the tolerance rule, out of the next.
		Store.clear();
		savePo(false);
		Store.save("bd_supplier", Map.of("id", 300L, "masterid", 3000L));
		Store.save("bd_currency", Map.of("id", 7L, "amtprecision", 2));
		// paid at 00:00 of the day the PO was created at 10:30
		savePaidBill(500L, "C", date(1, 0), "600");
	}

	/**
	 * GregorianCalendar is lenient by default, so day 0 rolls back to the last day of the month
	 * before.
	 */
	private static Date date(int day, int hour) {
		return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 0).getTime();
	}

	/**
	 * Calling this again replaces the saved PO, because Store.save swaps out a bill with the same
	 * id, 100.
	 */
	private static void savePo(boolean allowOverPay) {
		Map<String, Object> po = new HashMap<>();
		po.put("id", 100L);
		po.put("billno", "SCPO-1");
		po.put("isallowoverpay", allowOverPay);
		po.put("settlecurrency", 7L);
		po.put("receivesupplier", 300L);
		po.put("createtime", date(1, 10));
		po.put("billentry", List.of(Map.of("settleorg", 10L, "amountandtax", new BigDecimal("400")),
				Map.of("settleorg", 10L, "amountandtax", new BigDecimal("600"))));
		Store.save("sctm_scpo", po);
	}

	/**
	 * Each paid bill has one entry line against PO 100 and org 10, with payee 300 and a zero
	 * refund.
	 */
	private static void savePaidBill(long id, String status, Date bizDate, String amount) {
		Map<String, Object> entry = Map.of("e_corebillid", 100L, "settleorg", 10L,
				"e_payableamt", new BigDecimal(amount), "e_refundamt", BigDecimal.ZERO);
		Store.save("cas_paybill", Map.of("id", id, "billstatus", status, "bizdate", bizDate,
				"payee", 300L, "entry", List.of(entry)));
	}

	/**
	 * settleOrg is an Object so a test can pass either a Long id or a DynamicObject. Every bill
	 * built here is id 501 with bill number PAY-2.
	 */
	private static Map<String, Object> payBill(long payee, Object settleOrg, String amount) {
		Map<String, Object> entry = new HashMap<>();
		entry.put("e_corebilltype", "sctm_scpo");
		entry.put("e_corebillid", 100L);
		entry.put("settleorg", settleOrg);
		entry.put("e_payableamt", new BigDecimal(amount));
		entry.put("e_refundamt", BigDecimal.ZERO);
		return Map.of("id", 501L, "billno", "PAY-2", "payee", payee, "entry", List.of(entry));
	}

	/**
	 * The service may return null or an empty map for a pass, and this accepts both.
	 */
	private static void assertNoError(Map<Long, String> result) {
		assertTrue(result == null || result.isEmpty(), String.valueOf(result));
	}

	@Test
	void payBillOverPoTotalIsRejected() {
		// 450 alone is below the total of 1000, so this rejection also shows that the setup's 600,
		// dated 00:00 of the PO's day, is counted: 450 + 600 = 1050.
		Map<Long, String> result = service.payBillOverPayValService(List.of(payBill(300L, 10L, "450")));
		assertEquals(1, result.size());
		assertTrue(result.get(501L).startsWith("单据编号PAY-2，"), result.get(501L));
		assertTrue(result.get(501L).contains("委外采购订单SCPO-1的价税合计"), result.get(501L));
	}

	@Test
	void payBillsThatPass() {
		// 400 + 600 = 1000 equals the total and passes; comparing with Map.of() shows the result
		// here is an empty map, not null.
		assertEquals(Map.of(), service.payBillOverPayValService(List.of(payBill(300L, 10L, "400"))));
		// a payee other than the PO's supplier, or another settle org, matches no PO group
		assertNoError(service.payBillOverPayValService(List.of(payBill(301L, 10L, "450"))));
		assertNoError(service.payBillOverPayValService(List.of(payBill(300L, 11L, "450"))));
		// With over-pay allowed on the PO, the same 450 that was rejected before passes.
		savePo(true);
		assertNoError(service.payBillOverPayValService(List.of(payBill(300L, 10L, "450"))));
	}

	@Test
	void paidAmountLeavesOutBillsInStatusAAndBeforeThePoDay() {
		// If this status A bill were counted, 400 + 600 + 500 would exceed 1000 and the call below
		// would return an error.
		savePaidBill(502L, "A", date(2, 9), "500");
		// day 0 of December: 23:00 on 30 November, the evening before the PO was created
		savePaidBill(503L, "C", date(0, 23), "500");
		assertEquals(Map.of(), service.payBillOverPayValService(List.of(payBill(300L, 10L, "400"))));
	}

	@Test
	void toleranceRuleOfTheSupplierMasterId() {
		// The rule is keyed by the supplier's master id 3000, not the payee id 300, and lets the
		// payment exceed the total by 50 in org 10 and currency 7.
		Store.save("ap_tolerance", Map.of("id", 1L, "org", 10L, "supplier", 3000L, "currency", 7L,
				"amount", new BigDecimal("50")));
		DynamicObject settleOrg = new DynamicObject(Map.of("id", 10L));
		// 450 + 600 - 1000 = 50, which is not above the allowed 50, so it passes; 450.01 gives
		// 50.01 and is rejected.
		assertNoError(service.payBillOverPayValService(List.of(payBill(300L, settleOrg, "450"))));
		assertEquals(1, service.payBillOverPayValService(List.of(payBill(300L, settleOrg, "450.01"))).size());
	}
}
