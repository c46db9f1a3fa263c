// Stand-in for the game's structure template: one block palette and a list of entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3499 {
    private final List<class_5162> field_15586 = new ArrayList<>();
    private final List<class_3502> field_15589 = new ArrayList<>();

    /** Reads the stand-in template format: lines `block`, `block <nbt>` or `entity <nbt>`. */
    public class_3499(List<String> lines) {
        List<class_3501> blocks = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].equals("block")) {
                blocks.add(new class_3501(parts.length > 1 ? new class_2487(parts[1]) : null));
            } else if (parts[0].equals("entity")) {
                field_15589.add(new class_3502(new class_2487(parts.length > 1 ? parts[1] : "")));
            }
        }
        field_15586.add(new class_5162(blocks));
    }

    /** A palette; method_27125 is its blocks. */
    public record class_5162(List<class_3501> method_27125) {
    }

    /** A block; comp_1343 is its nbt, or null. */
    public record class_3501(class_2487 comp_1343) {
    }

    public static final class class_3502 {
        public final class_2487 field_15598;

        class_3502(class_2487 nbt) {
            this.field_15598 = nbt;
        }
    }
}
