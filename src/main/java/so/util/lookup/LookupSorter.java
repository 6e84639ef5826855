/*
 * Sorts a fixed delegate: the constructor registers no listeners and builds the maps once, and row
 * counts come straight from the delegate.
 */
package so.util.lookup;

public class LookupSorter<D extends LookupObject> extends AbstractLookupSorter<D> {

	private final D delegate;

	public LookupSorter(D delegate, int scolumn, boolean nilAtBeginning) {
		super(scolumn, nilAtBeginning);
		this.delegate = delegate;
		initListeners();
		init();
	}

	protected void initListeners() {
	}

	public final D getDelegate() {
		return this.delegate;
	}

	public int getRowCount() {
		return delegate.getRowCount();
	}
}
