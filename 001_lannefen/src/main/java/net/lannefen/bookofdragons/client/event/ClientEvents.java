/*
 * Wires this mod's client content into the shared platform's client events: keys, the dragon
 * inventory screen, item model properties, item hand handling, particle sprites, an entity
 * renderer and item tints. clientInit only subscribes callbacks and sets up the HUDs and QTE skins
 * directly. Each callback runs later, when the platform fires its event, and forwards to the
 * matching registry sink. JourneyMap icons wait for the client setup event.
 */
package net.lannefen.bookofdragons.client.event;

import java.util.List;

import net.lannefen.bookofdragons.client.KeyBindings;
import net.lannefen.bookofdragons.client.gui.hud.BookStrip;
import net.lannefen.bookofdragons.client.gui.hud.PinnedHud;
import net.lannefen.bookofdragons.client.gui.hud.RiderHud;
import net.lannefen.bookofdragons.client.gui.qte.BreakFreeQteSkin;
import net.lannefen.bookofdragons.client.gui.qte.BuckingQteSkin;
import net.lannefen.bookofdragons.client.particle.FuryTrailParticle;
import net.lannefen.bookofdragons.client.particle.JacketFlameParticle;
import net.lannefen.bookofdragons.client.particle.NadderSparkParticle;
import net.lannefen.bookofdragons.client.render.misc.HooliganDrifterRenderer;
import net.lannefen.bookofdragons.compat.JourneyMapIcons;
import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.custom.toy.PlushEntity;
import net.lannefen.bookofdragons.inventory.DragonInventoryScreen;
import net.lannefen.bookofdragons.inventory.ModMenuTypes;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.item.custom.DragonWhistleItem;
import net.lannefen.bookofdragons.item.custom.RattlestaffItem;
import net.lannefen.bookofdragons.particle.ModParticles;
import net.lannefen.liberanimalium.compat.StackData;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.qte.QteType;
import net.lannefen.liberanimalium.qte.client.QteOverlay;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

public class ClientEvents {

    public static class ClientModBusEvents {

        /**
         * Each platform line here only subscribes a method reference; the actual registrations
         * happen inside those methods when the events fire.
         */
        public static void clientInit() {
            net.lannefen.liberanimalium.platform.event.ClientEvents.KEY_MAPPINGS.register(ClientModBusEvents::onRegisterKeys);
            net.lannefen.liberanimalium.platform.event.ClientEvents.MENU_SCREENS.register(ClientModBusEvents::onRegisterMenuScreens);
            net.lannefen.liberanimalium.platform.event.ClientEvents.ITEM_PROPERTIES.register(ClientModBusEvents::onRegisterItemProperties);
            net.lannefen.liberanimalium.platform.event.ClientEvents.ITEM_HANDS.register(ClientModBusEvents::onRegisterItemHands);
            net.lannefen.liberanimalium.platform.event.ClientEvents.PARTICLE_PROVIDERS.register(ClientModBusEvents::registerParticleFactories);
            net.lannefen.liberanimalium.platform.event.ClientEvents.ENTITY_RENDERERS.register(ClientModBusEvents::registerRenderers);
            net.lannefen.liberanimalium.platform.event.ClientEvents.ITEM_COLORS.register(ClientModBusEvents::registerItemColors);
            BookStrip.clientInit();
            // The dragon riding HUD.
            RiderHud.clientInit();
            // The pinned dragons' panel.
            PinnedHud.clientInit();
            // Skins for the shared QTE overlay.
            QteOverlay.skin(QteType.TAME_CIRCLE, new BuckingQteSkin());
            // The taming circle uses the bucking skin, and the arrow-sequence QTE uses the
            // break-free skin.
            QteOverlay.skin(QteType.ARROW_SEQUENCE, new BreakFreeQteSkin());
            // JourneyMap integration, set up with the client.
            net.lannefen.liberanimalium.platform.event.ClientEvents.CLIENT_SETUP.register(JourneyMapIcons::init);
        }

        public static void onRegisterKeys(ClientServices.KeySink event) {
            KeyBindings.register(event);
        }

        public static void onRegisterMenuScreens(ClientServices.MenuScreenSink event) {
            // get() is called when the event fires, not when clientInit subscribes, so the menu
            // type is looked up at registration time.
            event.register(ModMenuTypes.DRAGON_INVENTORY_MENU.get(), DragonInventoryScreen::new);
        }

        public static void onRegisterItemProperties(ClientServices.ItemPropertySink event) {
            event.register(
                    ModItems.DRAGON_WHISTLE.get(),
                    ResourceLocation.fromNamespaceAndPath("minecraft", "tooting"),
                    (stack, level, entity, seed) -> {
                        // The whistle reports 1 only while this entity is using this very stack,
                        // compared by reference. A null entity, as for an item shown without a
                        // holder, yields 0.
                        if (entity != null && entity.isUsingItem() && entity.getUseItem() == stack) return 1.0F;
                        return 0.0F;
                    }
            );
            // The comparison is case-sensitive and uses the displayed name string, so any other
            // spelling gives 0.
            event.register(ModItems.BOOK_OF_DRAGONS.get(),
                    ResourceLocation.fromNamespaceAndPath("bookofdragons", "httyd_variant"),
                    (stack, level, entity, seed) -> {
                        // 1 when the book carries exactly this custom name.
                        return (StackData.hasName(stack) && stack.getHoverName().getString()
                                .equals("How to Train your Dragon")) ? 1.0F : 0.0F;
                    });
            // Only these three plushes get the dye property; the sheep plush is tinted through
            // item colors instead.
            for (var plush : List.of(
                    ModItems.FURY_PLUSH.get(),
                    ModItems.TERROR_PLUSH.get(),
                    ModItems.NIGHTMARE_PLUSH.get())) {
                event.register(
                        plush,
                        ResourceLocation.fromNamespaceAndPath("bookofdragons", "dye"),
                        (stack, level, entity, seed) -> {
                            DyeColor color = PlushEntity.colorOf(stack);
                            // Undyed plushes report 0 and dyed ones (id + 1) / 16. WHITE (id 0)
                            // gives 0.0625 and BLACK (id 15) gives 1.0; the +1 keeps white
                            // distinct from undyed.
                            return color == null ? 0.0F : (color.getId() + 1) / 16.0F;
                        });
            }
        }

        public static void onRegisterItemHands(ClientServices.ItemHandSink event) {
            event.register(ModItems.RATTLE_STAFF.get(), new RattlestaffItem.Hand());
        }

        public static void registerParticleFactories(ClientServices.ParticleSink event) {
            // Each provider constructor receives the particle type's sprite set.
            event.registerSpriteSet(ModParticles.FURY_TRAIL.get(), FuryTrailParticle.Provider::new);
            event.registerSpriteSet(ModParticles.NADDERSPARK.get(), NadderSparkParticle.Provider::new);
            event.registerSpriteSet(ModParticles.NIGHTMARE_JACKET_FLAME.get(), JacketFlameParticle.Provider::new);
        }

        public static void registerRenderers(ClientServices.RendererSink event) {
            event.registerEntityRenderer(ModEntities.HOOLIGAN_DRIFTER.get(), HooliganDrifterRenderer::new);
        }

        public static void registerItemColors(ClientServices.ItemColorSink event) {
            // On tint layer 1 the whistle takes its tint from StackData.dyeTint, with 10511680
            // passed as the second argument. Every other layer returns 0xFFFFFFFF, opaque white,
            // which leaves the texture's colors unchanged.
            event.register(
                    (stack, tintIndex) -> tintIndex == 1 && stack.getItem() instanceof DragonWhistleItem ?
                            StackData.dyeTint(stack, 10511680) :
                            0xFFFFFFFF,
                    ModItems.DRAGON_WHISTLE.get());
            event.register(
                    (stack, tintIndex) -> {
                        DyeColor color = PlushEntity.colorOf(stack);
                        // Firework colors carry only RGB, so OR-ing with 0xFF000000 adds full
                        // alpha. A white or undyed sheep plush keeps opaque white, leaving layer 1
                        // untinted.
                        return tintIndex == 1 && color != null && color != DyeColor.WHITE
                                ? 0xFF000000 | color.getFireworkColor()
                                : 0xFFFFFFFF;
                    },
                    ModItems.SHEEP_PLUSH.get());
        }
    }
}
