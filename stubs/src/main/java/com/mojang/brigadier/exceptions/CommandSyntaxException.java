// Stand-in for Brigadier (com.mojang.brigadier): a small working replacement of the library.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse, or that a command refuses. */
public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message, unlike Brigadier's, whose constructors take an exception type and a
     * message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
