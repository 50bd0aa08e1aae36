// Stand-in, not the platform: there are no translations here, so a text is given back as it is.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}
