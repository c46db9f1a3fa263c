/*
 * Client entry point whose initializer does nothing.
 */
package cn.renralia.rhenium.client;

import net.fabricmc.api.ClientModInitializer;

/**
 * Rhenium client entry.
 */
public class RheniumClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}
