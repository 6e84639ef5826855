/*
 * Forwards typed JDBC read and write calls to an instance of so.sql.SQLUtil, which is loaded by
 * name through a class loader. Each call goes through invokeMethod, which looks up the delegate's
 * method by its name and exact parameter types and calls it by reflection. The delegate and the
 * loader are static, so every caller shares them. setClassLoader can be called first to choose the
 * loader. Otherwise the first call loads the class through the thread's context class loader.
 */
package so.util.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLUtilProxy {

    /**
     * Instance of so.sql.SQLUtil created by newInstance, which needs a no-argument constructor. It
     * stays null until a load succeeds.
     */
    private static Object delegate;
   
    private static ClassLoader loader;

    public static void setClassLoader(ClassLoader loader){
        // The loader is stored even when loading fails below, and a failed load leaves any earlier
        // delegate in place.
        SQLUtilProxy.loader = loader;
        
         try {
            delegate = loader.loadClass("so.sql.SQLUtil").newInstance();
        }  catch (InstantiationException ex) {
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE, "", ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE, "", ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE, "", ex);
        }
    }
    
    public static ClassLoader getClassLoader(){
        return loader;
    }
    
    /**
     * args are matched exactly against the parameter types. Integer.TYPE therefore needs a
     * primitive int parameter on the delegate, and invoke unboxes the matching Integer in argsObj.
     * getDeclaredMethod finds only methods that SQLUtil declares itself, not inherited ones.
     */
    private static Object invokeMethod(String methodName, Class[] args, Object[] argsObj) throws SQLException {
        // On first use with no explicit loader, loading is tried once with the current thread's
        // context class loader.
        if(delegate==null)
            setClassLoader(Thread.currentThread().getContextClassLoader());
        // Still null means the load or instantiation failed and was logged, so the caller gets a
        // database error instead of a null dereference.
        if(delegate==null)
            throw new SQLException("so.sql.SQLUtil cannot be loaded");
        Class clazz= delegate.getClass();
        try {
            Method m = clazz.getDeclaredMethod(methodName,args);
            return m.invoke(delegate, argsObj);
        }  catch (NoSuchMethodException ex) {
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE,"", ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE, "", ex);
        } catch (InvocationTargetException ex) {
            // The delegate's database error reaches the caller as it is.
            if (ex.getCause() instanceof SQLException)
                throw (SQLException) ex.getCause();
            Logger.getLogger(SQLUtilProxy.class.getName()).log(Level.SEVERE, "", ex);
        }
        // Reached only after a logged failure, so callers get null for any reflective error or
        // other delegate failure.
        return null;
    }
    /**
     * If invokeMethod returns null after a logged failure, unboxing to int throws
     * NullPointerException instead of returning a value.
     */
    public static int getDataInt(ResultSet rs, int column) throws SQLException {
        return (Integer) invokeMethod("getDataInt", new Class[]{ResultSet.class, Integer.TYPE}, new Object[]{rs, column});
    }

    public static void setDataInt(PreparedStatement ps, int column, int data) throws SQLException {
        invokeMethod("setDataInt", new Class[]{PreparedStatement.class, Integer.TYPE, Integer.TYPE}, new Object[]{ps, column, data});
    }

    public static String getDataString(ResultSet rs, int column) throws SQLException {
        return (String) invokeMethod("getDataString", new Class[]{ResultSet.class, Integer.TYPE}, new Object[]{rs, column});
    }

    public static void setDataString(PreparedStatement ps, int column, String data) throws SQLException {
        invokeMethod("setDataString",new Class[]{PreparedStatement.class, Integer.TYPE, String.class}, new Object[]{ps, column, data});
    }

    public static boolean getDataBoolean(ResultSet rs, int column)
            throws SQLException {
        // As with getDataInt, a null result from a logged failure cannot be unboxed to boolean.
        return (Boolean) invokeMethod("getDataBoolean", new Class[]{ResultSet.class, Integer.TYPE}, new Object[]{rs, column});
    }

    public static void setDataBoolean(PreparedStatement ps, int column,
            boolean data) throws SQLException {
        invokeMethod("setDataBoolean", new Class[]{PreparedStatement.class, Integer.TYPE, Boolean.TYPE}, new Object[]{ps, column, data});
    }

    public static void setDataGeneric(PreparedStatement ps, int type,
            int column, Object data) throws SQLException {
        invokeMethod("setDataGeneric", new Class[]{PreparedStatement.class, Integer.TYPE, Integer.TYPE, Object.class}, new Object[]{ps, type,column, data});
    }

    public static Object getDataGeneric(ResultSet rs, int type, int column)
            throws SQLException {
        // The delegate's result is returned as it is, with no cast.
        return invokeMethod("getDataGeneric", new Class[]{ResultSet.class, Integer.TYPE, Integer.TYPE}, new Object[]{rs, type, column});
    }
 
    public static void setDataTimestamp(PreparedStatement ps, int column,
            Timestamp data) throws SQLException {
        invokeMethod("setDataTimestamp", new Class[]{PreparedStatement.class, Integer.TYPE, Timestamp.class}, new Object[]{ps, column, data});
    }

    public static void setDataLongBytes(PreparedStatement ps, int column,
            byte[] data) throws SQLException {
        invokeMethod("setDataLongBytes", new Class[]{PreparedStatement.class, Integer.TYPE, byte[].class}, new Object[]{ps, column, data});
    }

    public static byte[] getDataLongBytes(ResultSet rs, int column)
            throws SQLException {
        return (byte[])invokeMethod("getDataLongBytes", new Class[]{ResultSet.class, Integer.TYPE}, new Object[]{rs, column});
    }
    
    public static String getSchema(Connection conn) throws SQLException{
        return (String)invokeMethod("getSchema", new Class[]{Connection.class}, new Object[]{conn});
    }
}
