/*
 * Budget settings from config/rhenium.properties, which is written with the defaults when missing;
 * a key that is missing or not a number keeps its default.
 */
package cn.renralia.rhenium;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Rhenium settings.
 */
public final class Config {

    /**
     * Used both as the start-up values of the two public fields and as the fallback for each key
     * in load(), so the values seen before and after load() agree when the file holds defaults.
     */
    private static final long DEFAULT_BUDGET_MB = 64;
    private static final long DEFAULT_MIN_IDLE_SECONDS = 30;

    /**
     * Public and mutable so tests can set them directly; load() overwrites both, e.g. 64 × 1048576
     * = 67,108,864 bytes.
     */
    public static long budgetBytes = DEFAULT_BUDGET_MB * 1048576;
    public static long minIdleNanos = DEFAULT_MIN_IDLE_SECONDS * 1_000_000_000L;

    public static void load() {
        Path file = Path.of("config", "rhenium.properties");
        Properties properties = new Properties();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // A missing file is written with both keys from the defaults, so the parse below
                // then yields exactly the defaults.
                properties.setProperty("budgetMB", String.valueOf(DEFAULT_BUDGET_MB));
                properties.setProperty("minIdleSeconds", String.valueOf(DEFAULT_MIN_IDLE_SECONDS));
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    properties.store(writer, "Rhenium template cache budget");
                }
            }
        } catch (IOException e) {
            // A read or write failure escapes unchecked before either field is assigned, so both
            // keep their previous values.
            throw new UncheckedIOException(e);
        }
        // Any parsed long is accepted, including zero or negatives; e.g. budgetMB=2 gives
        // 2,097,152 bytes.
        budgetBytes = number(properties, "budgetMB", DEFAULT_BUDGET_MB) * 1048576;
        minIdleNanos = number(properties, "minIdleSeconds", DEFAULT_MIN_IDLE_SECONDS) * 1_000_000_000L;
    }

    private static long number(Properties properties, String key, long fallback) {
        try {
            // A missing key reads as the empty string, which fails to parse and so yields the
            // fallback just as "big" does; trim drops trailing spaces, which Properties keeps in
            // values.
            return Long.parseLong(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
