/*
 * Creates an object from a class name by reflection, choosing a constructor only by how many
 * arguments it takes.
 */
package ixlavik.proxy.client.tcp.util;

import java.lang.reflect.Constructor;

public class ReflectionUtil {

	/**
	 * 按全限定名加载类,用与args个数相同的构造方法创建对象,并作为type返回
	 */
	public static <T> T newObject(String className, Class<T> type, Object... args) throws ClassNotFoundException {
		Class<?> clazz = Class.forName(className);
		// getConstructors lists public constructors only; the first with matching arity is tried,
		// and argument types are not compared.
		for (Constructor<?> c : clazz.getConstructors()) {
			if (c.getParameterTypes().length == args.length) {
				try {
					return type.cast(c.newInstance(args));
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("无法创建对象 " + className, e);
				}
			}
		}
		throw new RuntimeException("没有找到合适的构造方法 " + className);
	}
}
