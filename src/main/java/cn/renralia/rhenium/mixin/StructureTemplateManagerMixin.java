/*
 * Adds a weight budget to class_3485's template cache: when method_15088 returns a template its
 * estimated size is reported to a TemplateBudget, and when method_15094 returns one the budget is
 * told of the access and any ids it picks are removed from field_15513. Removals through
 * method_15087 and resets through method_29300 are passed on so the budget's totals follow the
 * map, and a periodic reconcile drops tracked ids the map no longer holds.
 */
package cn.renralia.rhenium.mixin;

import cn.renralia.rhenium.Config;
import cn.renralia.rhenium.TemplateBudget;
import cn.renralia.rhenium.access.StructureTemplateManagerAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_3300;
import net.minecraft.class_3485;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weighs loaded structure templates and evicts the least recently used ones
 * from the template cache when it goes over the configured budget.
 */
@Mixin(value = class_3485.class, priority = 1100)
public abstract class StructureTemplateManagerMixin implements StructureTemplateManagerAccess {

    /**
     * The cache map itself; removing a key here is what actually frees the template.
     */
    @Shadow
    private Map<?, Optional<class_3499>> field_15513;

    // Rough per-object costs used to weigh a template against the budget;
    // nbt payloads are added on top.
    @Unique
    private static final long RHENIUM$BYTES_PER_BLOCK = 54L;
    @Unique
    private static final long RHENIUM$BYTES_PER_ENTITY = 64L;

    /**
     * Keyed by Object because the id parameters are coerced to Object.
     */
    @Unique
    private final TemplateBudget<Object> rhenium$budget = new TemplateBudget<>();

    @Inject(method = "method_15088(Lnet/minecraft/class_2960;)Ljava/util/Optional;",
            at = @At("RETURN"))
    private void rhenium$weighLoadedTemplate(@Coerce Object id,
                                             CallbackInfoReturnable<Optional<class_3499>> cir) {
        // Only present results are weighed; the weight waits as pending until the next
        // method_15094 return for the same id.
        cir.getReturnValue().ifPresent(template ->
                this.rhenium$budget.loaded(id, rhenium$weigh(template)));
    }

    @Inject(method = "method_15094(Lnet/minecraft/class_2960;)Ljava/util/Optional;",
            at = @At("RETURN"))
    private void rhenium$limitTemplateCache(@Coerce Object id,
                                            CallbackInfoReturnable<Optional<class_3499>> cir) {
        // Empty results are neither charged nor counted toward the reconcile interval.
        if (cir.getReturnValue().isEmpty()) {
            return;
        }
        // Evicted templates are dropped from vanilla's cache map.
        for (Object evicted : this.rhenium$budget.accessed(id, System.nanoTime(),
                Config.budgetBytes, Config.minIdleNanos)) {
            this.field_15513.remove(evicted);
        }
        // Periodic check for tracked templates that left vanilla's cache map
        // without passing through the budget.
        var candidates = this.rhenium$budget.reconcileCandidates();
        if (!candidates.isEmpty()) {
            List<Object> goneIds = new ArrayList<>();
            for (Object candidate : candidates) {
                // A tracked id absent from the map left without forget being called, so its weight
                // is released through reconcile.
                if (!this.field_15513.containsKey(candidate)) {
                    goneIds.add(candidate);
                }
            }
            this.rhenium$budget.reconcile(goneIds);
        }
    }

    @Inject(method = "method_29300(Lnet/minecraft/class_3300;)V",
            at = @At("HEAD"))
    private void rhenium$clearTemplateOrder(class_3300 resourceManager, CallbackInfo ci) {
        // Runs at the head of method_29300 and empties all tracking; the cumulative counters and
        // the peak stay.
        this.rhenium$budget.clear();
    }

    @Inject(method = "method_15087(Lnet/minecraft/class_2960;)V",
            at = @At("HEAD"))
    private void rhenium$forgetRemovedTemplate(@Coerce Object id, CallbackInfo ci) {
        this.rhenium$budget.forget(id);
    }

    @Unique
    private static long rhenium$weigh(class_3499 template) {
        StructureTemplateAccessor accessor = (StructureTemplateAccessor) template;
        long bytes = 0;
        for (class_3499.class_5162 palette : accessor.rhenium$getPalettes()) {
            List<class_3499.class_3501> blocks = palette.method_27125();
            // Each block is charged 54 bytes; 100 blocks give 5400 plus
            // every non-null block nbt's method_47988 value.
            bytes += blocks.size() * RHENIUM$BYTES_PER_BLOCK;
            for (class_3499.class_3501 block : blocks) {
                class_2487 nbt = block.comp_1343();
                if (nbt != null) {
                    bytes += nbt.method_47988();
                }
            }
        }
        for (class_3499.class_3502 entity : accessor.rhenium$getEntityInfoList()) {
            // Each entity costs 64 plus its nbt's method_47988 value.
            bytes += RHENIUM$BYTES_PER_ENTITY + entity.field_15598.method_47988();
        }
        return bytes;
    }

    @Override
    public int rhenium$getCachedTemplateCount() {
        // Counts only present Optionals, so cached empty results are left out and the figure can
        // differ from the budget's tracked count.
        int count = 0;
        for (Optional<class_3499> template : this.field_15513.values()) {
            if (template.isPresent()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public TemplateBudget.Stats rhenium$getBudgetStats() {
        return this.rhenium$budget.stats();
    }
}
