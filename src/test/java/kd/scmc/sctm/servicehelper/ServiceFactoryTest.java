/*
 * Checks ServiceFactory.getService by registered name and by class. Each name gives one instance
 * that every call shares, a class lookup gives the same instance as its name, and an unknown name
 * throws a RuntimeException with a fixed message.
 */
package kd.scmc.sctm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.scmc.sctm.mservice.SctmPoFiValidateService;
import kd.scmc.sctm.mservice.SctmPoServiceImpl;
import kd.scmc.sctm.mservice.kdtx.fi.WbApQtyAndAmount4SctmService;
import kd.scmc.sctm.mservice.kdtx.fi.WbPayAmount4SctmService;
import kd.scmc.sctm.mservice.kdtx.fi.WbPayPlanPayAmount4SctmService;

class ServiceFactoryTest {

	@Test
	void registeredNamesGiveOneSingletonEach() {
		Object validateService = ServiceFactory.getService("SctmPoFiValidateService");
		assertSame(validateService, ServiceFactory.getService("SctmPoFiValidateService"));
		assertSame(validateService, ServiceFactory.getService(SctmPoFiValidateService.class));
		// The registered name ScPoService differs from the class name SctmPoServiceImpl.
		assertEquals(SctmPoServiceImpl.class, ServiceFactory.getService("ScPoService").getClass());
		assertSame(ServiceFactory.getService("WbPayAmount4SctmService"),
				ServiceFactory.getService(WbPayAmount4SctmService.class));
		assertEquals(WbApQtyAndAmount4SctmService.class,
				ServiceFactory.getService("WbApQtyAndAmount4SctmService").getClass());
		assertEquals(WbPayPlanPayAmount4SctmService.class,
				ServiceFactory.getService("WbPayPlanPayAmount4SctmService").getClass());
	}

	@Test
	void unknownNameThrows() {
		// assertThrows also accepts any subclass of RuntimeException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
		// The message says no service implementation was found for the name, which is wrapped in
		// full-width quotes; any change to that text fails this test.
		assertEquals("“NoSuchService”对应的服务实现未找到。", e.getMessage());
	}
}
