// Stand-in for the Hytale server: movement values sent to the client; baseSpeed is what a player moves at.
package com.hypixel.hytale.protocol;

public class MovementSettings {
    public float baseSpeed;

    public MovementSettings(float baseSpeed) { this.baseSpeed = baseSpeed; }

    public MovementSettings copy() { return new MovementSettings(baseSpeed); }
}
