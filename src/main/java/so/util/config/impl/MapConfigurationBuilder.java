/*
 * Turns raw content into a MapConfiguration and reports the MAP type string that this builder
 * shares with the configurations it makes.
 */
package so.util.config.impl;

import java.io.IOException;
import java.util.Map;

import so.util.config.Configuration;
import so.util.config.ConfigurationBuilder;

public class MapConfigurationBuilder implements ConfigurationBuilder {
   public static final String TYPE="MAP";


   @Override
   public Configuration make(Object content) throws IOException {
      // A Map becomes a configuration, null yields null rather than an error, and any other
      // content raises IOException naming its class.
      if (content instanceof Map)
         return new MapConfiguration((Map<String,Object>)content);
      if (content == null)
         return null;
      throw new IOException ("Unsupported content for MAP " + content.getClass());
   }

   @Override
   public String getType() {
      return TYPE;
   }

}
