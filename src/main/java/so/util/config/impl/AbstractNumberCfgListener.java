package so.util.config.impl;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.config.Configuration;
import so.util.config.ConfigurationListener;

/**
 * Implements all the plumbing to set a configuration value through
 * configurations listeners, into a class extending Number
 *
 * Extending classes must implement setValue to define action when configuration change.
 * setValue(key, default value) will be called when no value can be retrieved from configuration
 * or value is invalid.
 *
 * @param <V>
 */
public abstract class AbstractNumberCfgListener<V extends Number> implements ConfigurationListener {
   private final Class<V> clazz;
   private final Method methodValueOf;

   /**
    * BigInteger and BigDecimal have no valueOf(String), so they keep methodValueOf null and are
    * parsed through their String constructors instead.
    */
   protected AbstractNumberCfgListener(Class<V> clazz) {
      try {
         this.clazz = clazz;
         if (!BigInteger.class.equals (clazz) && !BigDecimal.class.equals(clazz))
            methodValueOf = clazz.getMethod("valueOf", new Class[]{String.class});
         else
            this.methodValueOf = null;
      } catch (Throwable ex) {
         // Any other target class without a static valueOf(String) fails here, at construction,
         // rather than on the first configuration change.
         throw new IllegalStateException(ex);
      }
   }

   /**
    * Function called when configurations change
    * @param key
    * @param value
    */
   protected abstract void setValue(String key, V value);

   /**
    * @param key
    * @return the default value for this key
    */
   protected abstract V getDefaultValue(String key);

   /**
    * Use reflection on the valueOf static method to convert a string to the
    * class extending number type
    * @param text
    * @return
    */

   protected V parseString(String text) {
      // A null methodValueOf means the target is BigInteger or BigDecimal.
      if (methodValueOf==null) {
         try {
            // BigInteger take a new Operator..
            if (BigDecimal.class.equals(clazz))
               return clazz.cast(new BigDecimal(text));
            else if (BigInteger.class.equals(clazz))
               return clazz.cast(new BigInteger(text));
         } catch (NumberFormatException ex) {
            Logger.getLogger(AbstractNumberCfgListener.class.getName()).log(Level.SEVERE, null, ex);
         }
         // Unparsable text yields null, which changed() replaces with the default.
         return null;
      }
      try {
         // valueOf is static, so the target is null. A parse failure arrives wrapped in
         // InvocationTargetException, hence the catch on Throwable.
         return clazz.cast(methodValueOf.invoke(null, text));
      } catch ( Throwable ex ) {
         Logger.getLogger(AbstractNumberCfgListener.class.getName()).log(Level.SEVERE, null, ex);
         return null;
      }
   }

   /**
    * Convert Number to class extening Number
    *
    * @param nbr
    * @return
    */
   protected V convert(Number nbr) {
      // A value already of the target class is returned untouched.
      if (this.clazz.isInstance(nbr))
         return this.clazz.cast(nbr);
      // The primitive conversions narrow silently. A Long 3000000000 becomes the Integer
      // -1294967296, and a Double 2.9 becomes 2.
      if (Integer.class.equals(clazz))
         nbr = Integer.valueOf(nbr.intValue());
      else if (Long.class.equals(clazz))
         nbr = Long.valueOf(nbr.longValue());
      else if (Double.class.equals(clazz))
         nbr = Double.valueOf(nbr.doubleValue());
      else if (Byte.class.equals(clazz))
         nbr = Byte.valueOf(nbr.byteValue());
      else if (Short.class.equals(clazz))
         nbr = Short.valueOf(nbr.shortValue());
      else if (Float.class.equals(clazz))
         nbr = Float.valueOf(nbr.floatValue());
      else if (BigInteger.class.equals(clazz)) {
         if (nbr instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) nbr;
            // toBigInteger drops the fraction, so 7.9 becomes 7.
            nbr = bd.toBigInteger();
         }
         else
            nbr = BigInteger.valueOf(nbr.longValue());
      }
      else if (BigDecimal.class.equals(clazz)) {
         if (nbr instanceof BigInteger) {
            BigInteger bi = (BigInteger) nbr;
            nbr = new BigDecimal(bi);
         }
         else if (nbr instanceof Long || nbr instanceof Integer || nbr instanceof Short || nbr instanceof Byte)
            // Whole numbers keep every digit; a double holds only 53 bits.
            nbr = BigDecimal.valueOf(nbr.longValue());
         else
            nbr = BigDecimal.valueOf(nbr.doubleValue());
      }
      return this.clazz.cast(nbr);
   }

   /**
    * Basic configuration received, upcast value ast needed.
    * Default response is by calling setValue(String,V)
    * @param cfg
    *  Configuration containing source and other configuration listener
    * @param key
    * @param value value corresponding to the value set for the key to the configuration.
    */
   @Override
   public void changed(Configuration cfg, String key, Object value) {
      // The default is fetched on every change. Null or any type other than String and Number
      // keeps it.
      V def = getDefaultValue(key);
      V v = def;
      if (value instanceof String)
         v = parseString((String)value);
      else if (value instanceof Number)
         v = convert((Number)value);
      // A failed parse or conversion falls back to the default, so setValue only gets null if the
      // default itself is null.
      if (v==null)
         v=def;
      this.setValue(key, v);
   }
}
