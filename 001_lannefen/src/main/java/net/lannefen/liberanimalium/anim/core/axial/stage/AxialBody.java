package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.Drives;
import net.lannefen.liberanimalium.anim.core.rig.Bone;

import org.joml.Matrix4f;

/**
 * Per-creature spring state: the axial branches, the look-direction drives and the crab-pose tables.
 *
 * @see AxialStage
 */
public final class AxialBody
{
    // One entry per resolved chain, trunk chains first.
    AxialBranch[] branches = new AxialBranch[0];
    final Matrix4f toModel = new Matrix4f();

    // Look-direction drives: one row per drive bone, with its section, the tick last stepped,
    // the previous and current gains and whether the gain is eased; memo holds the bones this stage writes.
    Drives drives;
    /**
     * These arrays run in parallel, indexed by drive row, and resolve gives them all the same
     * length.
     */
    String[] driveBones = new String[0];
    String[] driveSection = new String[0];
    /**
     * MIN_VALUE means never stepped; the next apply steps the drives for one tick only.
     */
    int drivenTick = Integer.MIN_VALUE;
    double[] gainBefore = new double[0];
    double[] gainNow = new double[0];
    boolean[] driveEased = new boolean[0];
    Bone[] memoBones = new Bone[0];
    /**
     * Each row holds six floats, which resolve sets to three NaN followed by three zeros.
     */
    float[][] memo = new float[0][];

    // Resolved drive refs: the bone and the drive row it reads.
    Bone[] driveRefs = new Bone[0];
    /**
     * driveRow[k] is the drive row for driveRefs[k]; one row can appear once per drive prefix that
     * has the bone.
     */
    int[] driveRow = new int[0];

    // Crab-pose table: each bone and its share relative to the nearest drawn ancestor.
    Bone[] crabBones = new Bone[0];
    double[][] crabShare = new double[0][];

    /**
     * Live per-chain status, for the debug overlay.
     *
     * @return current status for every chain, keyed by branch
     */
    public Map<String, ChainStatus> status()
    {
        // A LinkedHashMap keeps the branch order, so trunk chains are listed first.
        Map<String, ChainStatus> out = new LinkedHashMap<>();
        for (AxialBranch st : branches)
        {
            AxialChain ch = st.chain;
            int contacts = 0, stuck = 0;
            for (int i = 0; i < ch.total(); i++)
            {
                if (ch.contact(i)) contacts++;
                if (ch.stuck(i)) stuck++;
            }
            // The cap reads 0 until the scaled params exist; otherwise it is the bend of joint 1,
            // which is the first bone's bend.
            double baseCap = st.scaled == null ? 0 : st.scaled.bendAt(1);
            out.put(st.key, new ChainStatus(st.muscle, ch.flowStiffness(), ch.flowShare(), contacts, stuck, ch.anchored(),
                ch.baseDeviation(), baseCap, ch.worstBend()));
        }
        return out;
    }
}
