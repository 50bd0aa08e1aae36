// Stand-in, not the platform: calls a service of another app in this process. The service class
// is kd.<cloudId>.<appId>.mservice.<serviceName>, one instance through TypesContainer.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... args) {
		Object service = TypesContainer.getOrRegisterSingletonInstance(
				"kd." + cloudId + "." + appId + ".mservice." + serviceName);
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(serviceName + "." + methodName + " failed", e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments in " + serviceName);
	}
}
