package so.util.criteria;

import java.util.Iterator;

/**
 * Criteria that will return true if any child criterion is true
 *
 * @param <T> Type of Object on witch criteria will be applied
 */
public class ORCriteria<T> extends Criteria<T> {
   /**
    * Process the criteria by testing it to the list of objects.
    *
    * Once one child Criterion is true, stop and return true
    * @param objects
    * @return
    */
   @Override
   public boolean process(T[] objects) {
      // Children run in insertion order and stop at the first true. With no children the result is
      // false.
      Iterator<Criterion<T>> it = this.getCriteriaChilds();
      while (it.hasNext()) {
         Criterion<T> c = it.next();
         if ( c.process(objects))
             return true;
      }
      // Didn't find match return false !
      return false;
   }
}
