// Stand-in for the game's resource manager: resources are files under the server's folder.
package net.minecraft;

import java.nio.file.Path;

public class class_3300 {
    private final Path folder;

    public class_3300(Path folder) {
        this.folder = folder;
    }

    /** The file of a resource, `<folder>/data/<namespace>/<path>`. */
    public Path method_14486(class_2960 id) {
        return folder.resolve("data").resolve(id.namespace()).resolve(id.path());
    }
}
