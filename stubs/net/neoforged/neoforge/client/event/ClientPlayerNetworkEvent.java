// Stand-in for NeoForge's client login/logout events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's events, these carry no player, game mode or connection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
