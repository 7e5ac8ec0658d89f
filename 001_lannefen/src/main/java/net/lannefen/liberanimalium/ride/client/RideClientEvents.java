/*
 * Client-side glue for riding FaunaBase creatures. clientInit hooks each handler into the
 * platform's client and common events, and almost every handler first checks whether the local
 * player's vehicle is a FaunaBase. Input handlers turn key and mouse state into control messages
 * for the server, mostly sent only when a value changes, using last-state flags kept in static
 * fields. Camera and FOV handlers adjust each frame's angles and field of view, while the tick and
 * frame handlers feed the camera smoother, shake and speed-line effects. The mount handler
 * switches perspective on mounting and restores it on dismounting; all state is static and shared
 * by these handlers.
 */
package net.lannefen.liberanimalium.ride.client;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.RideTuning;
import net.lannefen.liberanimalium.body.locomotion.SurfaceFrame;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.Notices;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.IPrimaryAttackHandler;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.interop.ForeignArms;
import net.lannefen.liberanimalium.interop.ForeignCameras;
import net.lannefen.liberanimalium.interop.ForeignModels;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.network.ControlMessageBoost;
import net.lannefen.liberanimalium.network.ControlMessageBrake;
import net.lannefen.liberanimalium.network.ControlMessageDismount;
import net.lannefen.liberanimalium.network.ControlMessageFins;
import net.lannefen.liberanimalium.network.ControlMessageGrab;
import net.lannefen.liberanimalium.network.ControlMessagePrimaryAttack;
import net.lannefen.liberanimalium.network.ControlMessageSecondaryAbility;
import net.lannefen.liberanimalium.network.ControlMessageSprint;
import net.lannefen.liberanimalium.network.ControlMessageStruggle;
import net.lannefen.liberanimalium.network.ControlMessageTameKey;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.RidePlaceMessage;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.event.CameraAngles;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.FieldOfView;
import net.lannefen.liberanimalium.platform.event.HudLayer;
import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.client.ClientQteState;
import net.lannefen.liberanimalium.qte.client.QteOverlay;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaCameraState;
import net.lannefen.liberanimalium.ride.touch.TouchEase;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class RideClientEvents {
    /**
     * Last boost, brake, sprint and grab values sent to the server; null means nothing has been
     * sent since the player last rode, which forces the next value out even if it is false.
     */
    private static Boolean lastSentBoost;
    private static Boolean lastSentBrake;
    private static Boolean lastSentSprint;
    private static Boolean lastSentGrab;

    private RideClientEvents() {
    }

    /**
     * The mount hook is a common event, so onEntityMount filters out server-side calls and other
     * riders itself.
     */
    public static void clientInit() {
ClientEvents.CAMERA_ANGLES.register(RideClientEvents::onCameraSetup);
        ClientEvents.KEY.register(RideClientEvents::onKeyInput);
        ClientEvents.SCREEN_OPENING.register(RideClientEvents::onScreenOpen);
        ClientEvents.MOUSE_BUTTON.register(RideClientEvents::onMouseInput);
        ClientEvents.HUD_LAYER_PRE.register(RideClientEvents::onRenderGuiOverlayPre);
        ClientEvents.HUD_AFTER_HOTBAR.register(RideClientEvents::onRenderGuiOverlay);
        ClientEvents.CLIENT_TICK_END.register(RideClientEvents::onClientTick);
        ClientEvents.FRAME_START.register(RideClientEvents::onRenderTick);
ClientEvents.FOV.register(RideClientEvents::onComputeFov);
        CommonEvents.MOUNT.register(RideClientEvents::onEntityMount);
    }

    /**
     * sprintToggled is the toggle-mode sprint latch; ridePlaceSent records whether the last tick
     * sent a non-null ride place, so one null message follows the last real one.
     */
    private static boolean sprintToggled = false;
    private static boolean ridePlaceSent = false;

    /**
     * Previous states used for edge detection, so messages and camera actions fire on a change
     * rather than on every call.
     */
    private static boolean lastSprintKeyState = false;
    private static boolean lastPrimaryAbilityState = false;
    private static boolean lastFreeCameraState = false;
    private static boolean lastFinsState = false;

    /** Game tick the dismount key was armed; {@code MIN_VALUE} once spent or stale. */
    private static long dismountArmedAt = Long.MIN_VALUE;

    /**
     * Zero means no frame has been timed yet; onRenderTick then uses a default delta.
     */
    private static long lastRenderNanoTime = 0;

    /**
     * Whether the previous frame used the matrix camera (rolling or climbing), so the smoother is
     * reset once on leaving it.
     */
    private static boolean wasRollingForSmoother = false;

    /**
     * Perspective in use before mounting; restored and cleared on dismount.
     */
    private static CameraType preMountCameraType = null;

    /**
     * Perspective in use at the last dismount, reused on the next mount when remembering is
     * enabled.
     */
    private static CameraType lastRidingCameraType = null;

    /**
     * FOV offset eased toward its target each call; reset to zero when not riding so a new ride
     * starts from no offset.
     */
    private static double smoothedFovOffset = 0.0;

    public static void onCameraSetup(CameraAngles event) {

        // Shake is added before the riding checks, so it applies whether or not the player rides;
        // the stable-angle paths below later overwrite yaw and pitch.
        if (CameraShakeUtil.isShaking()) {
            float pitchOffset = CameraShakeUtil.getShakePitch();
            float yawOffset = CameraShakeUtil.getShakeYaw();

            event.setPitch(event.getPitch() + pitchOffset);
            event.setYaw(event.getYaw() + yawOffset);
        }

        Player player = Minecraft.getInstance().player;
        if (player != null && player.getVehicle() instanceof FaunaBase body) {
            // A climb takes precedence over flight: a body on a climb look never reaches the
            // rolling or leaning camera.
            if (ClimbEngine.lookOf(body) != null) {
                cameraOnFace(event);
                // Lean state is cleared here as when not riding, since camera2D's lean is not
                // applied on a climb.
                CameraLeanData.reset();
            } else if (body.supportsThreeDMedium()) {
                FaunaFlightRotationComponent rotComp =
                        body.componentRegistry.get(FaunaFlightRotationComponent.class);
                if (rotComp != null && rotComp.isRolling()) {
                    camera3D(event, body, rotComp);
                } else {
                    camera2D(event, body, rotComp);
                }
            } else {
                // Bodies without a 3D medium get no roll state.
                FaunaCameraState.clearRoll();
            }
            // Runs after every riding branch, so it sees the angles already adjusted above.
            RideCamera.angles(event, body);
            return;
        }

        CameraLeanData.reset();
        FaunaCameraState.clearRoll();
    }

    private static void cameraOnFace(CameraAngles event) {
        // Without stable angles the event is left as it arrived; otherwise yaw and pitch are
        // replaced and the stable roll is added to the incoming roll.
        if (FaunaCameraState.hasStableAngles()) {
            event.setYaw(FaunaCameraState.getStableYaw());
            event.setPitch(FaunaCameraState.getStablePitch());
            event.setRoll(event.getRoll() + FaunaCameraState.getStableRoll());
        }
    }

    private static void camera3D(CameraAngles event, FaunaBase body,
                                 FaunaFlightRotationComponent rotComp) {
        // With stable angles, yaw and pitch are replaced outright and roll is added; without them
        // only the component's roll at this partial tick is added.
        if (FaunaCameraState.hasStableAngles()) {
            float stableYaw = FaunaCameraState.getStableYaw();
            float stablePitch = FaunaCameraState.getStablePitch();
            float stableRoll = FaunaCameraState.getStableRoll();

            event.setYaw(stableYaw);
            event.setPitch(stablePitch);
            event.setRoll(event.getRoll() + stableRoll);
        } else {
            event.setRoll(event.getRoll() + rotComp.getRoll(event.getPartialTick()));
        }
    }

    private static void camera2D(CameraAngles event, FaunaBase body,
                                 FaunaFlightRotationComponent rotComp) {
        FaunaCameraState.clearRoll();

        // Roll is wrapped to the range -180 to 180 before use, e.g. 350 degrees becomes -10; a
        // missing component gives zero roll and zero pitch.
        float rollRadians = rotComp != null ? Mth.wrapDegrees(rotComp.getRoll(event.getPartialTick())) * (float) (Math.PI / 180.0) : 0f;
        float rollDegrees = (float) Math.toDegrees(rollRadians);

        float pitchRadians = rotComp != null ? rotComp.getCurrentPitchRadians() : 0f;

        float yawSpeed = body.getYawSpeed();

        float pitchDegrees = (float) Math.toDegrees(pitchRadians);
        float leanMultiplier = 1.0f;
        float scaledRoll = rollDegrees * leanMultiplier;

        // Turn rate times agility over 30; e.g. turn rate 60 and agility 1.5 give 90 / 30 = 3.
        float bodyTurnSpeed = body.flightNumbers().turnRate() * body.getStatSheet().agility();
        float yawLeanScale = bodyTurnSpeed / 30.0f;

        // The target is set before update, so the tilt read below already reflects this frame's
        // roll, pitch and yaw speed.
        CameraLeanData.updateTarget(scaledRoll, pitchDegrees, yawSpeed, yawLeanScale);
        CameraLeanData.update();

        if (RideSettings.isCameraRollEnabled()) {
            float cameraTilt = (float) CameraLeanData.getCameraTilt();
            // The wrapped roll is subtracted from the incoming roll and the smoothed tilt added,
            // e.g. incoming 0, roll 20 and tilt 12 give -8. With camera roll disabled the roll
            // keeps its incoming value.
            float totalRoll = event.getRoll() - rollDegrees + cameraTilt;

            event.setRoll(totalRoll);
        }

        // Turbulence is added whether or not camera roll is enabled, but only on this leaning
        // path.
        event.setPitch(event.getPitch() + TurbulenceShake.pitch());
        event.setYaw(event.getYaw() + TurbulenceShake.yaw());
        event.setRoll(event.getRoll() + TurbulenceShake.roll());
    }

    /**
     * The raw key arguments are not read; all decisions come from the bound key states. When not
     * riding, keys is NONE.
     */
    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        RideKeys.Bound keys = player.getVehicle() instanceof FaunaBase ridden
                ? RideKeys.of(ridden) : RideKeys.NONE;

        // Drain the clicks of every host but the ridden one so presses can't leak.
        for (RideKeys.Bound host : RideKeys.all()) {
            // The debug HUD toggle is checked against every host's binding, and only outside
            // production.
            if (RideKeys.clicked(host.flightHud()) && !Services.platform().isProduction())
                FlightDebugHUD.toggle();
            // Every host but the ridden one is drained, so clicks queued on an unused host can't
            // fire later.
            if (host != keys) host.drain();
        }

        // Order matters: the held-key messages follow dismount handling, so they see the vehicle
        // state as it is after any dismount click was processed.
        dismountKey(player, keys);
        heldKeys(mc, player, keys);
        if (RideKeys.clicked(keys.secondaryAbility())) {
            FaunaNetwork.sendToServer(new ControlMessageSecondaryAbility());
        }
        sprintKey(player, keys);
        mouseKeysOnKeyboard(player, keys);
    }

    /** Off a grounded mount on one press; a flying one needs two quick ones. */
    private static void dismountKey(Player player, RideKeys.Bound keys) {
        // Loops until no further dismount click is reported. A grounded mount dismounts at once; a
        // flying one arms on the first press and dismounts only on a second press within the
        // body's window.
        while (RideKeys.clicked(keys.dismount())) {
            if (!(player.getVehicle() instanceof FaunaBase dismountFrom)) {
                // Not riding a FaunaBase disarms, so a press left over from an earlier ride can't
                // complete a double tap.
                dismountArmedAt = Long.MIN_VALUE;
                continue;
            }
            long now = player.level().getGameTime();
            boolean grounded = !dismountFrom.isFlying();
            // The double-tap window is the body's.
            if (grounded || (dismountArmedAt != Long.MIN_VALUE
                    && now - dismountArmedAt <= RideTuning.doubleTapTicks(dismountFrom))) {
                dismountArmedAt = Long.MIN_VALUE;
                FaunaNetwork.sendToServer(new ControlMessageDismount());
            } else {
                dismountArmedAt = now;
                Notices.tell(player, Component.translatable("liberanimalium.dismount.again"));
            }
        }
    }

    private static void heldKeys(Minecraft mc, Player player, RideKeys.Bound keys) {
        if (player.getVehicle() instanceof FaunaBase) {
            // Jump maps to boost, and the sprint binding drives the brake message here as well as
            // sprint in sprintKey.
            boolean jumpPressed = mc.options.keyJump.isDown();
            if (lastSentBoost == null || lastSentBoost != jumpPressed) {
                lastSentBoost = jumpPressed;
                FaunaNetwork.sendToServer(new ControlMessageBoost(jumpPressed));
            }
            boolean sprintPressed = RideKeys.down(keys.sprint());
            if (lastSentBrake == null || lastSentBrake != sprintPressed) {
                lastSentBrake = sprintPressed;
                FaunaNetwork.sendToServer(new ControlMessageBrake(sprintPressed));
            }
            boolean grabPressed = RideKeys.down(keys.grab());
            if (lastSentGrab == null || lastSentGrab != grabPressed) {
                lastSentGrab = grabPressed;
                FaunaNetwork.sendToServer(new ControlMessageGrab(grabPressed));
            }
        } else {
            // Clearing to null makes the first values after the next mount go out unconditionally.
            lastSentBoost = null;
            lastSentBrake = null;
            lastSentGrab = null;
        }
    }

    private static void sprintKey(Player player, RideKeys.Bound keys) {
        // Runs while riding outside a 3D medium, or inside one during a QTE; otherwise sprint and
        // its toggle are cleared.
        if (player.getVehicle() instanceof FaunaBase body && (!body.inThreeDMedium() || body.isQteActive())) {
            boolean sprintKeyDown = RideKeys.down(keys.sprint());

            boolean shouldSprint;
            // A QTE overrides toggle mode: sprint follows the key directly.
            if (body.isQteActive()) {
                shouldSprint = sprintKeyDown;
            } else if (RideSettings.isSprintToggleMode()) {
                // Toggle mode flips only on the press edge, so holding the key flips once.
                if (sprintKeyDown && !lastSprintKeyState) {
                    sprintToggled = !sprintToggled;
                }
                shouldSprint = sprintToggled;
            } else {
                shouldSprint = sprintKeyDown;
            }

            // Updated in every branch so the toggle edge test stays correct when the mode or QTE
            // state changes.
            lastSprintKeyState = sprintKeyDown;

            if (lastSentSprint == null || lastSentSprint != shouldSprint) {
                lastSentSprint = shouldSprint;
                FaunaNetwork.sendToServer(new ControlMessageSprint(shouldSprint));
            }
        } else {
            lastSentSprint = null;
            if (sprintToggled) {
                sprintToggled = false;
            }
        }
    }

    private static void mouseKeysOnKeyboard(Player player, RideKeys.Bound keys) {
        if (player.getVehicle() instanceof FaunaBase body) {
            boolean primaryDown = RideKeys.down(keys.primaryAbility());
            // The edge is recorded even when the body has no primary attack handler, so adding one
            // later doesn't replay a stale press.
            if (primaryDown != lastPrimaryAbilityState) {
                lastPrimaryAbilityState = primaryDown;
                if (body.componentRegistry.get(IPrimaryAttackHandler.class) != null) {
                    FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(primaryDown));
                }
            }
        }
    }

    private static void heldViewKeys(Minecraft mc, FaunaBase body) {
        RideKeys.Bound keys = RideKeys.of(body);
        // An open screen counts as released, so opening one mid-hold releases the free camera.
        boolean viewDown = mc.screen == null && RideKeys.down(keys.freeCamera());
        if (viewDown != lastFreeCameraState) {
            lastFreeCameraState = viewDown;
            if (viewDown) {
                RideCamera.press(mc, body);
            } else {
                RideCamera.release();
            }
        }
        // Fins are sent on each change, with the same screen rule as the free camera.
        boolean finsDown = mc.screen == null && RideKeys.down(keys.fins());
        if (finsDown != lastFinsState) {
            lastFinsState = finsDown;
            FaunaNetwork.sendToServer(new ControlMessageFins(finsDown));
        }
    }

    /**
     * The server refused this client's dodge: unlatch the roll component so the next press
     * can fire.
     */
    public static void dodgeRefused(int bodyId) {
        Minecraft mc = Minecraft.getInstance();
        // Ignored when there is no level or the id doesn't resolve to a FaunaBase.
        if (mc.level == null || !(mc.level.getEntity(bodyId) instanceof FaunaBase body)) return;
        RollComponent roll = body.componentRegistry.get(RollComponent.class);
        if (roll != null) roll.refused();
    }

    /**
     * When a screen opens while riding, reset the free camera so it doesn't snap straight back
     * when the screen closes.
     */
    public static void onScreenOpen(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof FaunaBase)) return;
        RideCamera.reset();
        // Clearing the flag means a key still held after the screen closes registers as a fresh
        // press.
        lastFreeCameraState = false;
    }

    public static void onMouseInput(int button, int action, int modifiers) {
        Minecraft mc = Minecraft.getInstance();
        // Mouse clicks are ignored while any screen is open.
        if (mc.player == null || mc.screen != null) return;

        if (mc.player.getVehicle() instanceof FaunaBase body) {
            if (RideKeys.onMouse(RideKeys.of(body).primaryAbility(), button)
                    && body.componentRegistry.get(IPrimaryAttackHandler.class) != null) {
                // Action 1 is a press and 0 a release; any other action value sends nothing.
                if (action == 1) {
                    FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(true));
                } else if (action == 0) {
                    FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(false));
                }
            }
        }
    }

    public static boolean onRenderGuiOverlayPre(HudLayer layer) {
        Minecraft mc = Minecraft.getInstance();
        // True is returned only for the jump-meter layer while riding a FaunaBase; every other
        // layer or state gets false.
        if (layer == HudLayer.JUMP_METER) {
            if (mc.player != null && mc.player.getVehicle() instanceof FaunaBase) {
                return true;
            }
        }
        return false;
    }

    // Movement keys held last tick, so a struggle input is only sent on a fresh press,
    // not every tick they're held.
    private static boolean wasUp, wasDown, wasLeft, wasRight;

    /** Sends movement key presses as struggle inputs while in a tame circle or restrained. */
    private static void struggle() {
        Minecraft mc = Minecraft.getInstance();
        // A rodeo is a tame circle active on the ridden mount's id.
        boolean rodeo = mc.player != null
                && mc.player.getVehicle() instanceof FaunaBase mount
                && ClientQteState.tameCircleActiveFor(mount.getId());
        // When neither applies, or a screen is open, all four directions read false and their
        // flags reset, so the next press after that counts as fresh.
        boolean held = mc.player != null && mc.screen == null
                && (rodeo || Grip.held(mc.player));
        boolean up = held && mc.options.keyUp.isDown();
        boolean down = held && mc.options.keyDown.isDown();
        boolean left = held && mc.options.keyLeft.isDown();
        boolean right = held && mc.options.keyRight.isDown();
        // Each direction is edge-tested on its own, so two keys pressed in the same tick send two
        // messages.
        if (up && !wasUp) sendStruggle(QteInput.Dir.UP, rodeo);
        if (down && !wasDown) sendStruggle(QteInput.Dir.DOWN, rodeo);
        if (left && !wasLeft) sendStruggle(QteInput.Dir.LEFT, rodeo);
        if (right && !wasRight) sendStruggle(QteInput.Dir.RIGHT, rodeo);
        wasUp = up;
        wasDown = down;
        wasLeft = left;
        wasRight = right;
    }

    /** Tame circle key while in a rodeo; restraint struggle otherwise. */
    private static void sendStruggle(QteInput.Dir dir, boolean rodeo) {
        // The tame key message carries the direction's ordinal; the struggle message carries the
        // direction itself.
        if (rodeo) FaunaNetwork.sendToServer(new ControlMessageTameKey(dir.ordinal()));
        else FaunaNetwork.sendToServer(new ControlMessageStruggle(dir));
    }

    public static void onRenderGuiOverlay(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !mc.options.hideGui
                && mc.player.getVehicle() instanceof FaunaBase ridden && ridden.isQteActive()) {
            // The ridden creature's QTE overlay and the holder's struggle overlay are separate
            // checks, so both can draw in the same frame; hideGui suppresses both.
            QteOverlay.render(guiGraphics, ridden.getId(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }

        // Restraint struggle bar for the player being held.
        FaunaBase holder = mc.player == null ? null : Grip.holderOf(mc.player);
        if (holder != null && !mc.options.hideGui) {
            QteOverlay.render(guiGraphics, holder.getId(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }

        // Drawn outside the riding checks.
        FlightDebugHUD.render(guiGraphics, partialTick);
    }

    public static void onClientTick() {
        // Struggling runs before the riding checks below, since a restrained player rides nothing.
        struggle();

        Minecraft mcTick = Minecraft.getInstance();

        // Tell foreign camera mods whether the player is riding.
        ForeignCameras.riding(
                mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase);

        // Free camera and fins are polled once a tick; off the mount the camera is reset and both
        // flags cleared so the next ride starts released.
        if (mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase held) {
            heldViewKeys(mcTick, held);
        } else {
            RideCamera.reset();
            lastFreeCameraState = false;
            lastFinsState = false;
        }

        ForeignModels.look();

        // A place is sent only when the ridden body is controlled by this instance. It is sent
        // every tick while non-null, then one null message follows if the player is still riding
        // when it turns null.
        Vec3 ridePlace = mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase ridden
                        && ridden.isControlledByLocalInstance() ? ridden.subLevelPlace() : null;
        if (ridePlace != null
                || (ridePlaceSent && mcTick.player != null
                        && mcTick.player.getVehicle() instanceof FaunaBase)) {
            FaunaNetwork.sendToServer(new RidePlaceMessage(ridePlace));
        }
        // On mount this flag is preset to whether sub-levels are present, so the first ridden tick
        // can send a null place even with no place yet.
        ridePlaceSent = ridePlace != null;

        // The riding-scoped host for the ride settings; null when dismounted.
        RideSettings.riding(mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase on
                ? RideKeys.hostOf(on) : null);

        if (mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase body) {
            FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
            // Tick intent is captured once per tick, only while rolling; per-frame input is
            // flushed in onRenderTick.
            if (rotComp != null && rotComp.isRolling()) {
                rotComp.captureTickIntent();
            }
        }
    }

    public static void onRenderTick() {
        // Runs before the pause check, so the arms mod is told every frame, paused or not.
        holdForeignArms();

        long now = System.nanoTime();
        float frameDelta;
        // The first frame uses 0.016 s; later gaps above 0.2 s or non-positive fall back to 0.016,
        // e.g. 50 ms gives 0.05 while 300 ms gives 0.016.
        if (lastRenderNanoTime == 0) {
            frameDelta = 0.016f;
        } else {
            frameDelta = (float) ((now - lastRenderNanoTime) / 1_000_000_000.0);
            if (frameDelta > 0.2f || frameDelta <= 0.0f) {
                frameDelta = 0.016f;
            }
        }
        // Updated before the pause return, so resuming doesn't produce a long gap.
        lastRenderNanoTime = now;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.isPaused()) return;

        Entity vehicle = mc.player.getVehicle();
        if (vehicle instanceof FaunaBase body) {
            TurbulenceShake.update(body, frameDelta);
            SpeedLines.update(body, frameDelta);

            FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
            boolean isRolling = rotComp != null && rotComp.isRolling();
            ClimbEngine climb = ClimbEngine.lookOf(body);
            // Climbing uses the same smoother as rolling, so both count as the matrix camera.
            boolean matrixCamera = isRolling || climb != null;

            // The smoother is reset once, on the frame the matrix camera ends.
            if (!matrixCamera && wasRollingForSmoother) {
                FaunaCameraState.resetSmoother(null, null);
            }
            wasRollingForSmoother = matrixCamera;

            // Climbing riders look along the climb frame.
            if (climb != null) {
                // The look is leveled before the rider is faced along it and before the smoother
                // reads it.
                climb.levelLook(frameDelta);
                faceLook(mc.player, body, climb);
                // The same loose follow the rolling camera gets: the smoother eases the
                // rendered frame toward the climb look.
                if (RideSettings.isCameraLooseFollowEnabled()) {
                    float partialTick = ClientFrame.frameTime();
                    FaunaCameraState.updateSmoother(climb.look(partialTick), new Vector3d(
                            Mth.lerp(partialTick, body.xo, body.getX()),
                            Mth.lerp(partialTick, body.yo, body.getY()),
                            Mth.lerp(partialTick, body.zo, body.getZ())), frameDelta);
                }
            }

            // Everything below needs a rolling flight component, so climbing-only frames stop
            // here.
            if (!isRolling) {
                return;
            }

            // Pending input is flushed every rendered frame with the frame's own delta.
            rotComp.flushPendingInput(frameDelta);

            // Loose follow: the live orientation and position feed the smoother every frame;
            // the smoother decides how quickly the rendered frame follows the body.
            if (RideSettings.isCameraLooseFollowEnabled()) {
                // The target orientation is taken at partial tick 1.0, while the position is
                // interpolated at the frame's partial tick.
                Quaternionf targetRot = rotComp.getRenderOrientation(1.0f);
                float partialTick = ClientFrame.frameTime();
                double interpX = Mth.lerp(partialTick, body.xo, body.getX());
                double interpY = Mth.lerp(partialTick, body.yo, body.getY());
                double interpZ = Mth.lerp(partialTick, body.zo, body.getZ());
                Vector3d targetPos = new Vector3d(interpX, interpY, interpZ);
                FaunaCameraState.updateSmoother(targetRot, targetPos, frameDelta);
            }
        } else {
            // Shake and speed lines are reset whenever the player isn't riding a FaunaBase.
            TurbulenceShake.reset();
            SpeedLines.reset();
        }
    }

    /**
     * Points the rider's view along the climb look, setting current and previous rotations alike,
     * and keeps the rider's body and head in line with the mount.
     */
    private static void faceLook(Player rider, FaunaBase mount, ClimbEngine climb) {
        Vector3f at = SurfaceFrame.forward(climb.look(ClientFrame.frameTime()));
        // The rider's current yaw is passed in alongside the look direction when deriving the new
        // yaw.
        float yaw = SurfaceFrame.yawOf(at, rider.getYRot());
        float pitch = SurfaceFrame.pitchOf(at);
        rider.setYRot(yaw);
        // Setting the previous rotations to the same values leaves nothing for the renderer to
        // interpolate between ticks.
        rider.yRotO = yaw;
        rider.setXRot(pitch);
        rider.xRotO = pitch;
        rider.yBodyRot = mount.yBodyRot;
        rider.yBodyRotO = mount.yBodyRotO;
        // The head follows the mount's body yaw plus the climb's head turn, for both current and
        // previous values.
        rider.yHeadRot = mount.yBodyRot + climb.headTurn();
        rider.yHeadRotO = mount.yBodyRotO + climb.headTurn();
    }

    public static void onComputeFov(FieldOfView event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getVehicle() instanceof FaunaBase body) {
            // The first-person offset is applied first, then the smoothed speed offset, then the
            // clamp to 10 through 135, and the result also goes to the ride camera.
            double currentFov = event.getFOV();
            double targetFovOffset = 0.0;

            // Apply user-configurable first-person FOV offset (only in first person).
            if (!event.getCamera().isDetached()) {
                double offset = RideSettings.getFirstPersonFovOffset();
                // Offsets within 0.001 of zero are ignored.
                if (Math.abs(offset) > 0.001) currentFov += offset;
            }

            // Speed FOV widens as the throttle climbs past 0.8 toward the overdrive cap.
            if (RideSettings.isSpeedFovEffectEnabled() && body.supportsThreeDMedium()) {
                float throttle = body.getThrottleLevel();
                if (throttle > 0.8f) {
                    PhysicsSheet.Flight flight = body.flightNumbers();
                    // The cap is at least 1.0, so the divisor below is at least 0.2. E.g. throttle
                    // 1.4, caps 1.2 and 2.0 give a fraction of 0.6 / 1.2 = 0.5; with strength 1
                    // the modifier is 0.1, so FOV 70 targets +7.
                    float maxOverdrive = Math.max(body.diveCap(), flight.forwardOverdriveCap());
                    maxOverdrive = Math.max(maxOverdrive, 1.0f);

                    float throttleFraction = Mth.clamp(
                            (throttle - 0.8f) / (maxOverdrive - 0.8f), 0.0f, 1.0f);
                    double modifier = throttleFraction * 0.2 * RideSettings.getSpeedFovEffectStrength();
                    // Uses the event's FOV, not currentFov, so the first-person offset isn't
                    // scaled by speed.
                    targetFovOffset = event.getFOV() * modifier;
                }
            }

            float deltaF = ClientFrame.frameDeltaTicks();
            // Eases toward the target by 0.1 per tick of frame delta; e.g. one tick from 0 toward
            // 7 gives 0.7.
            smoothedFovOffset = Mth.lerp(0.1 * deltaF, smoothedFovOffset, targetFovOffset);
            currentFov += smoothedFovOffset;

            if (currentFov > 135.0) currentFov = 135.0;
            if (currentFov < 10.0) currentFov = 10.0;

            event.setFOV(currentFov);

            // Hand the final FOV to the ride camera.
            RideCamera.fov(currentFov);
        } else {
            // Reset so the next ride starts smoothing from zero.
            smoothedFovOffset = 0.0;
        }
    }

    /** Tells a present foreign first-person arms mod whether the rider's hands are expected to
     *  be held: while touching (for hosts that don't animate it themselves) or while riding
     *  empty-handed and not swinging. Only checked in first person. */
    private static void holdForeignArms() {
        if (!ForeignArms.present()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        boolean expected = false;
        // Outside first person, or with no player, expected stays false and that is still sent
        // each frame.
        if (player != null && mc.options.getCameraType().isFirstPerson()) {
            // Touching counts only when the arms mod doesn't animate it itself.
            boolean touching = !ForeignArms.animates() && TouchEase.weight(player.getUUID()) > 0.0f;
            // Gripping needs both hands empty and no swing in progress.
            boolean gripping = player.getVehicle() instanceof FaunaBase
                    && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                    && player.getAttackAnim(1.0f) <= 0.0f;
            expected = touching || gripping;
        }
        ForeignArms.frame(expected);
    }

    /** Switches the camera perspective when the local player mounts or dismounts a creature,
     *  restoring the pre-mount perspective afterwards. */
    public static void onEntityMount(Entity rider, Entity mount, Level level, boolean mounting) {
        // Only the local player's own client-side mounts of a FaunaBase change the perspective.
        if (!(mount instanceof FaunaBase)) return;
        if (!level.isClientSide()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || rider != mc.player) return;

        if (mounting) {
            ForeignCameras.noteMount();
            // Preset to whether sub-levels are present, so onClientTick sends a place message on
            // the first ridden tick.
            ridePlaceSent = SubLevels.present();
            preMountCameraType = mc.options.getCameraType();
            // The remembered riding perspective if enabled, otherwise the configured default.
            CameraType target = RideSettings.isRememberLastCameraPerspective() && lastRidingCameraType != null
                    ? lastRidingCameraType
                    : (RideSettings.ridesInFirstPerson() ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            mc.options.setCameraType(target);
        } else {
            // Remember the perspective used while riding.
            if (RideSettings.isRememberLastCameraPerspective()) {
                // Stored before restoring, so it holds the perspective used while riding.
                lastRidingCameraType = mc.options.getCameraType();
            }
            // Restored only if a mount was seen, then cleared so a second dismount changes
            // nothing.
            if (preMountCameraType != null) {
                mc.options.setCameraType(preMountCameraType);
                preMountCameraType = null;
            }
        }
    }
}
