/*
 * Stores each player's dragon discovery record as a NeoForge data attachment, saved as a compound
 * tag. The attachment is created empty on first access, kept on death and copied into a fresh
 * instance when the player is cloned. The DiscoveryStore reaches it through find. readLegacy
 * imports data saved under the older capability key, but only into an attachment that is still
 * absent or holds no record.
 */
package net.lannefen.bookofdragons.platform.neoforge;

import java.util.Optional;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * NeoForge side of the discovery store: the data rides on the player as an attachment.
 */
public final class DragonDiscoveryAttachment {

  // Also the key under which legacy capability data is looked up.
  private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("bookofdragons", "dragon_discovery");

  /**
   * The register must be added to the mod bus via register(IEventBus), or DRAGON_DISCOVERY never
   * resolves.
   */
  private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
      DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "bookofdragons");

  /**
   * The default factory makes an empty record. The serializer handles saving, copyHandler is used
   * when the attachment is copied, and copyOnDeath carries it across respawn.
   */
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<DragonDiscoveryData>> DRAGON_DISCOVERY =
      ATTACHMENT_TYPES.register(ID.getPath(), () -> AttachmentType.builder(() -> new DragonDiscoveryData())
          .serialize(new Serializer())
          .copyHandler(DragonDiscoveryAttachment::copy)
          .copyOnDeath()
          .build());

  private DragonDiscoveryAttachment() {
  }

  static void register(IEventBus modBus) {
    ATTACHMENT_TYPES.register(modBus);
  }

  /** Always present: the attachment is created on first access. */
  public static Optional<DragonDiscoveryData> find(Player player) {
    return Optional.of(player.getData(DRAGON_DISCOVERY));
  }

  /**
   * Loads discovery data stored under the old capability key, but only while the attachment
   * is still missing or blank.
   */
  public static void readLegacy(Player player, CompoundTag forgeCaps) {
    // The legacy tag uses the full "namespace:path" form of ID as its key.
    String key = ID.toString();
    // If the key is missing or holds something other than a compound, there is nothing to import.
    if (!forgeCaps.contains(key, Tag.TAG_COMPOUND)) return;
    // getExistingDataOrNull checks without creating the attachment, so an absent attachment stays
    // absent until data is actually imported.
    DragonDiscoveryData current = player.getExistingDataOrNull(DRAGON_DISCOVERY);
    if (current != null && !isBlank(current)) return;
    // getData creates the attachment if needed, so the legacy compound is loaded into a live
    // instance.
    player.getData(DRAGON_DISCOVERY).loadFromNBT(forgeCaps.getCompound(key));
  }

  /**
   * True while nothing has been recorded yet.
   */
  private static boolean isBlank(DragonDiscoveryData data) {
    // Any one of the four flags on any type counts as a record. For example, a single encounter
    // with one type returns false at once.
    for (DragonType type : DragonType.values()) {
      if (data.hasEncountered(type) || data.hasKilled(type)
          || data.hasTamed(type) || data.isBonded(type)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A new instance is filled from the old one, so the old and new player never share one mutable
   * record.
   */
  private static DragonDiscoveryData copy(DragonDiscoveryData oldData, IAttachmentHolder holder, HolderLookup.Provider provider) {
    DragonDiscoveryData newData = new DragonDiscoveryData();
    newData.copyFrom(oldData);
    return newData;
  }

  private static final class Serializer implements IAttachmentSerializer<CompoundTag, DragonDiscoveryData> {
    @Override
    public DragonDiscoveryData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
      // Read and write mirror each other through loadFromNBT and saveToNBT on a single compound.
      DragonDiscoveryData data = new DragonDiscoveryData();
      data.loadFromNBT(tag);
      return data;
    }

    @Override
    public CompoundTag write(DragonDiscoveryData data, HolderLookup.Provider provider) {
      CompoundTag tag = new CompoundTag();
      data.saveToNBT(tag);
      return tag;
    }
  }
}
