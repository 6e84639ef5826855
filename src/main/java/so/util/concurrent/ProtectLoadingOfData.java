/*
 * Fixes ProtectLoadingOfDataEx's exception type to RuntimeException, so Loader.load declares no
 * checked exception. Each constructor forwards the loader, an optional lock and the null-value
 * flag.
 */
package so.util.concurrent;

import java.util.concurrent.locks.Lock;

public class ProtectLoadingOfData<D> extends ProtectLoadingOfDataEx<D,RuntimeException>{

	public ProtectLoadingOfData(Loader<D> loader) {
		super(loader);
	}

	public ProtectLoadingOfData(Loader<D> loader, boolean allowNullValue) {
		super(loader, allowNullValue);
	}

	public ProtectLoadingOfData(Loader<D> loader, Lock lock) {
		super(loader, lock);
	}

	public ProtectLoadingOfData(Loader<D> loader, Lock lock, boolean allowNullValue) {
		super(loader, lock, allowNullValue);
	}
	
	public static interface Loader<D> extends ProtectLoadingOfDataEx.Loader<D,RuntimeException> {
		@Override
		public D load();
	}
}
