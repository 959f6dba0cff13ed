/*
 * Mod entry point: construction hooks P2PCommands.register onto the NeoForge event bus, so the
 * p2ptps command is added whenever commands are registered, then logs the load.
 */
package ru.zensanex;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(ZensaNexMod.MOD_ID)
public final class ZensaNexMod {
    public static final String MOD_ID = "zensanex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ZensaNexMod() {
        NeoForge.EVENT_BUS.addListener(P2PCommands::register);
        LOGGER.info("Peerless loaded");
    }
}
