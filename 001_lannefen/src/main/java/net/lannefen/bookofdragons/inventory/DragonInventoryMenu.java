/*
 * Builds the container menu for a dragon's inventory, using 17 dragon slots followed by 36 player
 * slots. Slot 0 holds a saddle, slot 1 a single chest, and slots 2 to 16 form a 5 by 3 storage
 * grid that is active only while the dragon has a chest. Slots 17 to 43 are the main player
 * inventory and 44 to 52 the hotbar. quickMoveStack relies on this order. The client constructor
 * resolves the dragon from an entity id in the buffer and uses an empty SimpleContainer of the
 * same size for the synced contents.
 */
package net.lannefen.bookofdragons.inventory;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class DragonInventoryMenu extends AbstractContainerMenu {
    private final Container dragonInventory;
    private final DragonBase dragon;

    public DragonInventoryMenu(int containerId, Inventory playerInventory,
                               DragonBase dragon, Container dragonInventory) {
        super(ModMenuTypes.DRAGON_INVENTORY_MENU.get(), containerId);
        this.dragonInventory = dragonInventory;
        this.dragon = dragon;
        if (dragon != null) {
            // checkContainerSize throws if the container has fewer than 17 slots, which would
            // otherwise break the fixed slot indices below.
            checkContainerSize(dragonInventory, getDragonInventorySize());
            dragonInventory.startOpen(playerInventory.player);
        }
        this.addDragonSlots();
        this.addPlayerInventory(playerInventory);
        this.addPlayerHotbar(playerInventory);
    }

    public DragonInventoryMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory,
                getDragonFromBuf(playerInventory.player.level(), extraData),
                new SimpleContainer(getDragonInventorySize()));
    }

    /**
     * Reads one int entity id. It yields null if the client has no such entity or it is not a
     * DragonBase, so every use of dragon must handle null.
     */
    private static DragonBase getDragonFromBuf(Level level, FriendlyByteBuf data) {
        int entityId = data.readInt();
        Entity entity = level.getEntity(entityId);
        if (entity instanceof DragonBase) {
            return (DragonBase) entity;
        } else {
            return null;
        }
    }

    private void addDragonSlots() {
        this.addSlot(new Slot(dragonInventory, 0, 4, 36) {
            public boolean mayPlace(ItemStack pStack) {
                // With no resolved dragon, any saddle is accepted here and the server-side check
                // decides.
                return pStack.is(Items.SADDLE) && (dragon == null || !dragon.refusesTack());
            }
        });
        this.addSlot(new Slot(dragonInventory, 1, 4, 18) {
            public boolean mayPlace(ItemStack pStack) {
                return pStack.is(Items.CHEST);
            }

            public int getMaxStackSize() {
                return 1;
            }
        });
        // Lays storage slots out in rows of 5. For example, i = 7 gives col 2 and row 1, so x =
        // 116 and y = 36 for container slot 9.
        for(int i = 0; i < 15; ++i) {
            int col = i % 5;
            int x = 80 + col * 18;
            int row = i / 5;
            int y = 18 + row * 18;
            this.addSlot(new Slot(dragonInventory, i + 2, x, y) {
                // Inactive slots are hidden and skipped, so stacks already stored stay out of
                // reach while the dragon has no chest.
                public boolean isActive() {
                    return dragon != null && dragon.hasChest();
                }
            });
        }
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 9; ++col) {
                // Player inventory indices 9 to 35 are the main grid, and 0 to 8, added next, are
                // the hotbar.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, 84 + row * 18));
            }
        }

    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for(int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    /**
     * Shift-click logic. Stacks in dragon slots move into the player slots, filling from the end.
     * Player stacks go to the saddle slot, the chest slot or, when a chest is fitted, the storage
     * grid. Returning EMPTY tells the caller to stop repeating the move, and a copy of the
     * original stack means something moved.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();
            int dragonInventoryEnd = getDragonInventorySize();
            if (index < dragonInventoryEnd) {
                if (!this.moveItemStackTo(slotStack, dragonInventoryEnd,
                        this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotStack.is(Items.SADDLE)) {
                if (!this.moveItemStackTo(slotStack, 0, 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotStack.is(Items.CHEST)) {
                if (!this.moveItemStackTo(slotStack, 1, 2, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (dragon != null && dragon.hasChest()) {
                if (!this.moveItemStackTo(slotStack, 2, dragonInventoryEnd, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // Other items have nowhere to go without a chest, so nothing moves.
                return ItemStack.EMPTY;
            }

            // Clearing the emptied slot, or marking a partly moved one changed, is what gets the
            // new contents synced.
            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return itemstack;
    }

    public boolean stillValid(Player player) {
        // The menu closes once the dragon dies, is unresolved, or is 8 blocks or more from the
        // player.
        return dragon != null && dragon.isAlive() && dragon.distanceTo(player) < 8.0F;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        dragonInventory.stopOpen(player);
    }

    /**
     * 17 is 2 tack slots plus 15 storage slots, and it also marks where the player slots start.
     */
    public static int getDragonInventorySize() { return 17; }

    public DragonBase getDragon() {
        return dragon;
    }
}
