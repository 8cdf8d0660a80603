// Stand-in for the Hytale server: a player's game mode.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure, Creative
}
