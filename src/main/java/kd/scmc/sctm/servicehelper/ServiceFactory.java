/*
 * Maps a short service name to an implementation class name in a static table and returns a shared
 * singleton of that class, obtained through TypesContainer.
 */
package kd.scmc.sctm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

	/**
	 * Keys are simple class names, filled once in the static block and only read afterwards.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("ScPoService", "kd.scmc.sctm.mservice.SctmPoServiceImpl");
		serviceMap.put("WbApQtyAndAmount4SctmService",
				"kd.scmc.sctm.mservice.kdtx.fi.WbApQtyAndAmount4SctmService");
		serviceMap.put("WbPayAmount4SctmService",
				"kd.scmc.sctm.mservice.kdtx.fi.WbPayAmount4SctmService");
		serviceMap.put("WbPayPlanPayAmount4SctmService",
				"kd.scmc.sctm.mservice.kdtx.fi.WbPayPlanPayAmount4SctmService");
		serviceMap.put("SctmPoFiValidateService",
				"kd.scmc.sctm.mservice.SctmPoFiValidateService");
	}

	public static <T> T getService(Class<T> clazz) {
		// The lookup uses only the simple name, so types in different packages with the same name
		// share one entry; the cast is unchecked.
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(final String serviceName) {
		final String className = serviceMap.get(serviceName);
		// An unknown name throws a localized error that includes the requested name.
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "scmc-sctm-mservice", new Object[0]), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
