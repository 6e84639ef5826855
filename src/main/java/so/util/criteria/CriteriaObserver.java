package so.util.criteria;

/**
 * Criteria Observer listen on approved aspect of criteria change
 */
public interface CriteriaObserver {
   /**
    * Event indicating criteria has just changed.
    */
   public void criteriaUpdated();
}
