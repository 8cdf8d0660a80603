// Stand-in for the Hytale server: whether the player may dismiss a custom page with Escape.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CantClose, CanDismiss
}
