// Stand-in for the Hytale server: the client's preferences, here its four armor hide flags.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.Packet;

public class SyncPlayerPreferences implements Packet {
    public boolean hideHelmet;
    public boolean hideCuirass;
    public boolean hideGauntlets;
    public boolean hidePants;
}
