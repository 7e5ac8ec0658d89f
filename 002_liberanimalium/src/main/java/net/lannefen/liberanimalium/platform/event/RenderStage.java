/*
 * Names level-render stages without loader types; a StageContext carries one of them so
 * RENDER_STAGE listeners can tell which stage fired.
 */
package net.lannefen.liberanimalium.platform.event;

/**
 * Level-render stage identities, loader-neutral as an enum.
 */
public enum RenderStage {
    AFTER_SKY,
    AFTER_SOLID_BLOCKS,
    AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
    AFTER_CUTOUT_BLOCKS,
    AFTER_ENTITIES,
    AFTER_BLOCK_ENTITIES,
    AFTER_TRANSLUCENT_BLOCKS,
    AFTER_TRIPWIRE_BLOCKS,
    AFTER_PARTICLES,
    AFTER_WEATHER,
    AFTER_LEVEL
}
