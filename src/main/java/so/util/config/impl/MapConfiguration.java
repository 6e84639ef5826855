/*
 * Wraps a caller's map as a configuration whose type is the builder's MAP constant, whose saved
 * object is the data from getData, and whose save step does nothing.
 */
package so.util.config.impl;

import java.util.Map;

/**
 * Read-only configuration
 */
public class MapConfiguration extends AbstractConfiguration {

   public MapConfiguration (Map<String,Object> map) {
      super(map, false);
   }

   @Override
   public Object getSavedObject() {
      return this.getData();
   }

   @Override
   public String getType() {
      return MapConfigurationBuilder.TYPE;
   }

   /**
    * Empty on purpose in effect: saving writes nothing, so changes are not persisted by this
    * class.
    */
   @Override
   protected void save(Map<String, Object> data) {
   }

   @Override
   protected Map<String, Object> loadImpl(boolean[] dirty) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

}
