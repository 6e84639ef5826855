/*
 * Two stateless reflection helpers: one reads the int value of a static final field, lifting
 * access checks inside a privileged block, and the other builds a dynamic proxy for an interface
 * whose every call does nothing.
 */
package so.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ReflectionUtil {
    private ReflectionUtil() {}

    /**
     * Returns null when the field is missing, is not both static and final, or cannot be read;
     * otherwise the value comes back boxed.
     */
    public static Integer getStaticConstant(final Class<?> clazz, final String fieldName) {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            public Integer run() {
                try {
                    Field f = clazz.getDeclaredField(fieldName);
                    int mods = f.getModifiers();
                    if(!Modifier.isStatic(mods) || !Modifier.isFinal(mods))
                        return null;
                    f.setAccessible(true);
                    // For a static field the object argument is ignored, so passing the class is
                    // harmless.
                    return f.getInt(clazz);
                } catch (NoSuchFieldException ex) {
                    return null;
                } catch (IllegalAccessException ex) {
                    return null;
                }
            }
        });
    }
    
    /**
     * Every method of the returned proxy returns null, or zero or false where its declared return
     * type is primitive.
     */
    public static Object implementEmptyInterface(Class<?> clazz) {
        InvocationHandler inv = new InvocationHandler () {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Class<?> type = method.getReturnType();
                // A primitive result cannot be null: the zero of its type is returned instead.
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
        };
        // Proxy.newProxyInstance requires clazz to be an interface and rejects a class with
        // IllegalArgumentException; the interface's own loader defines the proxy.
        return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, inv);
    }
}
