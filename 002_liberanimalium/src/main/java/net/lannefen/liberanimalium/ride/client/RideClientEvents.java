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
import net.lannefen.liberanimalium.debug.client.CascadeDebugHUD;
import net.lannefen.liberanimalium.interop.ForeignArms;
import net.lannefen.liberanimalium.interop.ForeignCameras;
import net.lannefen.liberanimalium.interop.ForeignModels;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.network.ControlMessageBoost;
import net.lannefen.liberanimalium.network.ControlMessageBrake;
import net.lannefen.liberanimalium.network.ControlMessageDismount;
import net.lannefen.liberanimalium.network.ControlMessageFreeLook;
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

/**
 * Client-side riding event handlers registered on the ClientEvents bus.
 */
public final class RideClientEvents {

    private static Boolean lastSentBoost;
    private static Boolean lastSentBrake;
    private static Boolean lastSentSprint;
    private static Boolean lastSentGrab;

    private RideClientEvents() {}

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

    private static boolean sprintToggled = false;
    private static boolean ridePlaceSent = false;
    private static boolean lastSprintKeyState = false;
    private static boolean lastPrimaryAbilityState = false;
    private static boolean lastFreeCameraState = false;
    // Double-tap dismount in flight: game time of the last armed press,
    // Long.MIN_VALUE when disarmed. A second press inside the window sends the dismount.
    private static long dismountArmedAt = Long.MIN_VALUE;
    /**
     * 0 means no frame has been measured yet.
     */
    private static long lastRenderNanoTime = 0;
    private static boolean wasRollingForSmoother = false;

    /** Camera type to restore once the rider steps off. */
    private static CameraType preMountCameraType = null;
    /** Last perspective used while riding, restored on the next ride when remembered. */
    private static CameraType lastRidingCameraType = null;

    public static void onCameraSetup(CameraAngles event) {
        // The shake is added before the mount branches. The climb and stable-angle paths then set
        // yaw and pitch outright, which replaces the shake on those axes.
        if (CameraShakeUtil.isShaking()) {
            float pitchOffset = CameraShakeUtil.getShakePitch();
            float yawOffset = CameraShakeUtil.getShakeYaw();
            event.setPitch(event.getPitch() + pitchOffset);
            event.setYaw(event.getYaw() + yawOffset);
        }

        Player player = Minecraft.getInstance().player;
        if (player != null && player.getVehicle() instanceof FaunaBase body) {
            if (ClimbEngine.lookOf(body) != null) {
                // Climbing: the camera follows the climb look.
                cameraOnFace(event);
                CameraLeanData.reset();
            } else if (body.supportsThreeDMedium()) {
                FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
                if (rotComp != null && rotComp.isRolling()) {
                    camera3D(event, body, rotComp);
                } else {
                    camera2D(event, body, rotComp);
                }
            } else {
                // Ground mode does not use the matrix camera; clear the stored roll.
                FaunaCameraState.clearRoll();
            }
        } else {
            CameraLeanData.reset();
            FaunaCameraState.clearRoll();
        }
    }

    /** A rider on a climb look: the camera takes the stable angles of the smoother. */
    private static void cameraOnFace(CameraAngles event) {
        if (FaunaCameraState.hasStableAngles()) {
            event.setYaw(FaunaCameraState.getStableYaw());
            event.setPitch(FaunaCameraState.getStablePitch());
            // Only the stable roll offset is added on top of the current roll.
            event.setRoll(event.getRoll() + FaunaCameraState.getStableRoll());
        }
    }


    private static void camera3D(CameraAngles event, FaunaBase body, FaunaFlightRotationComponent rotComp) {
        if (FaunaCameraState.hasStableAngles()) {
            float stableYaw = FaunaCameraState.getStableYaw();
            float stablePitch = FaunaCameraState.getStablePitch();
            float stableRoll = FaunaCameraState.getStableRoll();

            int timer = body.getFlightModeTransitionTimer();
            float weight = 1.0f;
            // The weight rises from near 0 to 1 as the timer runs down. With a total of 20, timer
            // 10 and partial 0.5, smoothTimer is 9.5 and the weight is 0.525.
            if (timer > 0) {
                float partialTicks = event.getPartialTick();
                float total = FaunaBase.getTransitionDuration();
                float smoothTimer = Math.max(0, timer - partialTicks);
                weight = 1.0f - (smoothTimer / total);
            }

            event.setYaw(stableYaw);
            event.setPitch(stablePitch);
            // Matrix camera: yaw and pitch come from the stable target, and the stable roll
            // fades in over the flight mode transition.
            event.setRoll(event.getRoll() + stableRoll * weight);
        } else {
            // Without stable angles, only the roll is changed. Yaw and pitch stay as the event had
            // them.
            float bodyRoll = rotComp.getRoll(event.getPartialTick());

            int timer = body.getFlightModeTransitionTimer();
            if (timer > 0) {
                float partialTicks = event.getPartialTick();
                float total = FaunaBase.getTransitionDuration();
                float smoothTimer = Math.max(0, timer - partialTicks);
                // Fade the roll in over the transition
                float weight = 1.0f - (smoothTimer / total);
                bodyRoll = bodyRoll * weight;
            }

            event.setRoll(event.getRoll() + bodyRoll);
        }
    }

    private static void camera2D(CameraAngles event, FaunaBase body, FaunaFlightRotationComponent rotComp) {
        FaunaCameraState.clearRoll();

        // The roll is wrapped to -180..180 first, so a roll of 350 counts as -10.
        float rollRadians = rotComp != null ? Mth.wrapDegrees(rotComp.getRoll(event.getPartialTick())) * (float) (Math.PI / 180.0) : 0f;
        int timer = body.getFlightModeTransitionTimer();
        float transitionRoll = 0f;
        if (timer > 0) {
            // During a transition the live roll is dropped. The captured roll fades out with a
            // weight of smoothTimer / total, from about 1 down to 0.
            rollRadians = 0f;
            float partialTicks = event.getPartialTick();
            float total = FaunaBase.getTransitionDuration();
            float smoothTimer = Math.max(0, timer - partialTicks);
            float weight = smoothTimer / total;
            transitionRoll = body.getCapturedTransitionRoll() * weight;
        }
        float rollDegrees = (float) Math.toDegrees(rollRadians) + transitionRoll;

        float pitchRadians = rotComp != null ? rotComp.getCurrentPitchRadians() : 0f;
        float yawSpeed = body.getYawSpeed();

        float pitchDegrees = (float) Math.toDegrees(pitchRadians);
        float leanMultiplier = 1.0f;
        float scaledRoll = rollDegrees * leanMultiplier;
        float bodyTurnSpeed = body.flightNumbers().turnRate() * body.getStatSheet().agility();
        // A turn rate of 30 at agility 1 gives a scale of 1.0. A rate of 45 at agility 1.2 gives
        // 1.8.
        float yawLeanScale = bodyTurnSpeed / 30.0f;
        CameraLeanData.updateTarget(scaledRoll, pitchDegrees, yawSpeed, yawLeanScale);
        CameraLeanData.update();

        // Apply camera roll (immersive lean effect)
        if (RideSettings.isCameraRollEnabled()) {
            float cameraTilt = (float) CameraLeanData.getCameraTilt();
            // Counter the body's bank, then add the lean tilt.
            float totalRoll = event.getRoll() + -rollDegrees + cameraTilt;

            event.setRoll(totalRoll);
        }

        // Apply turbulence shake (additive to normal camera)
        event.setPitch(event.getPitch() + TurbulenceShake.pitch());
        event.setYaw(event.getYaw() + TurbulenceShake.yaw());
        event.setRoll(event.getRoll() + TurbulenceShake.roll());
    }

    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        // Per-species keys bind one mount's keys while ridden and fall through to the
        // shared defaults otherwise. Clicks buffered on every other host are drained.
        RideKeys.Bound keys = player.getVehicle() instanceof FaunaBase ridden ? RideKeys.of(ridden) : RideKeys.NONE;
        for (RideKeys.Bound host : RideKeys.all()) {
            if (RideKeys.clicked(host.flightHud()) && !Services.platform().isProduction()) {
                FlightDebugHUD.toggle();
            }
            // The toggle check above runs on every host before draining. Draining stops clicks
            // made on an unridden mount's keys from firing on a later ride.
            if (host != keys) host.drain();
        }

        // Struggle runs first so the shared keys are silenced before the dismount, held and sprint
        // reads below see them.
        struggleKeys(player, keys, key, scanCode);
        dismountKey(player, keys);

        heldKeys(mc, player, keys);

        if (RideKeys.clicked(keys.secondaryAbility())) {
            FaunaNetwork.sendToServer(new ControlMessageSecondaryAbility());
        }

        sprintKey(player, keys);
        mouseKeysOnKeyboard(player, keys);
    }

    /** While a tame circle runs on the mount, silences the shared keys and sends the struggle letter presses. */
    private static void struggleKeys(Player player, RideKeys.Bound keys, int key, int scanCode) {
        boolean struggling = player.getVehicle() instanceof FaunaBase mount
                && ClientQteState.tameCircleActiveFor(mount.getId());
        if (struggling) {
            RideKeys.silenceShared(keys, key, scanCode);
            for (int i = 0; i < keys.struggleLetters().length; i++) {
                // Each buffered click sends one message. The index i identifies which struggle
                // letter was pressed.
                while (RideKeys.clicked(keys.struggleLetters()[i])) {
                    FaunaNetwork.sendToServer(new ControlMessageTameKey(i));
                }
            }
        }
    }

    /** Dismount, or arm the double-tap confirmation while flying. Grounded dismounts go out at once. */
    private static void dismountKey(Player player, RideKeys.Bound keys) {
        // Every buffered press is handled in this one loop. Two presses buffered in the same call
        // share one game time, so in flight the second counts as the confirming tap.
        while (RideKeys.clicked(keys.dismount())) {
            if (!(player.getVehicle() instanceof FaunaBase dismountFrom)) {
                // Not riding: forget any armed press.
                dismountArmedAt = Long.MIN_VALUE;
                continue;
            }
            long now = player.level().getGameTime();
            boolean grounded = !dismountFrom.isFlying();
            // A press more than doubleTapTicks after the armed one arms again instead of
            // dismounting. With a window of 10 and arming at 100, a press at 110 dismounts and one
            // at 111 re-arms. Grounded presses skip this and dismount at once.
            if (!grounded && (dismountArmedAt == Long.MIN_VALUE
                    || now - dismountArmedAt > RideTuning.doubleTapTicks(dismountFrom))) {
                // Armed. The second press has to come soon.
                dismountArmedAt = now;
                Notices.tell(player, Component.translatable("liberanimalium.dismount.again"));
                continue;
            }
            dismountArmedAt = Long.MIN_VALUE;
            FaunaNetwork.sendToServer(new ControlMessageDismount());
        }
    }

    /** Held controls while riding, each synced only on change. Off the mount, the retained state is cleared. */
    private static void heldKeys(Minecraft mc, Player player, RideKeys.Bound keys) {
        if (player.getVehicle() instanceof FaunaBase) {
            boolean jumpPressed = mc.options.keyJump.isDown();
            // The null check has to come first: comparing a null Boolean with a boolean unboxes it
            // and throws. Null means nothing has been sent yet, so the first reading after
            // mounting always goes out, even when it is false.
            if (lastSentBoost == null || lastSentBoost != jumpPressed) {
                lastSentBoost = jumpPressed;
                FaunaNetwork.sendToServer(new ControlMessageBoost(jumpPressed));
            }

            boolean sprintPressed = RideKeys.down(keys.sprint());
            // The sprint key drives the brake message here and the sprint message in sprintKey.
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
            lastSentBoost = null;
            lastSentBrake = null;
            lastSentGrab = null;
        }
    }

    /**
     * Sprint, synced on change. Outside three-dimensional flight always, and inside it
     * only during a QTE, where the held key counts regardless of toggle mode.
     */
    private static void sprintKey(Player player, RideKeys.Bound keys) {
        // && binds tighter here. The method returns when not riding, or when in three-dimensional
        // flight without a QTE.
        if (!(player.getVehicle() instanceof FaunaBase body) || body.inThreeDMedium() && !body.isQteActive()) {
            // Dismounted or in three-dimensional flight: reset the sync state and the toggle.
            lastSentSprint = null;
            if (sprintToggled) sprintToggled = false;
            return;
        }
        boolean sprintKeyDown = RideKeys.down(keys.sprint());
        boolean shouldSprint;

        if (body.isQteActive()) {
            // During a QTE only the held state counts. The toggle is left as it was.
            shouldSprint = sprintKeyDown;
        } else if (RideSettings.isSprintToggleMode()) {
            if (sprintKeyDown && !lastSprintKeyState) {
                sprintToggled = !sprintToggled;
            }
            shouldSprint = sprintToggled;
        } else {
            shouldSprint = sprintKeyDown;
        }
        // This is recorded in every branch, so a key still held when a QTE ends does not flip the
        // toggle.
        lastSprintKeyState = sprintKeyDown;

        if (lastSentSprint == null || lastSentSprint != shouldSprint) {
            lastSentSprint = shouldSprint;
            FaunaNetwork.sendToServer(new ControlMessageSprint(shouldSprint));
        }
    }

    /**
     * Primary ability and free camera, read from their key bindings while riding,
     * each synced on change.
     */
    private static void mouseKeysOnKeyboard(Player player, RideKeys.Bound keys) {
        if (!(player.getVehicle() instanceof FaunaBase body)) return;

        boolean primaryDown = RideKeys.down(keys.primaryAbility());
        // The state is tracked even without a handler. The message goes out only when the mount
        // has a primary attack handler.
        if (primaryDown != lastPrimaryAbilityState) {
            lastPrimaryAbilityState = primaryDown;
            if (body.componentRegistry.get(IPrimaryAttackHandler.class) != null) {
                FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(primaryDown));
            }
        }
        boolean freeCamDown = RideKeys.down(keys.freeCamera());
        if (freeCamDown != lastFreeCameraState) {
            lastFreeCameraState = freeCamDown;
            FaunaNetwork.sendToServer(new ControlMessageFreeLook(freeCamDown));
        }
    }

    /** The server refused a dodge: tell the body's roll component. */
    public static void dodgeRefused(int bodyId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(bodyId) instanceof FaunaBase body)) return;
        RollComponent roll = body.componentRegistry.get(RollComponent.class);
        if (roll != null) roll.refused();
    }

    public static void onScreenOpen(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // When any screen opens (like inventory), release free camera if active
        if (mc.player != null && mc.player.getVehicle() instanceof FaunaBase) {
            FaunaNetwork.sendToServer(new ControlMessageFreeLook(false));
        }
    }

    public static void onMouseInput(int button, int action, int modifiers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // No mouse handling while a screen is open. Opening one already sent a free-look release.
        if (mc.screen != null) return;

        if (mc.player.getVehicle() instanceof FaunaBase body) {
            // Free camera (mouse)
            if (RideKeys.onMouse(RideKeys.of(body).freeCamera(), button)) {
                // 1 is press and 0 is release. Any other action value is ignored.
                if (action == 1) { // Press
                    FaunaNetwork.sendToServer(new ControlMessageFreeLook(true));
                } else if (action == 0) { // Release
                    FaunaNetwork.sendToServer(new ControlMessageFreeLook(false));
                }
            }
            // Primary ability (mouse)
            if (RideKeys.onMouse(RideKeys.of(body).primaryAbility(), button)
                    && body.componentRegistry.get(IPrimaryAttackHandler.class) != null) {
                if (action == 1) { // Press
                    FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(true));
                } else if (action == 0) { // Release
                    FaunaNetwork.sendToServer(new ControlMessagePrimaryAttack(false));
                }
            }
        }
    }

    public static boolean onRenderGuiOverlayPre(HudLayer layer) {
        Minecraft mc = Minecraft.getInstance();

        // Hide the vanilla jump meter while riding.
        if (layer == HudLayer.JUMP_METER && mc.player != null && mc.player.getVehicle() instanceof FaunaBase)
            return true;

        return false;
    }

    private static boolean wasUp, wasDown, wasLeft, wasRight;

    private static void struggle() {
        Minecraft mc = Minecraft.getInstance();
        // Directional struggle while held by a mount, only with no screen open.
        boolean held = mc.player != null && Grip.held(mc.player) && mc.screen == null;
        // When not held, all four read false. That clears the previous states, so a key already
        // down when the grip starts sends on the first held tick.
        boolean up = held && mc.options.keyUp.isDown();
        boolean down = held && mc.options.keyDown.isDown();
        boolean left = held && mc.options.keyLeft.isDown();
        boolean right = held && mc.options.keyRight.isDown();

        // Edge-triggered: one message per press, sent on the tick the key first reads down.
        if (up && !wasUp) sendStruggle(QteInput.Dir.UP);
        if (down && !wasDown) sendStruggle(QteInput.Dir.DOWN);
        if (left && !wasLeft) sendStruggle(QteInput.Dir.LEFT);
        if (right && !wasRight) sendStruggle(QteInput.Dir.RIGHT);

        wasUp = up; wasDown = down; wasLeft = left; wasRight = right;
    }

    private static void sendStruggle(QteInput.Dir dir) {
        FaunaNetwork.sendToServer(new ControlMessageStruggle(dir));
    }

    public static void onRenderGuiOverlay(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !mc.options.hideGui
                && mc.player.getVehicle() instanceof FaunaBase ridden && ridden.isQteActive()) {
            QteOverlay.render(guiGraphics, ridden.getId(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
        // Struggle prompt while held by a mount
        FaunaBase holder = mc.player == null ? null : Grip.holderOf(mc.player);
        if (holder != null && !mc.options.hideGui) {
            QteOverlay.render(guiGraphics, holder.getId(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
        // Flight debug HUD
        FlightDebugHUD.render(guiGraphics, partialTick);
        // Subsystem cascade monitor, shown with the same toggle.
        if (FlightDebugHUD.isEnabled()) {
            CascadeDebugHUD.render(guiGraphics, partialTick);
        }
    }

    public static void onClientTick() {
        struggle();

        Minecraft mcTick = Minecraft.getInstance();
        if (mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase mount
                && ClientQteState.tameCircleActiveFor(mount.getId())) {
            // While a tame circle runs, silence the mount's struggle keys every tick.
            RideKeys.silenceActiveStruggle(RideKeys.of(mount));
        }
        ForeignCameras.riding(
                mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase);
        ForeignModels.look();

        // Report the sub-level ride place while there is one, and once more (null)
        // after it is gone while still riding.
        Vec3 ridePlace = mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase ridden
                && ridden.isControlledByLocalInstance() ? ridden.subLevelPlace() : null;
        // This reads as ridePlace != null, or ridePlaceSent while still riding. The place goes out
        // every tick while it exists, then one null goes out on the first tick without it.
        if (ridePlace != null || ridePlaceSent
                && mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase) {
            FaunaNetwork.sendToServer(new RidePlaceMessage(ridePlace));
        }
        // Updated after the send, so the single trailing null is not repeated.
        ridePlaceSent = ridePlace != null;

        // Tell the settings which mount's key host is active
        RideSettings.riding(
                mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase on
                        ? RideKeys.hostOf(on) : null);

        if (mcTick.player != null && mcTick.player.getVehicle() instanceof FaunaBase body) {
            FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
            if (rotComp != null && rotComp.isRolling()) {
                // Captured once per client tick. Pending input is flushed per frame in
                // onRenderTick.
                rotComp.captureTickIntent();
            }
        }
    }

    public static void onRenderTick() {
        holdForeignArms();

        long now = System.nanoTime();
        float frameDelta;
        // The first frame has no previous timestamp, so it uses a nominal 16 ms. Gaps over 0.2 s,
        // or non-positive ones, fall back to the same value, so a hitch cannot spike the shake,
        // speed lines or smoothers.
        if (lastRenderNanoTime == 0) {
            frameDelta = 0.016f;
        } else {
            frameDelta = (float) ((now - lastRenderNanoTime) / 1_000_000_000.0);
            if (frameDelta > 0.2f || frameDelta <= 0f) {
                frameDelta = 0.016f;
            }
        }
        // The timestamp updates before the paused and not-riding returns, so the first frame after
        // either measures only one frame's gap.
        lastRenderNanoTime = now;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.isPaused()) return;

        Entity vehicle = mc.player.getVehicle();
        if (!(vehicle instanceof FaunaBase body)) {
            TurbulenceShake.reset();
            SpeedLines.reset();
            return;
        }

        TurbulenceShake.update(body, frameDelta);
        SpeedLines.update(body, frameDelta);

        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        boolean isRolling = rotComp != null && rotComp.isRolling();
        ClimbEngine climb = ClimbEngine.lookOf(body);
        boolean matrixCamera = isRolling || climb != null;

        // Runs once, on the frame the matrix camera (rolling or climbing) ends, so the smoother
        // does not resume from a stale target next time.
        if (!matrixCamera && wasRollingForSmoother) {
            FaunaCameraState.resetSmoother(null, null);
        }
        wasRollingForSmoother = matrixCamera;

        if (climb != null) {
            climb.levelLook(frameDelta);
            faceLook(mc.player, body, climb);
            if (RideSettings.isCameraLooseFollowEnabled()) {
                float partialTick = ClientFrame.frameTime();
                FaunaCameraState.updateSmoother(
                        climb.look(partialTick),
                        new Vector3d(Mth.lerp(partialTick, body.xo, body.getX()),
                                Mth.lerp(partialTick, body.yo, body.getY()),
                                Mth.lerp(partialTick, body.zo, body.getZ())),
                        frameDelta);
            }
        }

        // This guard also guarantees rotComp is non-null below.
        if (!isRolling) return;

        rotComp.flushPendingInput(frameDelta);

        if (RideSettings.isCameraLooseFollowEnabled()) {
            // The orientation is taken at the end of the tick, while the position is interpolated
            // with the frame time.
            Quaternionf targetRot = rotComp.getRenderOrientation(1.0f);
            float partialTick = ClientFrame.frameTime();
            double interpX = Mth.lerp(partialTick, body.xo, body.getX());
            double interpY = Mth.lerp(partialTick, body.yo, body.getY());
            double interpZ = Mth.lerp(partialTick, body.zo, body.getZ());
            Vector3d targetPos = new Vector3d(interpX, interpY, interpZ);
            FaunaCameraState.updateSmoother(targetRot, targetPos, frameDelta);
        }
    }

    /**
     * Keep the rider's own head looking along the surface while on the look frame,
     * with body and head yaw following the mount.
     */
    private static void faceLook(Player rider, FaunaBase mount, ClimbEngine climb) {
        Vector3f at = SurfaceFrame.forward(climb.look(ClientFrame.frameTime()));
        float yaw = SurfaceFrame.yawOf(at, rider.getYRot());
        float pitch = SurfaceFrame.pitchOf(at);

        rider.setYRot(yaw);
        // Setting the previous values equal to the new ones removes interpolation, so every
        // partial tick renders exactly these angles.
        rider.yRotO = yaw;
        rider.setXRot(pitch);
        rider.xRotO = pitch;

        rider.yBodyRot = mount.yBodyRot;
        rider.yBodyRotO = mount.yBodyRotO;
        // Head yaw is the mount's body yaw plus the climb head turn, not the rider's own yaw.
        rider.yHeadRot = mount.yBodyRot + climb.headTurn();
        rider.yHeadRotO = mount.yBodyRotO + climb.headTurn();
    }

    private static double smoothedFovOffset = 0.0;

    public static void onComputeFov(FieldOfView event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getVehicle() instanceof FaunaBase body) {
            double currentFov = event.getFOV();
            double targetFovOffset = 0.0;

            // First-person offset
            if (!event.getCamera().isDetached()) {
                double offset = RideSettings.getFirstPersonFovOffset();
                // Offsets within 0.001 of zero are treated as none.
                if (Math.abs(offset) > 0.001) {
                    currentFov += offset;
                }
            }

            // Speed-FOV: engages above 80% throttle.
            // Overdrive headroom is the max of the Dive Cap and the base 3D Forward Overdrive Cap.
            if (RideSettings.isSpeedFovEffectEnabled() && body.supportsThreeDMedium()) {
                float throttle = body.getThrottleLevel();
                if (throttle > 0.8f) {
                    PhysicsSheet.Flight flight = body.flightNumbers();
                    float maxOverdrive = Math.max(body.diveCap(), flight.forwardOverdriveCap());
                    maxOverdrive = Math.max(maxOverdrive, 1.0f);
                    // The 0.8 to maxOverdrive throttle range maps to 0 to 1. Because maxOverdrive
                    // is at least 1.0, the divisor is never below 0.2. With a cap of 1.0 and a
                    // throttle of 0.9, the fraction is 0.5.
                    float throttleFraction = Mth.clamp((throttle - 0.8f) / (maxOverdrive - 0.8f), 0.0f, 1.0f);
                    // Up to 20% FOV increase at full throttle (scaled by cosmetic user setting)
                    double modifier = throttleFraction * 0.2 * RideSettings.getSpeedFovEffectStrength();
                    // The offset scales the incoming FOV, before the first-person offset. At 70
                    // with a fraction of 0.5 and strength 1, it is 70 * 0.5 * 0.2 = 7.
                    targetFovOffset = event.getFOV() * modifier;
                }
            }

            // Smooth transition (lerp toward target)
            float deltaF = ClientFrame.frameDeltaTicks();
            // The blend scales with the frame's tick delta, so the approach rate is 0.1 per full
            // tick whatever the frame rate.
            smoothedFovOffset = Mth.lerp(0.1 * deltaF, smoothedFovOffset, targetFovOffset);
            currentFov = currentFov + smoothedFovOffset;

            // Clamp to reasonable bounds
            if (currentFov > 135.0) currentFov = 135.0;
            if (currentFov < 10.0) currentFov = 10.0;

            event.setFOV(currentFov);
        } else {
            // Off the mount the smoothing restarts from zero, so the next ride does not begin with
            // a leftover widening.
            smoothedFovOffset = 0.0;
        }
    }

    /**
     * Tells ForeignArms each frame whether the first-person arms are expected: when the
     * player is touching, or riding with both hands empty and no attack swing.
     * Does nothing when ForeignArms is absent.
     */
    private static void holdForeignArms() {
        if (!ForeignArms.present()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        boolean expected = false;
        if (player != null && mc.options.getCameraType().isFirstPerson()) {
            // Any touch weight above zero counts as touching.
            boolean touching = TouchEase.weight(player.getUUID()) > 0f;
            boolean gripping = player.getVehicle() instanceof FaunaBase
                    && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                    && player.getAttackAnim(1f) <= 0f;
            expected = touching || gripping;
        }
        ForeignArms.frame(expected);
    }

    /**
     * Mount/dismount camera handling: snapshot the camera when mounting and restore that
     * snapshot on dismount. Each ride starts in the remembered riding perspective when
     * enabled, otherwise in first or third person as configured.
     */
    public static void onEntityMount(Entity rider, Entity mount, Level level, boolean mounting) {
        if (!(mount instanceof FaunaBase)) return;
        if (!level.isClientSide()) return;

        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own mount and dismount on the client change the camera.
        if (mc.player == null || rider != mc.player) return;

        if (mounting) {
            ForeignCameras.noteMount();
            // With sub-levels present, the next tick reports the ride place even if there is none.
            ridePlaceSent = SubLevels.present();
            // Snapshot whatever the player had before so we can restore exactly that on dismount.
            preMountCameraType = mc.options.getCameraType();
            CameraType target;
            // The remembered perspective wins only when the setting is on and a ride has been
            // recorded.
            if (RideSettings.isRememberLastCameraPerspective() && lastRidingCameraType != null) {
                target = lastRidingCameraType;
            } else {
                target = RideSettings.ridesInFirstPerson()
                        ? CameraType.FIRST_PERSON
                        : CameraType.THIRD_PERSON_BACK;
            }
            mc.options.setCameraType(target);
        } else {
            // Remember this ride's chosen perspective for the next ride.
            if (RideSettings.isRememberLastCameraPerspective()) {
                // This has to run before the restore below, or the pre-mount perspective would be
                // remembered instead of the riding one.
                lastRidingCameraType = mc.options.getCameraType();
            }
            // Restore the snapshot from mount (or skip when nothing was recorded).
            if (preMountCameraType != null) {
                mc.options.setCameraType(preMountCameraType);
                // Cleared so a later dismount without a matching mount restores nothing.
                preMountCameraType = null;
            }
        }
    }

}
