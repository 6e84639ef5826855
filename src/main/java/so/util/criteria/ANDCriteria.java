package so.util.criteria;

import java.util.Iterator;

/**
 * Criteria Chain, all criteria must be true for the method to be true.
 *
 * @param <T> Type of Object on witch filter will be applied
 */
public class ANDCriteria<T> extends Criteria<T> {
   /**
    * Process the method by recursively testing all filter until one return false, then stop
    * @param objects
    * @return
    */
   @Override
   public boolean process(T[] objects) {
      // Children run in insertion order and stop at the first false. With no children the result
      // is true.
      Iterator<Criterion<T>> it = getCriteriaChilds();
      while (it.hasNext()) {
         Criterion<T> c = it.next();
         if (!c.process(objects))
            return false;
      }
      return true;
   }
}
