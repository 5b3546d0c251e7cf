// Stand-in for Brigadier (com.mojang.brigadier): a small working replacement of the library.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A node of the command tree: its children by name, and the command run when a line ends here. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    /** Adds the child, merging it into a child of the same name (command and children). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.putIfAbsent(node.getName(), node);
        if (child != null && child != node) {
            if (node.command != null) {
                child.command = node.command;
            }
            node.children.values().forEach(child::addChild);
        }
    }

    /**
     * The child that takes this word: a literal of that text, else the first argument child,
     * whose parsed value goes into {@code arguments}; null when none takes it.
     */
    public CommandNode<S> parseChild(String word, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (children.get(word) instanceof LiteralCommandNode<S> literal) {
            return literal;
        }
        // Only the first argument child is tried, and if its parse throws, no other child is
        // tried. Brigadier tries each argument child in turn and keeps the one that parses.
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return argument;
            }
        }
        return null;
    }
}
