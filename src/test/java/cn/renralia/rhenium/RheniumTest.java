// Each job of the mod, run through the stand-in server with the mixins applied by the agent.
package cn.renralia.rhenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.rhenium.access.StructureTemplateManagerAccess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3485;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RheniumTest {

    @TempDir
    Path folder;
    MinecraftServer server;

    @BeforeEach
    void start() throws Exception {
        Path structures = Files.createDirectories(folder.resolve("data/test/structures"));
        // The weights asserted below (118 for a, 69 for b, 187 together) follow from these
        // contents, so editing them changes every expected total.
        Files.writeString(structures.resolve("a.txt"), "block\nblock 0123456789\n");
        Files.writeString(structures.resolve("b.txt"), "entity 12345\n");
        server = new MinecraftServer(folder);
        // Config is static and shared by all tests, so both fields are reset here whatever an
        // earlier test left in them.
        Config.budgetBytes = 1000;
        Config.minIdleNanos = 0;
    }

    private TemplateBudget.Stats stats() {
        // The cast succeeds only if the mixin has added the accessor interface to class_3485, so
        // these tests need the agent to have transformed that class.
        return ((StructureTemplateManagerAccess) server.method_27727()).rhenium$getBudgetStats();
    }

    /** What the line prints to standard output and standard error, where the logger writes. */
    private String run(String line) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // Standard error goes to the same stream so logger lines and command feedback land in one
        // buffer in the order they were written.
        System.setErr(System.out);
        try {
            server.runCommand(line);
        } finally {
            // Restored in finally so a command that throws does not leave the streams redirected
            // for later tests.
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    void weighsTemplatesAndEvictsTheLeastRecentlyUsedOverBudget() {
        server.runCommand("place template test:a");
        assertEquals(118, stats().bytes());
        // 150 is below 118 + 69 = 187, so loading b evicts a, the least recently used, leaving b's
        // 69 bytes with peak 187, 2 loads and 1 eviction.
        Config.budgetBytes = 150;
        server.runCommand("place template test:b");
        assertEquals(new TemplateBudget.Stats(1, 69, 187, 2, 1, 0), stats());
        // The eviction also removed a from the manager's own map, so one template stays cached.
        assertEquals(1, ((StructureTemplateManagerAccess) server.method_27727()).rhenium$getCachedTemplateCount());
    }

    @Test
    void unloadReleasesWeightAndReloadEmptiesTrackingButKeepsCounters() {
        server.runCommand("place template test:a");
        server.runCommand("place template test:b");
        // Unloading a releases its 118 bytes, leaving 69; the reload then zeroes count and bytes
        // but keeps peak 187 and 2 loads.
        server.runCommand("unload test:a");
        assertEquals(new TemplateBudget.Stats(1, 69, 187, 2, 0, 0), stats());
        server.runCommand("reload");
        assertEquals(new TemplateBudget.Stats(0, 0, 187, 2, 0, 0), stats());
    }

    @Test
    void infoCommandPrintsTheSummary() {
        server.runCommand("place template test:a");
        // Sizes print in MB to one decimal, so 118 bytes shows as ~0.0 and the 1000-byte budget as
        // 0 MB.
        assertEquals("cached templates: 1 (tracked 1, ~0.0 MB, peak ~0.0 MB, budget 0 MB), loads 1, "
                + "evictions 0, reconciled 0", run("rhenium info").trim());
    }

    @Test
    void stopLogsTheSummary() {
        // stop fires SERVER_STOPPING, whose listener logs the same summary with a [Rhenium]
        // prefix.
        assertTrue(run("stop").contains("[Rhenium] cached templates: 0 (tracked 0"));
    }

    @Test
    void emptyResultsAreNotCountedAndReconcileDropsIdsThatLeftTheMap() throws Exception {
        server.runCommand("place template test:a");
        server.runCommand("place template test:b");
        // Removing b straight from the manager's private map, bypassing unload, leaves b tracked
        // but no longer cached, the case the reconcile step has to catch.
        Field cache = class_3485.class.getDeclaredField("field_15513");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(server.method_27727())).remove(new class_2960("test:b"));
        // The assertion below shows these empty results add no loads and no tracked entries.
        for (int i = 0; i < 5000; i++) {
            server.runCommand("place template test:missing");
        }
        // Counting only non-empty lookups, 2 earlier plus 4093 makes 4095, so nothing has been
        // reconciled yet; the 4096th lookup below drops b's 69 bytes and counts one reconcile.
        for (int i = 0; i < 4093; i++) {
            server.runCommand("place template test:a");
        }
        assertEquals(new TemplateBudget.Stats(2, 187, 187, 2, 0, 0), stats());
        server.runCommand("place template test:a");
        assertEquals(new TemplateBudget.Stats(1, 118, 187, 2, 0, 1), stats());
    }

    @Test
    void configWritesDefaultsWhenMissingAndKeepsThemForValuesThatAreNotNumbers() throws Exception {
        Path file = Path.of("config", "rhenium.properties");
        // Files.delete throws if the file is absent, so this needs config/rhenium.properties
        // already present in the working directory, outside the temporary folder.
        Files.delete(file);
        Config.load();
        assertTrue(Files.readString(file).contains("budgetMB=64"));
        assertEquals(64L * 1048576, Config.budgetBytes);
        // budgetMB=big fails to parse and keeps 64 MB, while minIdleSeconds=5 becomes
        // 5,000,000,000 ns.
        Files.writeString(file, "budgetMB=big\nminIdleSeconds=5\n");
        Config.load();
        assertEquals(64L * 1048576, Config.budgetBytes);
        assertEquals(5_000_000_000L, Config.minIdleNanos);
    }
}
