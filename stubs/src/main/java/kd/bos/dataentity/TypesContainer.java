// Stand-in, not the platform: one instance per class name, made once by its no-argument constructor.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

	private static final Map<String, Object> instances = new HashMap<>();

	@SuppressWarnings("unchecked")
	public static synchronized <T> T getOrRegisterSingletonInstance(String className) {
		Object instance = instances.get(className);
		if (instance == null) {
			try {
				instance = Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + className, e);
			}
			instances.put(className, instance);
		}
		return (T) instance;
	}
}
