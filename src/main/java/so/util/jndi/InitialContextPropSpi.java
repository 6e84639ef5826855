/*
 * Provider contract, found through ServiceLoader, that fills a given JNDI environment table in
 * place.
 */
package so.util.jndi;

import java.util.Hashtable;

public interface InitialContextPropSpi {

    public void initJndiProp(Hashtable prop);
}
