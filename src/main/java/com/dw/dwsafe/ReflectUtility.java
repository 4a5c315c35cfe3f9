/*
 * Thin wrappers over Java reflection that load a class by name and then call a method or read or
 * write a field. Method calls use getMethod, so only public methods, including inherited ones, are
 * found. Field access uses getDeclaredField plus setAccessible, so private fields work, but only
 * those declared on the named class itself. Every checked reflection exception goes straight to
 * the caller.
 */
package com.dw.dwsafe;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtility
{
    public static Object invokeFunc (String classesPath, String functionName, Object object, Class[] funcClasses, Object[] objs) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException
    {
        Class c = Class.forName (classesPath);
        Method method = c.getMethod (functionName, funcClasses);
        // A null object makes this a static call. Otherwise object must be an instance of the
        // named class.
        return method.invoke (object, objs);
    }

    public static Object invokeFunc (String classesPath, String functionName, Class[] funcClasses, Object[] objs) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException
    {
        Class c = Class.forName (classesPath);
        Method method = c.getMethod (functionName, funcClasses);
        return method.invoke (null, objs);
    }

    public static Object getField (String classesPath, String fieldName) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class p = Class.forName (classesPath);
        Field field = p.getDeclaredField (fieldName);
        field.setAccessible (true);
        // Reading with a null receiver works only for static fields.
        return field.get (null);
    }

    public static Object getField (String classesPath,Object object, String fieldName) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class p = Class.forName (classesPath);
        Field field = p.getDeclaredField (fieldName);
        field.setAccessible (true);
        return field.get (object);
    }

    public static void setField (String classesPath, String fieldName, Object value) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class p = Class.forName (classesPath);
        Field field = p.getDeclaredField (fieldName);
        field.setAccessible (true);
        // As with the two-argument getField, this writes a static field.
        field.set (null, value);
    }

    public static void setField (String classesPath, String fieldName, Object object, Object value) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class p = Class.forName (classesPath);
        Field field = p.getDeclaredField (fieldName);
        field.setAccessible (true);
        // Unlike the three-argument getField, the target object comes after the field name in this
        // overload.
        field.set(object, value);
    }
}
