// Stand-in, not the platform: string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotBlank(String text) {
		return text != null && !text.isBlank();
	}
}
