// Stand-in, not the platform: does the platform's part for a short example. It saves bills in the
// store, looks the validate service up through ServiceFactory, calls its checks and prints each result.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.sctm.mservice.SctmPoFiValidateService;
import kd.scmc.sctm.servicehelper.ServiceFactory;

public class Example {

	public static void main(String[] args) {
		Date today = new Date();
		Map<String, Object> po = new HashMap<>();
		po.put("id", 100L);
		po.put("billno", "SCPO-1");
		po.put("isallowoverpay", false);
		po.put("settlecurrency", 7L);
		po.put("receivesupplier", 300L);
		po.put("createtime", today);
		po.put("billentry_pay", List.of(Map.of("id", 1001L, "isprepay", true,
				"payamount", new BigDecimal("1000"), "joinpayamount", new BigDecimal("800"))));
		po.put("billentry", List.of(Map.of("settleorg", 10L, "amountandtax", new BigDecimal("1000"))));
		Store.save("sctm_scpo", po);
		Store.save("bd_supplier", Map.of("id", 300L, "masterid", 3000L));
		Store.save("bd_currency", Map.of("id", 7L, "amtprecision", 2));
		Store.save("ap_tolerance", Map.of("id", 1L, "org", 10L, "supplier", 3000L, "currency", 7L,
				"amount", new BigDecimal("20")));
		Store.save("cas_paybill", Map.of("id", 500L, "billstatus", "C", "bizdate", today, "payee", 300L,
				"entry", List.of(Map.of("e_corebillid", 100L, "settleorg", 10L,
						"e_payableamt", new BigDecimal("600"), "e_refundamt", BigDecimal.ZERO))));

		SctmPoFiValidateService service = ServiceFactory.getService(SctmPoFiValidateService.class);
		System.out.println("refund of 300 on PO SCPO-1 (joined 800 of 1000 prepaid): "
				+ service.verifyPayPrePayAmount(List.of(refund("300"))));
		System.out.println("cancelling a refund of 300 on PO SCPO-1: "
				+ service.verifyPayPrePayAmount(List.of(refund("-300"))));
		System.out.println("pay bill PAY-2 of 400 (600 paid of 1000): "
				+ service.payBillOverPayValService(List.of(payBill(501L, "PAY-2", "400"))));
		System.out.println("pay bill PAY-3 of 450 (tolerance 20): "
				+ service.payBillOverPayValService(List.of(payBill(502L, "PAY-3", "450"))));
	}

	private static Map<String, Object> refund(String amount) {
		return Map.of("sourceBillType", "sctm_scpo", "paymentBizType", "202", "coreBillType", "sctm_scpo",
				"coreBillId", 100L, "coreBillEntryId", 1001L, "refundAmt", new BigDecimal(amount));
	}

	private static Map<String, Object> payBill(long id, String billNo, String amount) {
		return Map.of("id", id, "billno", billNo, "payee", 300L, "entry", List.of(Map.of("e_corebilltype", "sctm_scpo",
				"e_corebillid", 100L, "settleorg", 10L, "e_payableamt", new BigDecimal(amount),
				"e_refundamt", BigDecimal.ZERO)));
	}
}
