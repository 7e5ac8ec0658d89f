// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what this project calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    static {
        DefaultAttributes.put(EntityType.PLAYER, createAttributes().build());
    }

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;
    private CompoundTag shoulderEntityLeft = new CompoundTag();
    private CompoundTag shoulderEntityRight = new CompoundTag();
    /** Messages shown to this player through displayClientMessage/sendSystemMessage (text, overlay?). */
    protected final List<Component> messages = new ArrayList<>();
    /** The open menu, or null when only the player's own inventory is open. */
    @javax.annotation.Nullable
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public Player(Level level) {
        this(level, new BlockPos(0, 0, 0), 0.0F, UUID.randomUUID(), "Player");
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    /**
     * Taken from instabuild here; Minecraft's Player leaves isCreative abstract for its
     * subclasses.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    /**
     * Always false; Minecraft's Player leaves this abstract for its subclasses.
     */
    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /**
     * Always true here, as the last term is true; Minecraft's checks whether the food data needs
     * food.
     */
    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || true;
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    /**
     * The actionBar flag is ignored and the message is only recorded; Minecraft's Player does
     * nothing here.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** What this player has been told so far (stand-in helper for tests and tools). */
    public List<Component> getReceivedMessages() {
        return messages;
    }

    public CompoundTag getShoulderEntityLeft() {
        return shoulderEntityLeft;
    }

    public void setShoulderEntityLeft(CompoundTag tag) {
        shoulderEntityLeft = tag;
    }

    public CompoundTag getShoulderEntityRight() {
        return shoulderEntityRight;
    }

    public void setShoulderEntityRight(CompoundTag tag) {
        shoulderEntityRight = tag;
    }

    // ---- equipment ----

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // No onEquipItem call here, unlike Minecraft's, which makes one for each equipped slot.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // Fixed to the right arm; Minecraft reads it from the player's synced data.
        return HumanoidArm.RIGHT;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        return drop(stack, randomly, false);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (randomly) {
            float f = random.nextFloat() * 0.5F;
            float a = random.nextFloat() * ((float) Math.PI * 2F);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // Straight along the look vector, without the random spread Minecraft adds to a throw.
            Vec3 look = getLookAngle().scale(0.3);
            item.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    // ---- menus ----

    /** Closes the open menu (the client also tells the server, see LocalPlayer). */
    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Minecraft resets containerMenu to the inventoryMenu instead, so it is never null there;
        // this stub leaves null.
        containerMenu = null;
    }

    // ---- interaction ----

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        ItemStack stack = getItemInHand(hand);
        ItemStack before = stack.copy();
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < before.getCount()) stack.setCount(before.getCount());
            return result;
        }
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            InteractionResult itemResult = stack.interactLivingEntity(this, living, hand);
            if (itemResult.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return itemResult;
            }
        }
        return InteractionResult.PASS;
    }

    public void attack(Entity target) {
        if (!net.neoforged.neoforge.common.CommonHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Only plain attribute damage; Minecraft's attack also applies critical hits, sweeps,
        // enchantment bonuses, knockback and attack-strength scaling.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        if (abilities.flying && !abilities.mayfly) abilities.flying = false;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    protected boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    @Override
    public void rideTick() {
        if (level() != null && !level().isClientSide() && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !abilities.invulnerable && super.canBeSeenAsEnemy();
    }

    @Override
    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected float getFlyingSpeed() {
        return abilities.flying && !isPassenger() ? (isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed()) : (isSprinting() ? 0.025999999F : 0.02F);
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    @Override
    public boolean isAffectedByFluids() {
        return !abilities.flying;
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        abilities.addSaveData(tag);
        if (!shoulderEntityLeft.isEmpty()) tag.put("ShoulderEntityLeft", shoulderEntityLeft);
        if (!shoulderEntityRight.isEmpty()) tag.put("ShoulderEntityRight", shoulderEntityRight);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        abilities.loadSaveData(tag);
        if (tag.contains("ShoulderEntityLeft")) shoulderEntityLeft = tag.getCompound("ShoulderEntityLeft");
        if (tag.contains("ShoulderEntityRight")) shoulderEntityRight = tag.getCompound("ShoulderEntityRight");
    }
}
