// Stand-in for the Hytale server: the built-in pages of the client.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None, Inventory
}
