// Stand-in for the game's structure template manager: caches templates read from the resource manager.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_3485 {
    private final Map<class_2960, Optional<class_3499>> field_15513 = new HashMap<>();
    private class_3300 resourceManager;

    public class_3485(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
    }

    public Optional<class_3499> method_15094(class_2960 id) {
        Optional<class_3499> template = field_15513.get(id);
        if (template == null) {
            template = method_15088(id);
            field_15513.put(id, template);
        }
        return template;
    }

    /** Reads `data/<namespace>/structures/<path>.txt`; no file gives an empty result. */
    private Optional<class_3499> method_15088(class_2960 id) {
        // Only one text file is tried here; the game's template manager reads NBT and also looks
        // in its generated-structures folder and other sources.
        try {
            return Optional.of(new class_3499(Files.readAllLines(resourceManager.method_14486(
                    new class_2960(id.namespace(), "structures/" + id.path() + ".txt")))));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public void method_15087(class_2960 id) {
        field_15513.remove(id);
    }

    public void method_29300(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
        field_15513.clear();
    }
}
