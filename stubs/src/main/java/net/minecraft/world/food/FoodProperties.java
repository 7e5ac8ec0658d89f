// Stand-in for the host API type net.minecraft.world.food.FoodProperties (skeleton; no registry serves it).
package net.minecraft.world.food;

public class FoodProperties {
}
