// Stand-in for the Hytale server: filters that see every inbound packet before the server
// handles it; a filter may change the packet, and one that answers true drops it.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.function.BiPredicate;

public final class PacketAdapters {
    private PacketAdapters() {}

    public static void registerInbound(BiPredicate<PacketHandler, Packet> filter) {
        HytaleServer.get().inboundAdapters.add(filter);
    }

    /** True when the packet may reach the server, after every filter has seen it. */
    public static boolean passInbound(PacketHandler handler, Packet packet) {
        boolean pass = true;
        for (BiPredicate<PacketHandler, Packet> f : HytaleServer.get().inboundAdapters) {
            if (f.test(handler, packet)) pass = false;
        }
        return pass;
    }
}
