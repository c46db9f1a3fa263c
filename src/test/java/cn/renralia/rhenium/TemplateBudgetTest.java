// TemplateBudget's charging and eviction rules.
package cn.renralia.rhenium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TemplateBudgetTest {

    @Test
    void chargesALoadedWeightOnlyOnItsFirstAccess() {
        TemplateBudget<String> budget = new TemplateBudget<>();
        // loaded only records the weight; the charge comes with the first accessed, and the second
        // access does not add the 40 again.
        budget.loaded("a", 40);
        assertEquals(0, budget.stats().bytes());
        budget.accessed("a", 0, 100, 0);
        budget.accessed("a", 1, 100, 0);
        assertEquals(new TemplateBudget.Stats(1, 40, 40, 1, 0, 0), budget.stats());
    }

    @Test
    void evictionSkipsTheTemplateJustAccessedAndStopsAtTheFirstTooRecentEntry() {
        TemplateBudget<String> budget = new TemplateBudget<>();
        budget.loaded("a", 40);
        budget.loaded("b", 40);
        budget.loaded("c", 40);
        // Accesses at times 0, 50 and 100 make a the least recently used and c the most recent.
        budget.accessed("a", 0, 1000, 60);
        budget.accessed("b", 50, 1000, 60);
        budget.accessed("c", 100, 1000, 60);
        // With budget 50 and 120 bytes held, a (idle 100, over 60) goes, then b (idle 50) ends the
        // scan though 80 bytes stays over budget.
        assertEquals(List.of("a"), budget.accessed("c", 100, 50, 60));
        assertEquals(new TemplateBudget.Stats(2, 80, 120, 3, 1, 0), budget.stats());
        // With minimum idle 0, b is evicted but c, just accessed, stays despite the zero budget,
        // leaving 40.
        assertEquals(List.of("b"), budget.accessed("c", 1000, 0, 0));
        assertEquals(40, budget.stats().bytes());
    }
}
