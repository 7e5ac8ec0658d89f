// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHard() {
        return effectiveDifficulty >= Difficulty.HARD.ordinal();
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0F) return 0.0F;
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }

    private static float calculate(Difficulty difficulty, long levelTime, long inhabited, float moon) {
        if (difficulty == Difficulty.PEACEFUL) return 0.0F;
        boolean hard = difficulty == Difficulty.HARD;
        float f = 0.75F;
        float time = Math.max(0.0F, Math.min(1.0F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += time;
        float local = 0.0F;
        local += Math.max(0.0F, Math.min(1.0F, (float) inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        local += Math.max(0.0F, Math.min(moon * 0.25F, time));
        if (difficulty == Difficulty.EASY) local *= 0.5F;
        f += local;
        return difficulty.getId() * f;
    }
}
