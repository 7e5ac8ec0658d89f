package net.lannefen.liberanimalium.client;

import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.genetics.client.PaletteRecolorer;
import net.lannefen.liberanimalium.render.FaunaRendererAz;
import net.lannefen.liberanimalium.render.ModelCompositor;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Invalida las cachés locales (modelos compuestos, recoloreos, texturas
 * genéticas, bindings de animación, planes de cuerpo y assets de especie)
 * cuando se recarga el resource manager.
 */
public class FaunaResourceReloadListener implements ResourceManagerReloadListener {

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        // Every cache built from resources is dropped here, so the next lookup rebuilds from the
        // reloaded packs. Any new client cache derived from resources must be cleared in this
        // method too, or it keeps serving data from before the reload.
        ModelCompositor.clearCache();
        PaletteRecolorer.clearCache();
        FaunaRendererAz.clearAllCaches();
        GeneticsTextureCache.INSTANCE.clear();
        AnimationBindingLoader.invalidate();
        BodyPlans.invalidate();
        SpeciesAssets.invalidate();
    }
}
