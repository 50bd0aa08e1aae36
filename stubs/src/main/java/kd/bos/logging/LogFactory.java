// Stand-in, not the platform: hands out a log named after the class.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
