package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBook;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * <b>Client → server:</b> ask for one dragon's status-page record. The server gathers it from the live
 * entity when its chunk is loaded anywhere, else from the registry record.
 *
 * <p><b>Threat model:</b> the asker is identified by the connection; the record is owner-gated (only the
 * dragon's owner gets its page at all).
 */
public class RequestDragonPageMessage {

    /** Bond level at which a dragon's temper shows to its owner. */
    public static final int TEMPER_LEVEL = 3;

    /** Counterparts shown per page, most recent first. */
    private static final int MET_SHOWN = 12;

    private final UUID dragon;

    public RequestDragonPageMessage(UUID dragon) {
        this.dragon = dragon;
    }

    public static void encode(RequestDragonPageMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.dragon);
    }

    public static RequestDragonPageMessage decode(FriendlyByteBuf buf) {
        return new RequestDragonPageMessage(buf.readUUID());
    }

    public static void handle(RequestDragonPageMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;
            // A null page means the sender owns no record of this dragon; no reply is sent at all.
            DragonPageMessage.Page page = page(sender, msg.dragon);
            if (page != null) ControlNetwork.sendToPlayer(new DragonPageMessage(page), sender);
        });
    }

    /** The page for {@code dragon}, or {@code null} when {@code asker} doesn't own any record of it. */
    private static DragonPageMessage.Page page(ServerPlayer asker, UUID dragon) {
        MinecraftServer server = asker.getServer();
        if (server == null) return null;
        DragonRegistryData registry = DragonRegistryData.get(server);
        DragonRegistryEntry entry = registry.getDragon(dragon);

        DragonBase live = find(server, dragon);
        // The live entity wins over the registry record. If the loaded dragon's owner differs, the
        // registry record is still tried against its own stored owner.
        if (live != null && asker.getUUID().equals(live.getOwnerUUID())) {
            return live(live, registry, asker.getUUID());
        }
        if (entry != null && asker.getUUID().equals(entry.getOwnerUUID())) {
            // Registry-only page: marked not loaded, -1 for food, stamina and sleep as unknown,
            // empty stats and temper, no acquaintances or kin, no injury.
            return new DragonPageMessage.Page(dragon, entry.getCustomName(), entry.getType().name(),
                    entry.getGenetics(), false, entry.getHealth(), entry.getMaxHealth(),
                    entry.getAffection(), -1F, -1F, -1F, new float[0], new float[0], List.of(), List.of(),
                    DragonPageMessage.Injury.NONE, lastSeen(entry, registry));
        }
        return null; // someone else's dragon
    }

    /** The loaded entity with this uuid, searched across every level of the server. */
    private static DragonBase find(MinecraftServer server, UUID dragon) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(dragon);
            // Entities with this uuid that are not dragons are skipped, and the search moves on;
            // the first dragon found is returned.
            if (e instanceof DragonBase d) return d;
        }
        return null;
    }

    /** Live state from the loaded entity: stats, needs, temper (only once the owner's bond reaches
     *  {@value #TEMPER_LEVEL}), acquaintances, kin, injuries and position. */
    private static DragonPageMessage.Page live(DragonBase d, DragonRegistryData registry, UUID owner) {
        FaunaStatSheet sheet = d.getStatSheet();
        // The array carries no labels, so this order (con, ath, agi, prw, pot, vig) alone says
        // which value is which stat.
        float[] stats = { sheet.con(), sheet.ath(), sheet.agi(), sheet.prw(), sheet.pot(), sheet.vig() };
        FaunaMind mind = d.faunaMind();
        // Temper is sent only with a mind and an owner bond of at least 3; at bond 2 the page gets
        // an empty array.
        float[] temper = mind != null && d.bondLevel(owner) >= TEMPER_LEVEL
                ? mind.temper().readings() : new float[0];
        // -1 marks a dragon with no mind, the same sentinel the registry-only page uses.
        float sleepDebt = mind == null ? -1F : mind.reservoirs().level("sleep");
        String name = DragonNames.of(d);
        // A missing genotype becomes an empty tag, so the page never carries a null.
        CompoundTag genetics = d.getEntityData().get(FaunaBase.getGenotypeData());
        return new DragonPageMessage.Page(d.getUUID(), name, d.getDragonType().name(),
                genetics == null ? new CompoundTag() : genetics, true,
                d.getHealth(), d.getMaxHealth(),
                d.getBond(owner), d.getNeedsSystem().getFoodLevel(),
                d.getStaminaSystem().getStaminaPercentage(), sleepDebt,
                stats, temper,
                met(d, mind),
                kin(d, mind, registry, owner),
                injury(d),
                new DragonPageMessage.Where(true, d.getX(), d.getY(), d.getZ(),
                        d.level().dimension().location().toString(), false));
    }

    /** The registry record's last-known position. A stored dragon is reported as kept rather than
     *  present; without a known position or dimension the location is left empty. */
    private static DragonPageMessage.Where lastSeen(DragonRegistryEntry entry, DragonRegistryData registry) {
        boolean kept = registry.isStored(entry.getDragonUUID());
        if (entry.getLastKnownPos() == null || entry.getDimension() == null) {
            // Without a full position the record is never reported as present, whatever its stored
            // state.
            return new DragonPageMessage.Where(false, 0, 0, 0, "", kept);
        }
        BlockPos at = entry.getLastKnownPos();
        // The block position is centred on x and z only: block (10, 64, -3) reports (10.5, 64,
        // -2.5). A stored dragon is reported as kept, not present.
        return new DragonPageMessage.Where(!kept, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                entry.getDimension().location().toString(), kept);
    }

    /** The dragon's conditions, read from its incapacitation component. */
    private static DragonPageMessage.Injury injury(DragonBase d) {
        IncapacitationComponent incap =
                d.componentRegistry.get(IncapacitationComponent.class);
        // Without the component the dragon is shown uninjured.
        if (incap == null) return DragonPageMessage.Injury.NONE;
        List<String> broken = new ArrayList<>();
        for (CrippledFeature f : incap.crippledFeatures()) {
            broken.add(CrippledFeature.key(f));
        }
        return new DragonPageMessage.Injury(incap.isIncapacitated(), incap.getDebuffFraction(),
                broken, incap.ticksToMend());
    }

    /** Counterparts from the dragon's own knowledge, most recently seen first, capped to
     *  {@value #MET_SHOWN}. */
    private static List<DragonPageMessage.Acquaintance> met(DragonBase d, FaunaMind mind) {
        List<DragonPageMessage.Acquaintance> out = new ArrayList<>();
        if (mind == null) return out;
        // Sorting a copy leaves the collection the mind returned untouched.
        List<Representation> reps = new ArrayList<>(mind.knowledge().all());
        reps.sort((a, b) -> Long.compare(b.lastSeenTick(), a.lastSeenTick()));
        for (Representation rep : reps) {
            // The cap counts only listed individuals; records skipped below for lacking an id
            // don't use up any of the 12 slots.
            if (out.size() >= MET_SHOWN) break;
            if (rep.id() == null) continue; // type-only records describe no individual to list
            out.add(acquaintance(mind, rep.id(), nameOf(d, rep.id(), rep.typeKey())));
        }
        return out;
    }

    /** One acquaintance record: relation, opinion, and seconds since last seen ({@code -1} when the
     *  mind holds no record of it). */
    private static DragonPageMessage.Acquaintance acquaintance(FaunaMind mind, UUID id, String name) {
        // Every lookup tolerates a null mind, because kin passes whatever mind the dragon has;
        // with none, all fields come back neutral and seconds is -1.
        Representation rep = mind == null ? null : mind.knowledge().of(id);
        Relation r = mind == null ? null : mind.knowledge().answer(id);
        SocialBook.Opinion op =
                mind == null ? SocialBook.Opinion.NONE
                        : mind.knowledge().social().of(id);
        // Ticks to seconds at 20 per second: age 1000, last seen at 400, gives 30. A last-seen
        // tick ahead of the age is clamped to 0.
        int seconds = rep == null ? -1 : (int) Math.max(0, (mind.age() - rep.lastSeenTick()) / 20L);
        return new DragonPageMessage.Acquaintance(id, name,
                r == null ? "" : r.type().name().toLowerCase(Locale.ROOT),
                r == null ? 0F : r.intensity(),
                op.like(), op.fear(),
                op.familiarity(), seconds);
    }

    /** Kin: the other dragons registered to the same owner. */
    private static List<DragonPageMessage.Acquaintance> kin(DragonBase d, FaunaMind mind,
                                                            DragonRegistryData registry, UUID owner) {
        List<DragonPageMessage.Acquaintance> out = new ArrayList<>();
        for (DragonRegistryEntry other : registry.getDragonsByOwner(owner)) {
            // The dragon is skipped from its own kin list.
            if (other.getDragonUUID().equals(d.getUUID())) continue;
            out.add(acquaintance(mind, other.getDragonUUID(), other.getCustomName()));
        }
        return out;
    }

    /** A readable name for something the mind holds: the loaded entity, the online player, the type's own
     *  name, or the type key itself. */
    private static String nameOf(DragonBase d, UUID id, String typeKey) {
        // Entity lookup covers only the dragon's own level; the player list below finds online
        // players in any level.
        if (d.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(id);
            // Players are checked first so they are named by their player name, not through
            // DragonNames.
            if (e instanceof ServerPlayer sp) return sp.getName().getString();
            if (e != null) return DragonNames.of(e);
            ServerPlayer online = sl.getServer().getPlayerList().getPlayer(id);
            if (online != null) return online.getName().getString();
        }
        ResourceLocation key = typeKey == null ? null : ResourceLocation.tryParse(typeKey);
        if (key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            return DragonNames.of(BuiltInRegistries.ENTITY_TYPE.get(key));
        }
        // "?" when nothing identifies the subject at all.
        return typeKey == null ? "?" : typeKey;
    }
}
