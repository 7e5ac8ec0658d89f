package net.lannefen.bookofdragons.client.gui.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.attack.data.delivery.DeliveryConfig;
import net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.HudLayer;
import net.lannefen.liberanimalium.ride.client.RideCamera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon-rider HUD: the dragon's health and hunger rows, primary attack slot, secondary ability slot,
 * stamina bar, the locked-target marker and the player's reticle. While riding a dragon the vanilla
 * rows listed in {@link #HIDDEN} are hidden.
 */
public final class RiderHud {

    private RiderHud() {}

    /** Registers the layer filter and the HUD drawer. */
    public static void clientInit() {
        ClientEvents.HUD_LAYER_PRE.register(RiderHud::hides);
        ClientEvents.HUD_AFTER_HOTBAR.register(RiderHud::render);
    }

    // Icon textures
    private static final ResourceLocation GUI_ICONS =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/rider_hud.png");
    private static final ResourceLocation PRIMARY_ICON =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/rider_primary_icon.png");
    private static final ResourceLocation SECONDARY_ICON =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/rider_secondary_icon.png");
    private static final ResourceLocation ABILITY_BACKING =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/ability_backing.png");
    private static final ResourceLocation STAMINA_BAR =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/staminabar.png");

    // Layout constants
    private static final int ICON_SIZE = 9;
    private static final int ICONS_PER_ROW = 10;
    private static final int HEALTH_PER_ICON = 10;
    private static final int HUNGER_PER_ICON = 10;
    private static final int Y_OFFSET = 10;

    // State tracking
    private static float lastHealth = -1;
    private static long lastDamageTime = 0;
    private static long lastRegenTime = 0;

    /**
     * Hides the vanilla rows the dragon's own bars replace: mount health, player health and armor, the
     * hunger bar and the XP rows. Wired to {@link ClientEvents#HUD_LAYER_PRE} by {@link #clientInit()}.
     */
    public static boolean hides(HudLayer type) {
        Minecraft mc = Minecraft.getInstance();
        // Off a dragon, or with no player, every vanilla layer draws as usual.
        if (mc.player == null || !(mc.player.getVehicle() instanceof DragonBase)) return false;
        return HIDDEN.contains(type);
    }

    /** The vanilla rows hidden while riding: the health, armor, food and XP rows. */
    static final Set<HudLayer> HIDDEN = Set.of(
            HudLayer.MOUNT_HEALTH, HudLayer.PLAYER_HEALTH, HudLayer.ARMOR_LEVEL,
            HudLayer.FOOD_LEVEL, HudLayer.EXPERIENCE_BAR, HudLayer.EXPERIENCE_LEVEL);

    /** The locked-target icon's on-screen footprint, px. */
    private static final int LOCK_SIZE = 20;

    /** The icon's tint while the target is in front of the camera, and behind it. */
    private static final int LOCK_ARGB = 0xFFFFFFFF;
    private static final int LOCK_ARGB_OFF = 0x8CFFFFFF;

    /**
     * Returns the amount to fill for a specific icon index.
     * 0 = empty, 1 = half, 2 = full.
     */
    static int fill(float value, int icon, int perIcon) {
        // Points falling into this icon's slot. With perIcon 10 and value 23, icon 1 gets 13
        // (full), icon 2 gets 3 (half) and icon 3 gets -7 (empty).
        float in = value - (icon * perIcon);
        if (in <= 0) return 0;
        // perIcon / 2 is integer division, so for 10 the cut-off is 5: 5 points or less shows a
        // half icon, 5.5 shows full.
        if (in <= perIcon / 2) return 1;
        return 2;
    }

    /** Renders the dragon HUD to the screen. Called after hotbar. */
    public static void render(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;

        // lastHealth is reset here and below so the first frame on the next mount has no earlier
        // health to compare with and shows no flash or bounce.
        if (player == null || mc.options.hideGui) {
            lastHealth = -1;
            return;
        }
        if (!(player.getVehicle() instanceof DragonBase dragon)) {
            lastHealth = -1;
            return;
        }

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Fetch dragon stats
        float currentHealth = dragon.getHealth();
        // Damage and regen stamps use the dragon level's game time; the flash and bounce last 10
        // ticks after a drop or rise.
        long gameTime = dragon.level().getGameTime();

        // Damage detection
        if (lastHealth > 0 && currentHealth < lastHealth) lastDamageTime = gameTime;
        // The lastHealth > 0 guard skips the frame right after a reset, when lastHealth is still
        // -1.
        if (lastHealth > 0 && currentHealth > lastHealth) lastRegenTime = gameTime;
        lastHealth = currentHealth;

        boolean damageFlash = (gameTime - lastDamageTime) < 10;
        boolean regenBounce = (gameTime - lastRegenTime) < 10;
        // Low health is 20% of max or below, e.g. 30 or less for a 150-point dragon.
        boolean lowHealth = currentHealth <= dragon.getMaxHealth() * 0.2f;

        // Blending stays on for the translucent fills: the 0xAA cooldown mask and the dimmed lock
        // tint.
        RenderSystem.enableBlend();

        // Render all HUD elements
        renderHealthBar(guiGraphics, dragon, screenWidth, screenHeight, damageFlash, regenBounce, lowHealth, gameTime);
        renderHungerBar(guiGraphics, dragon, screenWidth, screenHeight, gameTime);
        renderPrimaryAttack(guiGraphics, dragon, screenWidth, screenHeight);
        renderSecondaryAbility(guiGraphics, dragon, screenWidth, screenHeight);
        renderStaminaBar(guiGraphics, dragon, screenWidth, screenHeight);
        // The lock marker and reticle are drawn last, on top of the bars.
        renderLock(guiGraphics, dragon, screenWidth, screenHeight, partialTick);
        renderReticles(guiGraphics, screenWidth, screenHeight);

        RenderSystem.disableBlend();
    }

    /** The player's reticle over the screen centre, shown when enabled and not in first person. */
    private static void renderReticles(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        ModClientConfig.Reticle player = ModClientConfig.INSTANCE.playerReticle;
        if (!player.isShown() || Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        Reticles.draw(guiGraphics, player.styleNow(), screenWidth / 2, screenHeight / 2,
                player.sizeNow(), player.argb());
    }

    /**
     * Pins brackets to the locked target's centre in screen space, clamped inside the screen edges.
     * Nothing is drawn if the target cannot be projected; a target behind the camera gets the dimmed tint.
     */
    private static void renderLock(GuiGraphics guiGraphics, FaunaBase dragon,
                                   int screenWidth, int screenHeight, float partialTick) {
        Entity target = LockComponent.targetOf(dragon);
        if (target == null) return;
        // Aims at the mid-height of the target's box, interpolated by partialTick so the marker
        // doesn't step between ticks.
        Vec3 aim = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.5, 0);
        double[] at = RideCamera.project(aim, screenWidth, screenHeight);
        if (at == null) return;
        // Keeps the marker's centre at least LOCK_SIZE / 2 + 2 = 12 px in from each edge, so the
        // whole 20 px icon stays on screen with 2 px to spare.
        int x = Mth.clamp((int) Math.round(at[0]), LOCK_SIZE / 2 + 2, screenWidth - LOCK_SIZE / 2 - 2);
        int y = Mth.clamp((int) Math.round(at[1]), LOCK_SIZE / 2 + 2, screenHeight - LOCK_SIZE / 2 - 2);
        // at[2] > 0 marks a point in front of the camera; a point behind it gets the 0x8C alpha
        // tint instead.
        Reticles.draw(guiGraphics, "brackets", x, y, LOCK_SIZE, at[2] > 0 ? LOCK_ARGB : LOCK_ARGB_OFF);
    }

    /** Draws the health row: one heart per {@value #HEALTH_PER_ICON} points of {@code getMaxHealth()}. */
    private static void renderHealthBar(GuiGraphics guiGraphics, FaunaBase dragon, int screenWidth, int screenHeight,
                                        boolean damageFlash, boolean regenBounce, boolean lowHealth, long gameTime) {
        float health = dragon.getHealth();
        float maxHealth = dragon.getMaxHealth();
        // Rounds up, so a 155-point dragon gets 16 hearts: 10 on the bottom row and 6 in a row 10
        // px above.
        int totalIcons = (int) Math.ceil(maxHealth / HEALTH_PER_ICON);

        // 91 is half the 182 px vanilla hotbar, so the row starts at its left edge; hearts step 8
        // px, overlapping the 9 px icons by one.
        int startX = screenWidth / 2 - 91;
        // On a 240 px tall screen the bottom row's top edge is at 182.
        int baseY = screenHeight - 39 - Y_OFFSET - ICON_SIZE;

        int healthY = 0;
        // The damage flash swaps in the container sprite 9 px to the right in the sheet.
        int containerIndex = damageFlash ? 1 : 0;
        int containerU = 16 + (containerIndex * ICON_SIZE);

        int heartTypeIndex = 0;
        // Poison wins over wither, and wither over full freeze, when several apply.
        if (dragon.hasEffect(MobEffects.POISON)) heartTypeIndex = 1;
        else if (dragon.hasEffect(MobEffects.WITHER)) heartTypeIndex = 2;
        else if (dragon.isFullyFrozen()) heartTypeIndex = 4;

        for (int i = 0; i < totalIcons; i++) {
            int row = i / ICONS_PER_ROW;
            int col = i % ICONS_PER_ROW;
            // Left to right, extra rows stacked upward
            int x = startX + (col * 8);
            int y = baseY - (row * 10);

            // Adding i gives each heart its own phase, so the row ripples instead of moving as
            // one.
            if (lowHealth) y += (int) (Math.sin(gameTime * 0.5 + i) * 2);
            // Lifts the heart at index health / 10, the partly filled one: 34 health raises heart
            // 3.
            if (regenBounce && i == (int) (health / HEALTH_PER_ICON)) y -= 2;

            guiGraphics.blit(GUI_ICONS, x, y, containerU, healthY, ICON_SIZE, ICON_SIZE);

            int baseHeartU = switch (heartTypeIndex) {
                case 1 -> 88;
                case 2 -> 124;
                case 3 -> 160;
                case 4 -> 178;
                default -> 52;
            };

            // The flashing variant sits 18 px (two icons) further along; frozen hearts keep their
            // base U.
            if (damageFlash && heartTypeIndex <= 2) baseHeartU += 18;

            int fill = fill(health, i, HEALTH_PER_ICON);
            if (fill > 0) {
                // A half icon is the sprite one icon width to the right of the full one.
                guiGraphics.blit(GUI_ICONS, x, y, baseHeartU + (fill == 1 ? ICON_SIZE : 0), healthY, ICON_SIZE, ICON_SIZE);
            }
        }
    }

    /** Draws the food row off {@link FaunaBase#getHungerLevelData()}. */
    private static void renderHungerBar(GuiGraphics guiGraphics, FaunaBase dragon, int screenWidth, int screenHeight,
                                        long gameTime) {
        int hunger = dragon.getEntityData().get(FaunaBase.getHungerLevelData());
        // Hunger is drawn against a fixed 100, giving a single row of 10 icons.
        int maxHunger = 100;
        int totalIcons = maxHunger / HUNGER_PER_ICON;

        // Icons run right to left from the hotbar's right edge, so column 0 lands at width / 2 +
        // 83.
        int startX = screenWidth / 2 + 91;
        // Move rightward bar up to align with the leftward health bar
        int baseY = screenHeight - 39 - Y_OFFSET - ICON_SIZE;
        
        boolean hungerEffect = dragon.hasEffect(MobEffects.HUNGER);
        // True only at zero hunger or below, and only for 10 of every 20 ticks.
        boolean lowHunger = (hunger <= 0 && dragon.tickCount % 20 < 10);

        int hungerY = 27;
        for (int i = 0; i < totalIcons; i++) {
            int row = i / ICONS_PER_ROW;
            int col = i % ICONS_PER_ROW;
            // Right to left, extra rows stacked upward
            int x = startX - ((col + 1) * 8);
            int y = baseY - (row * 10);

            if (hungerEffect) {
                // Under the Hunger effect each icon has a 1 in 10 chance per frame of shifting by
                // -1, 0 or +1 px.
                if (dragon.getRandom().nextInt(10) == 0) y += (dragon.getRandom().nextInt(3) - 1);
            } else if (lowHunger) {
                y += (int) Math.round(Math.sin(gameTime * 0.3 + (i * 0.5)) * 1);
            }

            int containerU = hungerEffect ? 25 : 16;
            guiGraphics.blit(GUI_ICONS, x, y, containerU, hungerY, ICON_SIZE, ICON_SIZE);

            int baseFoodU = hungerEffect ? 88 : 52;
            int fill = fill(hunger, i, HUNGER_PER_ICON);
            if (fill > 0) {
                guiGraphics.blit(GUI_ICONS, x, y, baseFoodU + (fill == 1 ? ICON_SIZE : 0), hungerY, ICON_SIZE, ICON_SIZE);
            }
        }
    }

    /**
     * The primary-attack slot: the fire cooldown for an on-demand attack, or the fuel recharge for a
     * {@link StreamDelivery} attack, highlighted while the attack is active.
     * Null-safe: a mount with no omni-attack degrades to the empty, ready slot.
     */
    private static void renderPrimaryAttack(GuiGraphics guiGraphics, FaunaBase dragon, int screenWidth, int screenHeight) {
        // The defaults give the empty ready slot: 0 remaining of 1 draws no mask.
        int cooldownTicks = 0;
        int maxCooldownTicks = 1;
        boolean isActive = false;
        OmniAttackHandler attackHandler = dragon.componentRegistry.get(OmniAttackHandler.class);
        if (attackHandler != null && attackHandler.hasAttack()) {
            DeliveryConfig delivery = attackHandler.definition().delivery();
            if (delivery instanceof StreamDelivery stream) {
                // A stream slot shows the time until the fuel is fully recharged.
                cooldownTicks = attackHandler.getFullRechargeCooldownTicks();
                // The floor of 1 keeps the division in renderAbilitySlot away from zero.
                maxCooldownTicks = Math.max(1, stream.fuel().rechargeTicks());
                isActive = attackHandler.isBreathing() || attackHandler.isWindingUp();
            } else {
                int fireCooldown = Math.max(1, delivery.cooldownTicks());
                // Remaining ticks, never negative. A 40-tick cooldown 15 ticks after firing leaves
                // 25, masking (22 - 4) * 25 / 40 = 11 px of the slot.
                cooldownTicks = Math.max(0, fireCooldown - attackHandler.getTicksSinceLastFire());
                maxCooldownTicks = fireCooldown;
                isActive = attackHandler.isCharging() || attackHandler.isFiring();
            }
        }

        // Two 29 px steps left of the hotbar's left edge; the secondary slot sits 7 px right of
        // its right edge.
        int x = (screenWidth / 2) - 91 - 29 - 29;
        // Slots are 22 px tall, so y = height - 23 leaves a 1 px gap below.
        int y = screenHeight - 23;

        renderAbilitySlot(guiGraphics, x, y, cooldownTicks, maxCooldownTicks, isActive, PRIMARY_ICON);
    }

    /** The secondary-ability slot off the synced secondary cooldown; never drawn as selected. */
    private static void renderSecondaryAbility(GuiGraphics guiGraphics, FaunaBase dragon, int screenWidth, int screenHeight) {
        int cooldownTicks = dragon.getEntityData().get(FaunaBase.getSecondaryCooldownData());
        int maxCooldownTicks = Math.max(1, dragon.getEntityData().get(FaunaBase.getSecondaryCooldownMaxData()));
        
        int x = (screenWidth / 2) + 91 + 7;
        int y = screenHeight - 23;

        renderAbilitySlot(guiGraphics, x, y, cooldownTicks, maxCooldownTicks, false, SECONDARY_ICON);
    }

    /**
     * Shared slot drawer: backing plate, centred icon, a white selected frame, and a bottom-up light
     * cooldown mask whose height tracks the remaining fraction.
     */
    private static void renderAbilitySlot(GuiGraphics guiGraphics, int x, int y, int cooldownTicks, int maxCooldownTicks, boolean isSelected, ResourceLocation icon) {
        int size = 22;
        
        // 1. Draw Backing
        guiGraphics.blit(ABILITY_BACKING, x, y, 0, 0, size, size, size, size);

        // 2. Draw Icon centered (16x16 in the middle of 22x22)
        if (icon != null) {
            guiGraphics.blit(icon, x + 3, y + 3, 0, 0, 16, 16, 16, 16);
        }

        // 3. Selection Border
        if (isSelected) {
            // The frame is drawn 1 px outside the 22 px plate so it never covers the icon.
            guiGraphics.fill(x - 1, y - 1, x + size + 1, y, 0xFFFFFFFF); // Top
            guiGraphics.fill(x - 1, y + size, x + size + 1, y + size + 1, 0xFFFFFFFF); // Bottom
            guiGraphics.fill(x - 1, y, x, y + size, 0xFFFFFFFF); // Left
            guiGraphics.fill(x + size, y, x + size + 1, y + size, 0xFFFFFFFF); // Right
        }

        // 4. Cooldown Overlay
        if (cooldownTicks > 0 && maxCooldownTicks > 0) {
            float progress = (float) cooldownTicks / maxCooldownTicks;
            // At most 18 px, anchored 2 px above the slot's bottom, so the mask is tall while the
            // wait is long and shrinks toward the bottom as it ends.
            int overlayHeight = (int) ((size - 4) * progress); // -4 for padding
            int overlayY = y + size - 2 - overlayHeight;
            
            // Draw a semi-transparent light overlay over the cooldown part
            // Adjusting X/X-width for the 2px padding seen in the backing asset
            guiGraphics.fill(x + 2,
                             overlayY, 
                             x + size - 2, 
                             y + size - 2, 
                             0xAAFFFFFF);
        }
    }

    private static void renderStaminaBar(GuiGraphics guiGraphics, FaunaBase dragon, int screenWidth, int screenHeight) {
        // Max stamina is floored at 1 so a zero max can't divide by zero.
        float staminaPct = dragon.getEntityData().get(FaunaBase.getStaminaData()) / 
                           Math.max(1f, dragon.getEntityData().get(FaunaBase.getMaxStaminaData()));
        
        // Dimensions from the PNG
        int textureWidth = 112;
        int textureHeight = 25;
        int fillWidthMax = 83;  
        int fillHeight = 10;   
        
        // Centred, sitting just above the hotbar
        int baseX = (screenWidth / 2) - (textureWidth / 2);
        // 22 is the hotbar height, so the frame's bottom edge rests on the hotbar's top.
        int baseY = screenHeight - 22 - textureHeight; 

        // MATCHED: These values align the green bar with the 'rounded holes' of the PNG
        int fillX = baseX + 14; 
        int fillY = baseY + 9; 

        int color;
        if (staminaPct <= 0.2f) {
            // The pulse swings between 0.4 and 1.0, so red runs from 102 to 255 over a fixed 0x22
            // green.
            float pulse = (float) (Math.sin(dragon.tickCount * 0.3) * 0.3 + 0.7);
            int r = (int) (255 * pulse);
            color = 0xFF000000 | (r << 16) | 0x2200; 
        } else if (staminaPct <= 0.5f) {
            color = 0xFFFFAA00; // Orange
        } else {
            color = 0xFF00DD44; // Emerald Green
        }

        // Truncated: 50% stamina fills 41 of the 83 px.
        int currentFillWidth = (int)(fillWidthMax * staminaPct);
        if (currentFillWidth > 0) {
            guiGraphics.fill(fillX, fillY, fillX + currentFillWidth, fillY + fillHeight, color);
        }

        // Rendering the fill first lets the texture's borders cover
        // any edges that overflow outside the holes.
        guiGraphics.blit(STAMINA_BAR, baseX, baseY, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
    }
}
