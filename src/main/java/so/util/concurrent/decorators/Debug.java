/*
 * Decides once, when the class loads, which lock systems get logging decorators, using the
 * comma-separated system property so.concurrent.lock. isOn then answers queries against that fixed
 * set.
 */
package so.util.concurrent.decorators;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

public class Debug {
	private static boolean all;
	private static Set<String> params;

	static {
		String s = AccessController.doPrivileged(new GetSystemProperty("so.concurrent.lock"));	
		if (s != null) {
			String [] split = s.split(",");
			params = new HashSet<String>();
			for (String str : split) {
				str = str.trim();
				if (!str.isEmpty()) {
					// Entries are trimmed and lowercased, and empty ones are dropped: " Cache, DB
					// ,," gives {cache, db}.
					params.add(str.toLowerCase());
				}
			}		
			// The token all turns every system on. Clearing params makes isOn return all for any
			// option.
			if (params.contains("all")) {
				params = null;
				all = true;
			}
		}
		else {
			all = false;
			params = null;
		}	
	}

	/**
	 * Options match in any case.
	 */
	public static boolean isOn(String option) {
		if (params == null) {
			return all;
		}
		return option != null && params.contains(option.toLowerCase());	
	}
		
	private static class GetSystemProperty implements PrivilegedAction<String> {
		private final String propName;
		
		public GetSystemProperty(String propName) {
			this.propName = propName;
		}
		
		@Override
		public String run() {
			return System.getProperty(propName);
		}		
	}
}
