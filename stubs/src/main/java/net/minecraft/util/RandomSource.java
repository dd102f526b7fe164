/* Stand-in for Minecraft 1.21.1's net.minecraft.util.RandomSource: a seeded random source backed by java.util.Random. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }

    static RandomSource create(final long seed) { return new JavaRandom(new Random(seed)); }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextIntBetweenInclusive(final int lo, final int hi) { return lo + nextInt(hi - lo + 1); }

    /**
     * Vanilla throws IllegalArgumentException when lo >= hi, and this stub has no such check, yet
     * such a range still throws from java.util.Random.nextInt, with another message.
     */
    default int nextInt(final int lo, final int hi) { return lo + nextInt(hi - lo); }

    default double triangle(final double mid, final double spread) { return mid + spread * (nextDouble() - nextDouble()); }

    /** The java.util.Random-backed implementation. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(final Random random) { this.random = random; }

        @Override public RandomSource fork() { return create(random.nextLong()); }
        @Override public void setSeed(final long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(final int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
