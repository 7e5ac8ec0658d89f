/*
 * Advancement criterion trigger for dragon milestones. Each criterion instance is decoded by
 * CODEC, with a required event name and optional species, class and favourite-food filters.
 * trigger builds the species' favourite-food set once per call and then tests every listening
 * instance through matches.
 */
package net.lannefen.bookofdragons.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("null")
public class DragonTrigger extends SimpleCriterionTrigger<DragonTrigger.TriggerInstance> {

    /**
     * Default filter value meaning "no restriction", used by the codec for dragon_type and
     * dragon_class.
     */
    private static final String ANY = "any";

    @NotNull
    @Override
    public Codec<DragonTrigger.TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * Favourite foods are compared by their toString() text. A null species, or a species with no
     * gameplay profile, leaves the set empty, so any criterion with a favorite_food filter then
     * fails.
     */
    public void trigger(ServerPlayer player, String event, @Nullable String species,
                        @Nullable String dragonClass) {
        java.util.Set<String> loves = new java.util.HashSet<>();
        SpeciesGameplayProfile profile =
                species == null ? null : SpeciesGameplayRegistry.getProfile(species);
        if (profile != null) profile.favoriteFoods().forEach(f -> loves.add(f.toString()));
        this.trigger(player, (instance) -> instance.matches(event, species, dragonClass, loves));
    }

    /**
     * The event must match exactly, including case, while type and class compare ignoring case
     * unless set to "any". For example, dragon_type "Nightfury" accepts species "nightfury". A
     * non-empty food filter passes if at least one listed entry appears in loves.
     */
    private static boolean matches(String wantEvent, String wantType, String wantClass,
                                   List<String> wantFood, String event, @Nullable String species,
                                   @Nullable String dragonClass, java.util.Set<String> loves) {
        if (!wantEvent.equals(event)) return false;
        if (!wantType.equals(ANY) && !wantType.equalsIgnoreCase(species)) return false;
        if (!wantFood.isEmpty() && wantFood.stream().noneMatch(loves::contains)) return false;
        return wantClass.equals(ANY) || wantClass.equalsIgnoreCase(dragonClass);
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, String event,
                                  String dragonType, String dragonClass,
                                  List<String> favoriteFood)
            implements SimpleCriterionTrigger.SimpleInstance {

        /**
         * Only "event" is required; an omitted dragon_type or dragon_class becomes "any", and an
         * omitted favorite_food becomes an empty list.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(
                (instance) -> instance.group(
                        EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                                .forGetter(TriggerInstance::player),
                        Codec.STRING.fieldOf("event").forGetter(TriggerInstance::event),
                        Codec.STRING.optionalFieldOf("dragon_type", ANY)
                                .forGetter(TriggerInstance::dragonType),
                        Codec.STRING.optionalFieldOf("dragon_class", ANY)
                                .forGetter(TriggerInstance::dragonClass),
                        Codec.STRING.listOf().optionalFieldOf("favorite_food", List.of())
                                .forGetter(TriggerInstance::favoriteFood)
                ).apply(instance, TriggerInstance::new)
        );

        public boolean matches(String event, @Nullable String species,
                               @Nullable String dragonClass, java.util.Set<String> loves) {
            return DragonTrigger.matches(this.event, this.dragonType, this.dragonClass,
                    this.favoriteFood, event, species, dragonClass, loves);
        }
    }
}
