// Stand-in for the Hytale server: the UI event a binding answers (a button press).
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
