package so.util.criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Criteria for Objects Set, based on a list of criteria.
 *
 * This is an <em>abstract</em> class, extending class will defines the logic to apply to child criterion.
 *
 * @param <T> Type of object on witch Criteria will be applied
 */
public abstract class Criteria<T> implements Criterion<T>{
   /**
    * Children are checked with equals on remove, which drops only the first matching occurrence.
    */
   private final List<Criterion<T>> childCriterions = new ArrayList<>();
   private final List<CriteriaObserver> criteriaObservers = new ArrayList<>();

   public Criteria() {
   }

   /**
    * Add new child criterion
    *
    * @param criterion
    * @return
    */
   public Criteria<T> add(Criterion<T> criterion) {
      this.childCriterions.add(criterion);
      return this;
   }

   /**
    * Remove a child criterion
    * @param criterion
    * @return
    */
   public Criteria<T> remove(Criterion<T> criterion) {
      this.childCriterions.remove(criterion);
      return this;
   }

   /**
    * @return Iterator (read-only) on Child Criteria
    */
   protected Iterator<Criterion<T>> getCriteriaChilds() {
      // The iterator is read-only, and calling remove on it throws UnsupportedOperationException.
      return Collections.unmodifiableList(this.childCriterions).iterator();
   }

   @Override
   public void addCriteriaObserver (CriteriaObserver observer) {
      if (observer!=null) {
         // The observer is pushed only to children present now. Children added later do not
         // receive it.
         this.criteriaObservers.add(observer);
         for (int i=0; i < this.childCriterions.size(); i++)
            this.childCriterions.get(i).addCriteriaObserver(observer);
      }
   }

   @Override
   public void removeCriteriaObserver(CriteriaObserver observer) {
      // A null observer is ignored, as in addCriteriaObserver.
      if (observer!=null) {
         this.criteriaObservers.remove(observer);
         for (int i=0; i < this.childCriterions.size(); i++)
            this.childCriterions.get(i).removeCriteriaObserver(observer);
      }
   }

   @Override
   public List<CriteriaObserver> getCriteriaObservers() {
      // Observers are gathered from this level and from every child, so one added here can appear
      // once per level.
      List<CriteriaObserver> observers = new ArrayList<>();
      observers.addAll(this.criteriaObservers);
      for (int i=0; i < this.childCriterions.size(); i++)
         observers.addAll(this.childCriterions.get(i).getCriteriaObservers());
      return observers;
   }

}
