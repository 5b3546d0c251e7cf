// Stand-in for Brigadier (com.mojang.brigadier): a small working replacement of the library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

/** A node that parses one word into the argument of its name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    /**
     * Takes no requirement, redirect or suggestions, unlike Brigadier's constructor.
     */
    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
