// Stand-in for Brigadier (com.mojang.brigadier): a small working replacement of the library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses an argument's value from one word of the line (the library reads a StringReader). */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
