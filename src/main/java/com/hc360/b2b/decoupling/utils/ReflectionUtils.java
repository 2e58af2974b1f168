/*
 * Static reflection helpers that find a declared method or field by walking from the object's
 * runtime class up through its superclasses, make it accessible, then invoke, read or write it.
 * Lookup failures become IllegalArgumentException and access or invocation failures
 * IllegalStateException, so callers only handle unchecked exceptions.
 */
package com.hc360.b2b.decoupling.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类：访问对象所属类及其父类中声明的任意可见性的方法和字段
 */
public class ReflectionUtils {

    /**
     * 调用对象的方法（可以是私有方法），目标方法抛出的运行时异常原样抛出
     */
    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes, Object[] parameters) {
        // Lookup starts at the runtime class, so a method declared only in a subclass of the
        // static type is found; parameterTypes must match the declaration exactly, with no
        // widening or boxing.
        Method method = getDeclaredMethod(object.getClass(), methodName, parameterTypes);
        try {
            method.setAccessible(true);
            return method.invoke(object, parameters);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the target's own runtime exception; checked exceptions
            // and errors are wrapped in IllegalStateException with the original as cause.
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new IllegalStateException("调用" + methodName + "方法异常", e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("调用" + methodName + "方法异常", e);
        }
    }

    public static Object getFieldValue(Object object, String fieldName) {
        Field field = getDeclaredField(object.getClass(), fieldName);
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("读取" + fieldName + "字段异常", e);
        }
    }

    public static void setFieldValue(Object object, String fieldName, Object value) {
        Field field = getDeclaredField(object.getClass(), fieldName);
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("设置" + fieldName + "字段异常", e);
        }
    }

    /**
     * 通过私有的无参构造方法创建实例
     */
    public static <T> T getPrivateConstructorInstance(Class<T> clazz) {
        try {
            // Only the no-argument constructor is looked up; any failure, including one thrown by
            // the constructor itself, is wrapped in IllegalStateException.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("创建" + clazz.getName() + "实例异常", e);
        }
    }

    private static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        // The nearest declaration wins, so a subclass method hides one with the same signature
        // higher up; interfaces are not searched.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 继续在父类中查找
            }
        }
        throw new IllegalArgumentException(clazz.getName() + "中没有" + methodName + "方法");
    }

    private static Field getDeclaredField(Class<?> clazz, String fieldName) {
        // Same walk as for methods: a field name declared in both a subclass and its superclass
        // resolves to the subclass's field.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        throw new IllegalArgumentException(clazz.getName() + "中没有" + fieldName + "字段");
    }

}
