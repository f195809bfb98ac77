/*
 * Produces a repeatable height for any point of a plane: generateHeight sums three octaves, each
 * octave samples interpolatedNoise, which blends the four smoothNoise values around the point, and
 * each of those mixes nine noise values. Nothing changes after construction, so calls can come in
 * any order and repeat with equal results.
 */
package terrain;

import java.util.Random;

/**
 * Smooth, seeded pseudo-random heights: value noise on a grid, smoothed over the neighbours,
 * interpolated between grid points and summed over a few octaves. The same seed gives the same
 * heights.
 */
public class HeightsGenerator {

    private static final int OCTAVES = 3;
    private static final float ROUGHNESS = 0.3f;

    private final int xOffset;
    private final int zOffset;
    private final float amplitude;
    private final int seed;

    /**
     * @param xOffset, zOffset - shift of the noise grid, so that other offsets give other terrain
     * @param amplitude - the largest height a single octave can reach
     */
    public HeightsGenerator(int xOffset, int zOffset, int amplitude, int seed) {
        this.xOffset = xOffset;
        this.zOffset = zOffset;
        this.amplitude = amplitude;
        this.seed = seed;
    }

    public float generateHeight(float x, float y) {
        float total = 0;
        // d is 4, so the octaves sample at frequencies 1/4, 1/2 and 1 with amplitudes amplitude,
        // 0.3·amplitude and 0.09·amplitude. Each sample lies in -1..1, so the total stays within
        // ±1.39·amplitude.
        float d = (float) Math.pow(2, OCTAVES - 1);
        for (int i = 0; i < OCTAVES; i++) {
            float freq = (float) (Math.pow(2, i) / d);
            float amp = (float) Math.pow(ROUGHNESS, i) * amplitude;
            total += interpolatedNoise((x + xOffset) * freq, (y + zOffset) * freq) * amp;
        }
        return total;
    }

    private float interpolatedNoise(float x, float z) {
        // floor, not a cast, keeps negative inputs right: x = -0.25 gives intX = -1 and fracX =
        // 0.75.
        int intX = (int) Math.floor(x);
        int intZ = (int) Math.floor(z);
        float fracX = x - intX;
        float fracZ = z - intZ;
        float v1 = smoothNoise(intX, intZ);
        float v2 = smoothNoise(intX + 1, intZ);
        float v3 = smoothNoise(intX, intZ + 1);
        float v4 = smoothNoise(intX + 1, intZ + 1);
        float i1 = interpolate(v1, v2, fracX);
        float i2 = interpolate(v3, v4, fracX);
        return interpolate(i1, i2, fracZ);
    }

    private static float interpolate(float a, float b, float blend) {
        // Cosine easing: blend 0 gives a, 1 gives b and 0.5 the midpoint, with a flat slope at
        // both ends.
        float f = (float) (1f - Math.cos(blend * Math.PI)) * 0.5f;
        return a * (1f - f) + b * f;
    }

    private float smoothNoise(int x, int z) {
        // The weights 4/16, 4/8 and 1/4 add up to 1, so the result stays in -1..1.
        float corners = (noise(x - 1, z - 1) + noise(x + 1, z - 1) + noise(x - 1, z + 1) + noise(x + 1, z + 1)) / 16f;
        float sides = (noise(x - 1, z) + noise(x + 1, z) + noise(x, z - 1) + noise(x, z + 1)) / 8f;
        float center = noise(x, z) / 4f;
        return corners + sides + center;
    }

    /** A value in -1..1 fixed by the grid point and the seed. */
    private float noise(int x, int z) {
        // A fresh Random per call makes the value depend on x, z and seed alone. nextFloat lies in
        // 0..1 without 1, so the result can reach -1 but stays below 1.
        return new Random(x * 49632L + z * 325176L + seed).nextFloat() * 2f - 1f;
    }
}
