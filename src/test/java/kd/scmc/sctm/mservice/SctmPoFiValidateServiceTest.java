/*
 * Checks verifyPayPrePayAmount, which takes refund rows as maps and returns code "0" with an empty
 * errorInfo, or code "1" with a message. Each test saves POs whose single prepaid pay line has a
 * paid amount and a joined amount, then sends refunds against that line. A refund lowers the
 * joined amount, and a negative refund raises it.
 */
package kd.scmc.sctm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class SctmPoFiValidateServiceTest {

	private final SctmPoFiValidateService service = new SctmPoFiValidateService();

	@BeforeEach
	void clearStore() {
		// Store is static, so POs saved by one test would otherwise remain for the next.
		Store.clear();
	}

	/** Saves a PO whose one prepaid pay entry (id poId * 10) has the amounts given. */
	private static void savePo(long poId, boolean allowOverPay, String payAmount, String joinPayAmount) {
		// The line id is derived from the PO id, so refund() can point at the line knowing only
		// the PO id.
		Map<String, Object> payEntry = new HashMap<>();
		payEntry.put("id", poId * 10);
		payEntry.put("isprepay", true);
		payEntry.put("payamount", new BigDecimal(payAmount));
		payEntry.put("joinpayamount", new BigDecimal(joinPayAmount));
		Map<String, Object> po = new HashMap<>();
		po.put("id", poId);
		po.put("isallowoverpay", allowOverPay);
		po.put("billentry_pay", List.of(payEntry));
		Store.save("sctm_scpo", po);
	}

	/**
	 * Only these values of the type fields are checked; the last test changes coreBillType and
	 * paymentBizType to show that other values are skipped.
	 */
	private static Map<String, Object> refund(long poId, String refundAmt) {
		Map<String, Object> param = new HashMap<>();
		param.put("sourceBillType", "sctm_scpo");
		param.put("paymentBizType", "202");
		param.put("coreBillType", "sctm_scpo");
		param.put("coreBillId", poId);
		param.put("coreBillEntryId", poId * 10);
		param.put("refundAmt", new BigDecimal(refundAmt));
		return param;
	}

	@Test
	void refundsWithinPrepaidAmountPass() {
		savePo(1L, false, "1000", "800");
		// Whether the two refunds are taken alone or summed, 800 less 300 and 200 stays between 0
		// and the 1000 paid.
		Map<String, String> result = service.verifyPayPrePayAmount(List.of(refund(1L, "300"), refund(1L, "200")));
		assertEquals("0", result.get("code"));
		// A pass gives an empty string for errorInfo, not null.
		assertEquals("", result.get("errorInfo"));
	}

	@Test
	void refundErrors() {
		savePo(1L, false, "1000", "800");
		// cancelling a refund of 300 brings the joined amount to 1100, above the prepaid 1000
		Map<String, String> over = service.verifyPayPrePayAmount(List.of(refund(1L, "-300")));
		assertEquals("1", over.get("code"));
		assertTrue(over.get("errorInfo").contains("关联付款金额大于付款金额"));
		// PO 9 was never saved, so the expected message says the subcontract PO's data no longer
		// exists.
		Map<String, String> missing = service.verifyPayPrePayAmount(List.of(refund(9L, "100")));
		assertEquals("1", missing.get("code"));
		assertTrue(missing.get("errorInfo").contains("委外采购订单的数据已不存在"));
		// A joined amount of -1 less a refund of 100 is -101, and the expected message says the
		// joined amount is below zero.
		savePo(2L, false, "1000", "-1");
		Map<String, String> negative = service.verifyPayPrePayAmount(List.of(refund(2L, "100")));
		assertEquals("1", negative.get("code"));
		assertTrue(negative.get("errorInfo").contains("关联付款金额小于零"));
		// The expected message here is again the larger-than-paid one, for a line already joined
		// at 1200 against 1000 paid.
		savePo(3L, false, "1000", "1200");
		assertTrue(service.verifyPayPrePayAmount(List.of(refund(3L, "500"))).get("errorInfo").contains("大于付款金额"));
	}

	@Test
	void otherRowsAndOverPayablePosAreNotChecked() {
		savePo(1L, false, "1000", "800");
		// A -900 refund would raise the joined 800 to 1700, so these rows pass only because they
		// are skipped.
		Map<String, Object> otherType = refund(1L, "-900");
		otherType.put("coreBillType", "pm_purorderbill");
		Map<String, Object> otherBizType = refund(1L, "-900");
		otherBizType.put("paymentBizType", "201");
		assertEquals("0", service.verifyPayPrePayAmount(List.of(otherType, otherBizType)).get("code"));
		savePo(2L, true, "1000", "800");
		// A PO that allows over-payment passes the same -900 refund.
		assertEquals("0", service.verifyPayPrePayAmount(List.of(refund(2L, "-900"))).get("code"));
	}
}
