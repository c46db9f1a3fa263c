/*
 * Exposes two private list fields of class_3499 so the template weighing code can read each
 * palette's block list and the entity info list.
 */
package cn.renralia.rhenium.mixin;

import java.util.List;

import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for mixin to read StructureTemplate fields (block palette & entities).
 */
@Mixin(class_3499.class)
public interface StructureTemplateAccessor {
    @Accessor("field_15586")
    List<class_3499.class_5162> rhenium$getPalettes();

    @Accessor("field_15589")
    List<class_3499.class_3502> rhenium$getEntityInfoList();
}
