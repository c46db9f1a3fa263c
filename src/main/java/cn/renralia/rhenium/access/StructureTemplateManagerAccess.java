package cn.renralia.rhenium.access;

import cn.renralia.rhenium.TemplateBudget;

/**
 * Accessor for mixin to implement on StructureTemplateManager.
 */
public interface StructureTemplateManagerAccess {
    /**
     * @return the number of templates present in the cache.
     */
    int rhenium$getCachedTemplateCount();

    /**
     * @return the budget's current tracking and traffic statistics.
     */
    TemplateBudget.Stats rhenium$getBudgetStats();
}
