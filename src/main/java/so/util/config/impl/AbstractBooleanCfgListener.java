/*
 * Converts a raw value to a boolean for setValue, falling back to getDefaultValue for null or
 * other types.
 */
package so.util.config.impl;

import so.util.Bool;
import so.util.config.Configuration;
import so.util.config.ConfigurationListener;

public abstract class AbstractBooleanCfgListener implements ConfigurationListener{
	
	protected abstract void setValue(String key,boolean v);
	
	protected abstract boolean getDefaultValue(String key);

	@Override
	public void changed(Configuration cfg, String key, Object value) {
		boolean b=getDefaultValue(key);
		if(value instanceof Boolean) {
			b=(Boolean) value;
		}
		else if(value instanceof String) {
			b=Bool.parse((String) value);
		}
		else if(value instanceof Number) {
			// Any nonzero intValue counts as true, so 0.5 truncates to 0 and gives false.
			b=((Number) value).intValue()!=0;
		}
		setValue(key, b);
	}
	
	

}
