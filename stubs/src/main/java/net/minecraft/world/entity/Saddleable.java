// Stand-in for Minecraft's net.minecraft.world.entity.Saddleable: only what this project calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public interface Saddleable {
    boolean isSaddleable();

    void equipSaddle(@Nullable SoundSource source);

    boolean isSaddled();

    default SoundEvent getSaddleSoundEvent() {
        return SoundEvents.HORSE_SADDLE;
    }
}
