package net.lannefen.liberanimalium.platform.event;

/**
 * A vanilla HUD layer, named independently of any loader.
 */
public enum HudLayer { HOTBAR, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL, MOUNT_HEALTH, JUMP_METER, EXPERIENCE_BAR, EXPERIENCE_LEVEL }
