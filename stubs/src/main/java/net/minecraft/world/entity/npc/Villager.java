// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: a villager that takes the profession of a free job site near it.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    /** How far (blocks) an unemployed villager looks for a free job site, and how often (ticks). */
    static final int JOB_SITE_RANGE = 16, JOB_SITE_INTERVAL = 20;
    /** How many offers each level adds. */
    static final int TRADES_PER_LEVEL = 2;
    private int villagerLevel = 1;
    @Nullable private VillagerProfession profession;
    @Nullable private BlockPos jobSite;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Nullable
    public VillagerProfession getProfession() {
        return profession;
    }

    /** Two of the profession's listings for the villager's level (VillagerTrades, from VillagerTradesEvent), picked at random, become offers. */
    @Override
    protected void updateTrades() {
        var byLevel = profession == null ? null : VillagerTrades.TRADES.get(profession);
        if (byLevel == null) return;
        java.util.List<VillagerTrades.ItemListing> listings = new java.util.ArrayList<>(byLevel.getOrDefault(villagerLevel, java.util.List.of()));
        for (int i = 0; i < TRADES_PER_LEVEL && !listings.isEmpty(); i++) {
            var offer = listings.remove(random.nextInt(listings.size())).getOffer(this, random);
            if (offer != null) getOffers().add(offer);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (profession == null && level() instanceof ServerLevel sl && tickCount % JOB_SITE_INTERVAL == 0) acquireJobSite(sl);
    }

    /** The nearest free POI that some profession may acquire as its job site becomes this villager's, with that profession. */
    private void acquireJobSite(ServerLevel level) {
        PoiManager poi = level.getPoiManager();
        poi.findAllClosestFirstWithType(type -> professionFor(type) != null, p -> true, blockPosition(), JOB_SITE_RANGE, PoiManager.Occupancy.HAS_SPACE)
                .findFirst().ifPresent(found -> {
                    if (!poi.take(found.getSecond())) return;
                    profession = professionFor(found.getFirst());
                    jobSite = found.getSecond();
                    offers = null;
                });
    }

    @Nullable
    private static VillagerProfession professionFor(net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType> type) {
        for (VillagerProfession p : BuiltInRegistries.VILLAGER_PROFESSION) if (p.acquirableJobSite().test(type)) return p;
        return null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", profession == null ? "minecraft:none" : String.valueOf(BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession)));
        data.putInt("level", villagerLevel);
        tag.put("VillagerData", data);
        if (jobSite != null) tag.putLong("JobSite", jobSite.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        String id = tag.getCompound("VillagerData").getString("profession");
        profession = id.isEmpty() || id.equals("minecraft:none") ? null : BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.parse(id));
        jobSite = tag.contains("JobSite") ? BlockPos.of(tag.getLong("JobSite")) : null;
        villagerLevel = Math.max(1, tag.getCompound("VillagerData").getInt("level"));
    }
}
