// Stand-in for Minecraft 26.2: a command's source, whose feedback goes to a consumer.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Consumer<Component> feedback;

    public CommandSourceStack(MinecraftServer server, Consumer<Component> feedback) {
        this.server = server;
        this.feedback = feedback;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * broadcastToAdmins is ignored; Minecraft would also relay the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        feedback.accept(message.get());
    }

    public void sendFailure(Component message) {
        feedback.accept(message);
    }
}
