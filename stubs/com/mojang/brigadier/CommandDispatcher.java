// Stand-in for Brigadier's dispatcher: literal commands without arguments.
package com.mojang.brigadier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    public boolean has(String literal) {
        return commands.containsKey(literal);
    }

    public int execute(String input, S source) {
        // Matches the first word only and ignores the rest, whereas Brigadier parses the whole
        // input.
        LiteralArgumentBuilder<S> command = commands.get(input.trim().split("\\s+")[0]);
        if (command == null || command.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return command.getCommand().run(new CommandContext<>(source));
    }
}
