// Stand-in for the game's dedicated server: loads the mod, then runs console lines against one template manager.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.MixinAgent;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3485;

public class MinecraftServer {
    private final Path folder;
    private final class_3485 templates;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** Starts a server over its folder: the mods' "main" entry points first, then command registration. */
    public MinecraftServer(Path folder) throws Exception {
        this.folder = folder;
        this.templates = new class_3485(new class_3300(folder));
        for (ModInitializer mod : MixinAgent.entrypoints("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    public class_3485 method_27727() {
        return templates;
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean runCommand(String line) {
        // Built-in lines are matched before the dispatcher here, so a mod command with one of
        // these names never runs; in the game, place, reload and stop are Brigadier commands too.
        if (line.startsWith("place template ")) {
            class_2960 id = new class_2960(line.substring("place template ".length()).trim());
            System.out.println(templates.method_15094(id).isPresent() ? "Placed template " + id
                    : "Template " + id + " not found");
        } else if (line.startsWith("unload ")) {
            templates.method_15087(new class_2960(line.substring("unload ".length()).trim()));
        } else if (line.equals("reload")) {
            templates.method_29300(new class_3300(folder));
        } else if (line.equals("stop")) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            return false;
        } else {
            try {
                dispatcher.execute(line, new class_2168(this));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(""));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = console.readLine();
        } while (server.runCommand(line == null ? "stop" : line.trim()));
    }
}
