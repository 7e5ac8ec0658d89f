package net.lannefen.liberanimalium.chassis;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.rig.EntityFooting;
import net.lannefen.liberanimalium.anim.rig.GroundOracle;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

	/**
	 * Footing for a pet perched on a player's shoulder. The ground is the owner's torso box
	 * below the shoulder, and the ride carries points with the owner: points on or against the
	 * head follow the head's yaw and pitch, everything else follows the owner's position and
	 * body turn.
	 */
	public final class ShoulderFooting extends EntityFooting {
	  /** The shoulder, as a fraction of the owner's height — the perch anchor. */
	  public static final double SHOULDER_SHARE = 0.75;
	  private static final double PIXEL = 0.05859375;
	  /**
	   * 8 × 0.05859375 = 0.46875 blocks. TORSO is 12 × that unit, 0.703125.
	   */
	  private static final double HALF_WIDTH = 8 * PIXEL;
	  private static final double HALF_DEPTH = 2 * PIXEL;
	  private static final double TORSO = 12 * PIXEL;
	  private static final double HEAD_HALF = 4 * PIXEL;
	  /** Crown height over the shoulder, in owner-local y. */
	  private static final double HEAD_HEIGHT = 8 * PIXEL;
	  /** Margin around the head box that still counts as on the head. */
	  private static final double HEAD_GRIP = HALF_DEPTH;

	  /** The owner's width the body box is written against — the default player width. */
	  private static final double PLAYER_WIDTH = 0.6;

	  /** Per pet, one footing: resolved through {@link #of}, held weakly as the footing holds its pet. */
	  private static final Map<FaunaBase, WeakReference<ShoulderFooting>> OF = Collections.synchronizedMap(new WeakHashMap<>());

	  private final FaunaBase pet;
	  private final Oracle oracle = new Oracle();
	  /** The owner this footing resolves against — re-pointed on every {@link #of} lookup. */
	  private Player owner;

	  private ShoulderFooting(FaunaBase pet) {
	    super(pet);
	    this.pet = pet;
	  }

	  /** The footing this pet wears, aimed at its current owner. */
	  static ShoulderFooting of(FaunaBase pet, Player owner) {
	    WeakReference<ShoulderFooting> held = OF.get(pet);
	    ShoulderFooting footing = held == null ? null : held.get();
	    if (footing == null) OF.put(pet, new WeakReference<>(footing = new ShoulderFooting(pet)));
	    // The footing is shared per pet, so each lookup re-points it and the latest owner wins.
	    footing.owner = owner;
	    return footing;
	  }

	  /** World y of the owner's shoulder. */
	  public static double shoulderY(Player owner) {
	    // A 1.8-tall owner has the shoulder 1.35 above the feet.
	    return owner.getY() + owner.getBbHeight() * SHOULDER_SHARE;
	  }

	  @Override
	  public boolean reaches() {
	    return false;
	  }

	  @Override
	  public Vec3 groundOld() {
	    // The pet's previous position is carried through the full ride, to where it sits now.
	    return ride().apply(new Vec3(this.pet.xo, this.pet.yo, this.pet.zo));
	  }

	  @Override
	  public boolean onGround() {
	    // Always grounded while perched.
	    return true;
	  }

	  /** Seated, the shoulder holds the pet however much the contact wobbles. */
	  @Override
	  public boolean held(double drop) {
	    return true;
	  }

	  @Override
	  public GroundOracle oracle() {
	    return this.oracle;
	  }

	  @Override
	  public UnaryOperator<Vec3> ride() {
	    // A share of 1 moves points from the owner's previous tick to the current one; rideBetween
	    // stops part way.
	    return carry(1);
	  }

	  @Override
	  public UnaryOperator<Vec3> rideBetween(float partial) {
	    return carry(partial);
	  }

	  private UnaryOperator<Vec3> carry(float share) {
	    Player o = this.owner;
	    double height = o.getBbHeight() * SHOULDER_SHARE;
	    double x = Mth.lerp(share, o.xo, o.getX());
	    double y = Mth.lerp(share, o.yo, o.getY());
	    double z = Mth.lerp(share, o.zo, o.getZ());
	    // Points on the head are written in the head's own frame about the neck and carried
	    // back with the new head yaw and pitch; other points move with the owner and turn
	    // with the body's yaw.
	    Vec3 neckOld = new Vec3(o.xo, o.yo + height, o.zo);
	    Vec3 neckNow = new Vec3(x, y + height, z);
	    float headOld = o.yHeadRotO;
	    float headNow = Mth.rotLerp(share, o.yHeadRotO, o.yHeadRot);
	    float pitchOld = o.xRotO;
	    float pitchNow = Mth.lerp(share, o.xRotO, o.getXRot());
	    // The body turn since the last tick, scaled by share: a 10-degree turn at share 0.5 gives
	    // 5 degrees.
	    double turn = Mth.wrapDegrees(o.yBodyRot - o.yBodyRotO) * share * Mth.DEG_TO_RAD;
	    double cos = Math.cos(turn);
	    double sin = Math.sin(turn);
	    return p -> {
	      // The head test uses the old neck and old head angles, because the point was placed
	      // against them.
	      Vector3f local = toHead(p.subtract(neckOld), headOld, pitchOld);
	      if (onHead(local)) {
	        Vector3f moved = fromHead(local, headNow, pitchNow);
	        return neckNow.add(moved.x, moved.y, moved.z);
	      }
	      // Points off the head keep their offset from the owner's old feet, turned about the feet
	      // by the body turn, and shift in y by the owner's own vertical move.
	      double dx = p.x - o.xo;
	      double dz = p.z - o.zo;
	      return new Vec3(x + dx * cos - dz * sin, p.y - o.yo + y, z + dx * sin + dz * cos);
	    };
	  }

	  /** An offset from the neck, in the head's own frame. */
	  private static Vector3f toHead(Vec3 offset, float headYaw, float pitch) {
	    Vector3f v = new Vector3f((float) offset.x, (float) offset.y, (float) offset.z);
	    // Yaw is applied before pitch; fromHead undoes them in the reverse order, and the two
	    // orders must stay mirrored.
	    return v.rotateY(headYaw * Mth.DEG_TO_RAD).rotateX(-pitch * Mth.DEG_TO_RAD);
	  }

	  /** {@link #toHead} inverted — head-frame back to the offset from the neck. */
	  private static Vector3f fromHead(Vector3f local, float headYaw, float pitch) {
	    return new Vector3f(local).rotateX(pitch * Mth.DEG_TO_RAD).rotateY(-headYaw * Mth.DEG_TO_RAD);
	  }

	  /** Whether a head-frame offset lies inside the head box or within {@link #HEAD_GRIP} of it. */
	  private static boolean onHead(Vector3f local) {
	    // Reach is 4 + 2 units, 6 × 0.05859375 = 0.3515625 blocks to each side.
	    double reach = HEAD_HALF + HEAD_GRIP;
	    return Math.abs(local.x) <= reach
	        && Math.abs(local.z) <= reach
	        && local.y >= -HEAD_GRIP
	        && local.y <= HEAD_HEIGHT + HEAD_GRIP;
	  }

	/**
	   * The pet's own model frame while seated: from the pet's interpolated position to the
	   * owner's neck, turned by the owner's head yaw and pitch, then out to the pet's seat
	   * (its offset from the shoulder in the owner's body frame) and turned by the pet's
	   * render yaw.
	   */
	  public static Matrix4f modelFrame(FaunaBase pet, Player owner, float partialTick, float renderYaw) {
	    double height = owner.getBbHeight() * SHOULDER_SHARE;
	    Vector3f seat = new Vector3f(
	        (float) (pet.getX() - owner.getX()),
	        (float) (pet.getY() - owner.getY() - height),
	        (float) (pet.getZ() - owner.getZ()))
	        .rotateY(owner.yBodyRot * Mth.DEG_TO_RAD);
	    // The neck is taken relative to the pet's interpolated position, because the matrix starts
	    // at the pet's render origin.
	    double neckX = Mth.lerp(partialTick, owner.xo, owner.getX()) - Mth.lerp(partialTick, pet.xo, pet.getX());
	    double neckY = Mth.lerp(partialTick, owner.yo, owner.getY()) + height
	        - Mth.lerp(partialTick, pet.yo, pet.getY());
	    double neckZ = Mth.lerp(partialTick, owner.zo, owner.getZ()) - Mth.lerp(partialTick, pet.zo, pet.getZ());
	    float headYaw = Mth.rotLerp(partialTick, owner.yHeadRotO, owner.yHeadRot);
	    // The neck pitches the head, so the seat's offset pitches with it.
	    float pitch = Mth.lerp(partialTick, owner.xRotO, owner.getXRot());
	    // The order matters: move to the neck, undo head yaw, apply pitch, then step out to the
	    // seat and turn by the pet's own yaw.
	    return new Matrix4f()
	        .translate((float) neckX, (float) neckY, (float) neckZ)
	        .rotateY(-headYaw * Mth.DEG_TO_RAD)
	        .rotateX(pitch * Mth.DEG_TO_RAD)
	        .translate(seat)
	        .rotateY(renderYaw * Mth.DEG_TO_RAD);
	  }

	  /** Largest head turn, in degrees, off the drawn body of an entity riding a living vehicle. */
	  private static final float BODY_READ_LIMIT = 85.0f;

	  /**
	   * The yaw an entity's body is drawn with. Riding a living vehicle, it faces the vehicle's
	   * body while its head stays within {@link #BODY_READ_LIMIT} of it; past 50 degrees of head
	   * turn, part of that turn carries into the body.
	   */
	  public static float renderYaw(LivingEntity entity, float partialTick) {
	    float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
	    if (entity.isPassenger() && entity.getVehicle() instanceof LivingEntity vehicle) {
	      float head = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
	      yaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
	      // The head offset is held within ±85 degrees of the vehicle's body.
	      float off = Mth.clamp(Mth.wrapDegrees(head - yaw), -BODY_READ_LIMIT, BODY_READ_LIMIT);
	      yaw = head - off;
	      // 2500 is 50 squared. With an offset of 60, the body is drawn at head - 48, since a
	      // fifth of the offset returns to it.
	      if (off * off > 2500.0f) {
	        yaw += off * 0.2f;
	      }
	    }
	    return yaw;
	  }

	  /**
	   * Ground oracle for the owner's torso: a box hanging below the shoulder, in owner-local
	   * axes turned by the owner's body yaw, scaled by the owner's width.
	   */
	  private final class Oracle implements GroundOracle {
	    private double[] local(double x, double y, double z) {
	      // Turns the world offset into owner-local axes by the body yaw.
	      double yaw = owner.yBodyRot * Mth.DEG_TO_RAD;
	      double dx = x - owner.getX();
	      double dz = z - owner.getZ();
	      return new double[]{
	          dx * Math.cos(yaw) + dz * Math.sin(yaw),
	          y - shoulderY(owner),
	          -dx * Math.sin(yaw) + dz * Math.cos(yaw)};
	    }

	    /** The owner's width relative to the default player width. */
	    private double scale() {
	      // A 0.6-wide owner scales by 1, and a 0.3-wide one by 0.5.
	      return owner.getBbWidth() / PLAYER_WIDTH;
	    }

	    @Override
	    public boolean inside(Entity entity, double x, double y, double z) {
	      double[] p = local(x, y, z);
	      double s = scale();
	      // The box runs from the shoulder plane (0) down to -TORSO scaled.
	      return Math.abs(p[0]) <= HALF_WIDTH * s
	          && Math.abs(p[2]) <= HALF_DEPTH * s
	          && p[1] <= 0
	          && p[1] >= -TORSO * s;
	    }

	    @Override
	    public Vec3 along(Entity entity, Vec3 from, Vec3 to) {
	      // Slab test of the segment against the torso box in shoulder-local space; answers the
	      // entry point, or null when the segment misses the box.
	      double[] a = local(from.x, from.y, from.z);
	      double[] b = local(to.x, to.y, to.z);
	      double s = scale();
	      double[] lo = {-HALF_WIDTH * s, -TORSO * s, -HALF_DEPTH * s};
	      double[] hi = {HALF_WIDTH * s, 0, HALF_DEPTH * s};
	      double enter = 0;
	      double exit = 1;
	      // A start counts as inside only when it lies within the box on all three axes.
	      boolean startsInside = true;
	      for (int i = 0; i < 3; i++) {
	        double d = b[i] - a[i];
	        if (a[i] < lo[i] || a[i] > hi[i]) startsInside = false;
	        // A segment parallel to a slab never enters it if it starts outside that slab.
	        if (Math.abs(d) < 1.0e-12) {
	          if (a[i] < lo[i] || a[i] > hi[i]) return null;
	        } else {
	          double t0 = (lo[i] - a[i]) / d;
	          double t1 = (hi[i] - a[i]) / d;
	          // Enter and exit stay clipped to [0, 1], so only crossings within the segment count.
	          enter = Math.max(enter, Math.min(t0, t1));
	          exit = Math.min(exit, Math.max(t0, t1));
	          if (enter > exit) return null;
	        }
	      }
	      // A step that begins inside the box is not a crossing.
	      if (startsInside) return null;
	      // enter is the fraction along the segment where it meets the box.
	      return from.add(to.subtract(from).scale(enter));
	    }

	    @Override
	    public double surfaceAbove(Entity entity, double x, double z, double fromY, double upMax) {
	      // NaN when the column is not inside the torso box. The shoulder top is returned only if
	      // it lies within upMax above fromY.
	      if (!inside(entity, x, fromY, z)) return Double.NaN;
	      double top = shoulderY(owner);
	      return top - fromY <= upMax ? top : Double.NaN;
	    }
	  }
	}
