// Stand-in for FML's IExtensionPoint: what a mod registers with its container.
package net.neoforged.fml;

public interface IExtensionPoint {}
