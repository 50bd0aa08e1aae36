// Stand-in, not the sibling module: logs the tracked text under the class and app it was made for.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {

	private final Log log;
	private final String appId;

	public TrackLogService(Class<?> clazz, String appId) {
		this.log = LogFactory.getLog(clazz);
		this.appId = appId;
	}

	public void startInfo(String text) {
		log.info(appId + " start: " + text);
	}
}
