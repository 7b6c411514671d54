package kd.bos.permission.log.factory;

import kd.bos.exception.KDBizException;

/**
 * Creates the log services named by class in EnumPermBusiType.
 */
public class PermLogServiceFactory {

	public static Object getServiceByClassName(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException("No log service " + className + ": " + e);
		}
	}
}
