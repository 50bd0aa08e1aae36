// Stand-in, not the platform: a log on java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String text) {
		logger.info(text);
	}
}
