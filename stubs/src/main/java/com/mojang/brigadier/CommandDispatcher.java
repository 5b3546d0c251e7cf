// Stand-in for Brigadier (com.mojang.brigadier): a small working replacement of the library.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Holds the registered command tree and runs typed command lines against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Splits the line (a leading '/' dropped) on spaces and walks the tree word by word, literals
     * before arguments, then runs the command of the node reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier itself does not strip the '/'; in Minecraft its caller does.
        String line = input.startsWith("/") ? input.substring(1) : input;
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : line.split(" ", -1)) {
            node = node.parseChild(word, arguments);
            if (node == null) {
                throw unknown(line, cursor);
            }
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) {
            throw unknown(line, line.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * The whole line up to the cursor is shown, unlike Brigadier, which shows at most its last ten
     * characters after "...".
     */
    private static CommandSyntaxException unknown(String line, int cursor) {
        return new CommandSyntaxException("Unknown command at position " + cursor + ": "
                + line.substring(0, cursor) + "<--[HERE]");
    }
}
