package net.lannefen.liberanimalium.client;

import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.genetics.client.PaletteRecolorer;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Clears the caches derived from loaded resources when the resource manager reloads,
 * so they are rebuilt from the new data instead of keeping stale results.
 */
public class FaunaResourceReloadListener implements ResourceManagerReloadListener {

    /**
     * This only clears caches and rebuilds nothing, so each cache starts empty and fills from the
     * reloaded resources.
     */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        PaletteRecolorer.clearCache();
        FaunaRenderer.clearAllCaches();
        GeneticsTextureCache.INSTANCE.clear();
        AnimationBindingLoader.invalidate();
        BodyPlans.invalidate();
        SpeciesAssets.invalidate();
    }
}
