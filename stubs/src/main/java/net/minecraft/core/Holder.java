// Stand-in for Minecraft's Holder: a registered value with the tags it is in.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean is(TagKey<T> tag);

    @SafeVarargs
    static <T> Holder<T> direct(T value, TagKey<T>... tags) {
        // Minecraft's direct holders are in no tag; here the given ones count.
        Set<TagKey<T>> in = Set.of(tags);
        return new Holder<>() {
            public T value() { return value; }
            public boolean is(TagKey<T> tag) { return in.contains(tag); }
        };
    }
}
