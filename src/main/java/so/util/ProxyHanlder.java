/*
 * Declares three ways to obtain the object behind a proxy.
 */
package so.util;

import java.lang.reflect.Method;

public interface ProxyHanlder<T> {

    /** 获取目标对象 */
    <R> R getOriginalObject(T proxy,Method method);

    /** 获取非接口代理对象 */
    T getOriginalObject(T proxy) throws IllegalArgumentException;

    T getOriginalObject() throws IllegalArgumentException;

}
