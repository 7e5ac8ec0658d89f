/*
 * Keeps the dragon's item container and mirrors two of its slots into synced entity flags: slot 0
 * holding anything means saddled, slot 1 means chest. The component registers itself as a listener
 * on its own container, so any slot change reruns updateEquipment. onAttach must run before
 * anything else, since every method reads the dragon. save writes only the non-empty slots with
 * their indices, and load restores them and then refreshes the flags.
 */
package net.lannefen.bookofdragons.entity.component;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.inventory.DragonInventoryMenu;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class InventoryComponent implements IFaunaComponent, ContainerListener {
    public SimpleContainer inventory;
    protected DragonBase dragon;
    
    /**
     * The dragon is assigned before createInventory because updateEquipment reads dragon.level();
     * in the other order that call would dereference null.
     */
    public void onAttach(FaunaBase host) {
        this.dragon = (DragonBase) host;
        this.createInventory();
    }
    
    public void createInventory() {
        // The old container is kept so its items can be carried over into the newly sized one.
        SimpleContainer oldInventory = this.inventory;
        this.inventory = new SimpleContainer(DragonInventoryMenu.getDragonInventorySize());
        
        if (oldInventory != null) {
            // The component is unhooked from the old container so later edits to it no longer
            // drive the flags.
            oldInventory.removeListener(this);
            // Only indices below the smaller of the two sizes are copied. For example, going from
            // 17 slots to 15 carries slots 0–14 and leaves 15 and 16 behind in the unreferenced
            // old container.
            for (int i = 0; i < Math.min(oldInventory.getContainerSize(), this.inventory.getContainerSize()); i++) {
                ItemStack itemstack = oldInventory.getItem(i);
                if (!itemstack.isEmpty()) {
                    this.inventory.setItem(i, itemstack.copy());
                }
            }
        }
        
        // The listener is added before updateEquipment, so the flags follow the new container from
        // then on.
        this.inventory.addListener(this);
        this.updateEquipment();
    }
    
    public void updateEquipment() {
        // Runs only on the server, and the clients receive the flags through entity data. Any item
        // counts: a non-saddle item in slot 0 still sets saddled.
        if (!dragon.level().isClientSide() && this.inventory != null) {
            this.setSaddled(!this.inventory.getItem(0).isEmpty());
            this.setHasChest(!this.inventory.getItem(1).isEmpty());
        }
    }
    
    public SimpleContainer getInventory() {
        return this.inventory;
    }
    
    @Override
    public void containerChanged(Container pContainer) {
        this.updateEquipment();
    }
    
    public MenuProvider createMenuProvider() {
        // The menu binds to the container as it is now, so a later createInventory call does not
        // switch an open menu to the new container.
        SimpleContainer slots = this.inventory; // Capture
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return InventoryComponent.this.dragon.getDisplayName();
            }
            
            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
                return new DragonInventoryMenu(containerId, playerInventory, InventoryComponent.this.dragon, slots);
            }
        };
    }
    
    public void openGui(ServerPlayer serverPlayer) {
        if (!dragon.level().isClientSide()) {
            // The extra buffer carries the entity id, so the client side can find this dragon when
            // it builds its menu.
            Services.menus().open(
                    serverPlayer,
                    this.createMenuProvider(),
                    buf -> buf.writeInt(this.dragon.getId())
            );
        }
    }
    
    public boolean hasChest() {
        return dragon.getEntityData().get(DragonBase.getHasChestData()).booleanValue();
    }
    
    public void setHasChest(boolean hasChest) {
        dragon.getEntityData().set(DragonBase.getHasChestData(), hasChest);
    }
    
    public boolean isSaddled() {
        return dragon.getEntityData().get(DragonBase.getIsSaddledData()).booleanValue();
    }
    
    public void setSaddled(boolean saddled) {
        dragon.getEntityData().set(DragonBase.getIsSaddledData(), saddled);
    }
    
    public void dropEquipment() {
        if (this.inventory != null) {
            for (int i = 0; i < this.inventory.getContainerSize(); ++i) {
                ItemStack stack = this.inventory.getItem(i);
                if (!stack.isEmpty()) {
                    // On the server, each setItem below notifies this listener, so emptying slots
                    // 0 and 1 already clears the flags.
                    dragon.spawnAtLocation(stack);
                    this.inventory.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        
        // This extra saddle drop is reached only when the flag is still set, meaning it was set
        // without an item left in slot 0.
        if (this.isSaddled()) {
            dragon.spawnAtLocation(Items.SADDLE);
            this.setSaddled(false);
        }
        
        if (this.hasChest()) {
            dragon.spawnAtLocation(Items.CHEST);
            this.setHasChest(false);
        }
    }
    
    /**
     * Drop just the saddle, clearing the saddle slot.
     */
    public void dropSaddle() {
        // The saddle flag, not the slot, decides whether anything drops.
        if (!this.isSaddled()) return;
        if (this.inventory != null && !this.inventory.getItem(0).isEmpty()) {
            this.inventory.setItem(0, ItemStack.EMPTY);
        }
        // A fresh saddle item is spawned regardless of which stack slot 0 held, and that stack is
        // cleared without being dropped.
        dragon.spawnAtLocation(Items.SADDLE);
        this.setSaddled(false);
    }
    
    public void save(CompoundTag tag) {
        if (this.inventory != null) {
            ListTag listtag = new ListTag();
            for (int i = 0; i < this.inventory.getContainerSize(); ++i) {
                ItemStack itemstack = this.inventory.getItem(i);
                if (!itemstack.isEmpty()) {
                    CompoundTag compoundtag = new CompoundTag();
                    // Slot indices are stored as one byte. load reads them back with & 255, so
                    // indices 0–255 round-trip.
                    compoundtag.putByte("Slot", (byte)i);
                    // Save item manually (handling Registry access)
                    net.lannefen.liberanimalium.compat.StackIO.save(dragon, itemstack, compoundtag);
                    listtag.add(compoundtag);
                }
            }
            // Empty slots are not written, so an empty inventory saves an empty list.
            tag.put("Inventory", listtag);
        }
    }
    
    public void load(CompoundTag tag) {
        if (this.inventory != null) {
            // If the key is missing, this gives an empty list. Slots that are absent from the list
            // keep whatever they already hold.
            ListTag listtag = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < listtag.size(); ++i) {
                CompoundTag compoundtag = listtag.getCompound(i);
                int slot = compoundtag.getByte("Slot") & 255;
                // Saved slots at or beyond the current container size are skipped.
                if (slot < this.inventory.getContainerSize()) {
                    // Load item manually
                    this.inventory.setItem(slot, net.lannefen.liberanimalium.compat.StackIO.load(dragon, compoundtag));
                }
            }
        }
        // Recomputes the flags even when no slot was set, so a saved empty list still clears stale
        // flags on the server.
        this.updateEquipment();
    }
}
