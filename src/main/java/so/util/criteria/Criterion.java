package so.util.criteria;

import java.util.List;

/**
 * Criterion to be applied on sets of Objects
 *
 * This is the base class for all criterion and Criteria, logic can be ORed, anded or nor, ...
 *
 * @param <T> Type of object that will be filtered.
 */
public interface Criterion<T> {
   /**
    * Apply the Criteria on a set of objects
    * @param objects object set to applies the criterion on
    * @return result
    */
   public boolean process(T[] objects);

   /**
    * Bind a Criteria Observer.
    *
    * @param observer
    */
   public void addCriteriaObserver(CriteriaObserver observer);

   /**
    * Remove a Criteria Observer
    * @param observer
    */
   public void removeCriteriaObserver(CriteriaObserver observer);

   /**
    * @return all child criteria Observers
    */
   public List<CriteriaObserver> getCriteriaObservers();
}
