/*
 * Registers a /rhenium info command and a server-stopping log line, both printing one usage
 * summary built by describe from the template manager's budget statistics; describe casts that
 * manager to StructureTemplateManagerAccess, so it relies on the mixin having added that
 * interface.
 */
package cn.renralia.rhenium;

import cn.renralia.rhenium.access.StructureTemplateManagerAccess;

import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3485;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rhenium main mod entry.
 */
public class Rhenium implements ModInitializer {

    public static final String MODID = "rhenium";
    private static final Logger LOGGER = LoggerFactory.getLogger("Rhenium");

    @Override
    public void onInitialize() {
        // Runs first so that Config's budget values are set before any command or shutdown hook
        // reads them.
        Config.load();

        // /rhenium info - prints the current template memory budget usage.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247(MODID)
                        .then(class_2170.method_9247("info").executes(context -> {
                            // Gets the server's template manager from the command source; the
                            // summary string is built once and the feedback supplier just returns
                            // it.
                            String info = describe(context.getSource().method_9211().method_27727());
                            context.getSource().method_9226(() -> class_2561.method_43470(info), false);
                            // Brigadier reads the returned 1 as one success.
                            return 1;
                        }))));

        // Logged once on shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
                LOGGER.info("[Rhenium] {}", describe(server.method_27727())));
    }

    private static String describe(class_3485 manager) {
        StructureTemplateManagerAccess access = (StructureTemplateManagerAccess) manager;
        TemplateBudget.Stats stats = access.rhenium$getBudgetStats();
        // Byte counts are divided by 1048576 to give MiB, so 3145728 bytes prints as ~3.0 MB;
        // Locale.ROOT keeps the decimal point fixed whatever the server's locale.
        return String.format(Locale.ROOT,
                "cached templates: %d (tracked %d, ~%.1f MB, peak ~%.1f MB, budget %.0f MB), "
                        + "loads %d, evictions %d, reconciled %d",
                access.rhenium$getCachedTemplateCount(), stats.tracked(),
                stats.bytes() / 1048576.0, stats.peakBytes() / 1048576.0,
                Config.budgetBytes / 1048576.0, stats.loads(), stats.evictions(), stats.reconciled());
    }
}
