// Stand-in for the Hytale server: the server side of one client connection.
package com.hypixel.hytale.server.core.io;

public abstract class PacketHandler {
}
