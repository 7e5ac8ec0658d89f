/*
 * Lets the shared ArmPoses code attach transforms to arm pose constants that NeoForge adds to
 * HumanoidModel.ArmPose from its enum extension file. For each such constant, the extension file
 * asks oneHanded or twoHanded for its constructor arguments: a two-handed flag and a fresh, empty
 * Slot as its transformer. Later, bind matches a pose name to one of those constants, reads its
 * transformer field by reflection and stores the transform in the Slot. From then on,
 * applyTransform forwards every render call to that transform.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.lang.reflect.Field;
import java.util.Locale;

import net.lannefen.liberanimalium.platform.client.ArmPoses;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * Arm poses added through NeoForge's enum extension file. Each constant is
 * declared with the arguments of {@code oneHanded} or {@code twoHanded}, which
 * give it an empty transformer slot; {@code bind} later finds the constant by
 * name and puts the transform into its slot.
 */
public final class NeoForgeArmPoses {

    private static final String TRANSFORMER = "forgeArmPose";

    private NeoForgeArmPoses() {
    }

    public static Object oneHanded(int index, Class<?> clazz) {
        return argument(index, false);
    }

    public static Object twoHanded(int index, Class<?> clazz) {
        return argument(index, true);
    }

    /**
     * Index 0 supplies the boolean two-handed flag and index 1 a new Slot as the transformer; any
     * other index means the constant was declared with more arguments than a pose takes.
     */
    private static Object argument(int index, boolean twoHanded) {
        return switch (index) {
            case 0 -> twoHanded;
            case 1 -> new Slot();
            default -> throw new IllegalArgumentException(
                "An arm pose takes two arguments, asked for argument " + index);
        };
    }

    /**
     * An exact name match wins at once. Otherwise exactly one constant ending in "_" plus the name
     * is accepted, so "tame.hold" becomes TAME_HOLD and can match MYMOD_TAME_HOLD. Two or more
     * suffix matches count as no match, and the exception reports how many there were.
     */
    static HumanoidModel.ArmPose bind(String name, boolean twoHanded, ArmPoses.Transform transform) {
        String constant = constantName(name);
        HumanoidModel.ArmPose found = null;
        HumanoidModel.ArmPose suffixed = null;
        int suffixes = 0;
        for (HumanoidModel.ArmPose pose : HumanoidModel.ArmPose.values()) {
            // Only constants whose transformer is a Slot are considered, so poses backed by any
            // other transformer are never matched.
            if (transformer(pose) instanceof Slot) {
                if (pose.name().equals(constant)) {
                    found = pose;
                    break;
                }
                if (pose.name().endsWith("_" + constant)) {
                    suffixed = pose;
                    suffixes++;
                }
            }
        }
        if (found == null && suffixes == 1) {
            found = suffixed;
        }
        if (found == null) {
            throw new IllegalStateException("No arm pose constant for '" + name + "': list "
                + constant + " (or <MODID>_" + constant + ") in the enum extension file, with "
                + "the arguments of " + NeoForgeArmPoses.class.getName()
                + (twoHanded ? ".twoHanded" : ".oneHanded")
                + (suffixes > 1 ? "; " + suffixes + " constants end in _" + constant : ""));
        }
        // The flag given to bind must agree with the flag the constant got from the extension
        // file, or the pose would be bound with the wrong handedness.
        if (found.isTwoHanded() != twoHanded) {
            throw new IllegalStateException("Arm pose " + found.name()
                + " is listed " + (found.isTwoHanded() ? "two" : "one") + "-handed in the "
                + "enum extension file");
        }
        ((Slot) transformer(found)).bind(found, transform);
        return found;
    }

    /**
     * Letters are upper-cased with the root locale, and every character outside A-Z, 0-9 and the
     * underscore becomes an underscore. For example, "lasso-pull" becomes "LASSO_PULL", and an
     * accented letter, even after upper-casing, also becomes "_".
     */
    private static String constantName(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        StringBuilder constant = new StringBuilder(upper.length());
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            constant.append(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' ? c : '_');
        }
        return constant.toString();
    }

    private static Object transformer(HumanoidModel.ArmPose pose) {
        try {
            Field field = HumanoidModel.ArmPose.class.getDeclaredField(TRANSFORMER);
            field.setAccessible(true);
            return field.get(pose);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("NeoForge's arm pose transformer could not be read", e);
        }
    }

    private static final class Slot implements IArmPoseTransformer {

        /**
         * The field is volatile so that render-time reads see a transform bound on another thread.
         * bind is synchronized so that two concurrent binds cannot both see null.
         */
        private volatile ArmPoses.Transform transform;

        synchronized void bind(HumanoidModel.ArmPose pose, ArmPoses.Transform transform) {
            if (this.transform != null) {
                throw new IllegalStateException("Arm pose " + pose.name()
                    + " is made twice; make it once and keep it");
            }
            this.transform = transform;
        }

        @Override
        public void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
            // The field is read once into a local. Until bind runs, the pose applies no transform
            // at all.
            ArmPoses.Transform bound = transform;
            if (bound != null) {
                bound.apply(model, entity, arm);
            }
        }
    }
}
