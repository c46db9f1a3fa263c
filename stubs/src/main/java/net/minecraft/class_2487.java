// Stand-in for the game's nbt compound, held as its text.
package net.minecraft;

import java.nio.charset.StandardCharsets;

public class class_2487 {
    private final String text;

    public class_2487(String text) {
        this.text = text;
    }

    /** Size of the content in bytes. */
    public int method_47988() {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
