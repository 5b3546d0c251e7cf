// Stand-in for Minecraft's RandomSource: a seeded source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt();
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    void setSeed(long seed);

    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt() { return random.nextInt(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public float nextFloat() { return random.nextFloat(); }
            public double nextDouble() { return random.nextDouble(); }
            public void setSeed(long seed) { random.setSeed(seed); }
        };
    }
}
