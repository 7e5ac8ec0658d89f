package net.lannefen.bookofdragons.entity.custom.dragon;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Manages the Gronckle Iron creation recipe tracking
 */
public class GronckleIronRecipe {

    // Recipe items and their required quantities - ALL configurable
    public static int REQUIRED_DRIPSTONE = 6;
    /**
     * These counts are copied into each recipe when it is constructed. Changing them affects only
     * recipes created afterward. The total is 6 + 4 + 2 + 2 = 14 blocks.
     */
    public static int REQUIRED_SANDSTONE = 4;
    public static int REQUIRED_IRON_ORE = 2;
    public static int REQUIRED_MAGMA_BLOCK = 2;

    // Output configuration
    public static int MIN_OUTPUT = 2;
    /**
     * These are read each time iron is made. MAX_OUTPUT must not be below MIN_OUTPUT.
     */
    public static int MAX_OUTPUT = 4;

    // Timer configuration
    public static int IRON_CREATION_COOLDOWN_TICKS = 6000; // 5 minutes

    // Required amounts and what's been fed so far
    private final Map<Item, Integer> requiredItems = new HashMap<>();
    /**
     * This always holds the same keys as requiredItems, and reset restores each to 0.
     */
    private final Map<Item, Integer> fedItems = new HashMap<>();

    public GronckleIronRecipe() {
        initializeRecipe();
    }

    private void initializeRecipe() {
        // Dripstone Block
        requiredItems.put(Items.DRIPSTONE_BLOCK, REQUIRED_DRIPSTONE);
        // Sandstone Block
        requiredItems.put(Items.SANDSTONE, REQUIRED_SANDSTONE);
        // Raw Iron Block
        requiredItems.put(Items.RAW_IRON_BLOCK, REQUIRED_IRON_ORE);
        // Magma Block
        requiredItems.put(Items.MAGMA_BLOCK, REQUIRED_MAGMA_BLOCK);

        // Initialize fed items to 0
        for (Item item : requiredItems.keySet()) {
            fedItems.put(item, 0);
        }
    }

    /**
     * Check if this ItemStack is part of the recipe
     */
    public boolean isRecipeItem(ItemStack stack) {
        return requiredItems.containsKey(stack.getItem());
    }

    /**
     * Attempt to feed an item to the recipe
     * @return true if the item was accepted, false if already full for that item
     */
    public boolean feedItem(ItemStack stack) {
        Item item = stack.getItem();

        // A non-recipe item returns the same false as a full one, so callers cannot tell the two
        // apart.
        if (!requiredItems.containsKey(item)) {
            return false;
        }

        int currentAmount = fedItems.getOrDefault(item, 0);
        int requiredAmount = requiredItems.get(item);

        if (currentAmount >= requiredAmount) {
            return false;
        }

        // Each call counts exactly one item, whatever the stack size.
        fedItems.put(item, currentAmount + 1);
        return true;
    }

    /**
     * Check if all required items have been fed
     */
    public boolean isRecipeComplete() {
        // The recipe is complete only when every ingredient has reached its required amount.
        for (Map.Entry<Item, Integer> entry : requiredItems.entrySet()) {
            Item item = entry.getKey();
            int required = entry.getValue();
            int fed = fedItems.getOrDefault(item, 0);

            if (fed < required) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reset the recipe progress
     */
    public void reset() {
        fedItems.clear();
        for (Item item : requiredItems.keySet()) {
            fedItems.put(item, 0);
        }
    }

    /**
     * Get current progress for an item
     */
    public int getProgress(Item item) {
        return fedItems.getOrDefault(item, 0);
    }

    /**
     * Get required amount for an item
     */
    public int getRequired(Item item) {
        // This returns 0 for an item that is not part of the recipe.
        return requiredItems.getOrDefault(item, 0);
    }

    // ==================== NBT SAVE/LOAD ====================

    public void saveToNBT(CompoundTag tag) {
        CompoundTag recipeTag = new CompoundTag();

        for (Map.Entry<Item, Integer> entry : fedItems.entrySet()) {
            // The key is the item's description id, so loadFromNBT must look entries up by the
            // same id.
            String itemName = entry.getKey().getDescriptionId();
            recipeTag.putInt(itemName, entry.getValue());
        }

        tag.put("GronckleIronRecipe", recipeTag);
    }

    public void loadFromNBT(CompoundTag tag) {
        // Without the compound, progress stays as it was. Loaded values are not clamped, so one
        // above its requirement still counts as complete.
        if (tag.contains("GronckleIronRecipe")) {
            CompoundTag recipeTag = tag.getCompound("GronckleIronRecipe");

            // Entries are keyed by each recipe item's description id
            for (Item item : requiredItems.keySet()) {
                String itemName = item.getDescriptionId();
                if (recipeTag.contains(itemName)) {
                    fedItems.put(item, recipeTag.getInt(itemName));
                } else {
                    fedItems.put(item, 0);
                }
            }
        }
    }
}
