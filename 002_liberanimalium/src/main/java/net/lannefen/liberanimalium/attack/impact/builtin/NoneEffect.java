/*
 * The plain effect registered as "none": it ignores the hit and the config, removes the projectile
 * and returns true.
 */
package net.lannefen.liberanimalium.attack.impact.builtin;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.minecraft.world.phys.HitResult;

public class NoneEffect implements ImpactEffect {
    @Override
    public boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config) {
        projectile.discard();
        return true;
    }
}
