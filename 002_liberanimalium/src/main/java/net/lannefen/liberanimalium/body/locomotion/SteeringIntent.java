package net.lannefen.liberanimalium.body.locomotion;

/**
 * What the steering wants this tick, passed to the mode engines by value.
 *
 * @param forward     forward input.
 * @param strafe      sideways input.
 * @param yawTarget   wanted yaw in degrees.
 * @param pitchTarget wanted pitch in degrees.
 * @param vertical    vertical input.
 * @param sprint      whether sprinting.
 */
public record SteeringIntent(float forward, float strafe,
                             float yawTarget, float pitchTarget, float vertical,
                             boolean sprint) {

    /** No steering at all. */
    public static SteeringIntent none() {
        // Zero on every axis and not sprinting. The steering sources return it when a needed
        // component is absent.
        return new SteeringIntent(0f, 0f, 0f, 0f, 0f, false);
    }
}
