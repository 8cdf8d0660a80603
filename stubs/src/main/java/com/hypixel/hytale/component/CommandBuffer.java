// Stand-in for the Hytale server: handed to systems; nothing the plugin does queues on it.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
}
