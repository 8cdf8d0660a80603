// Stand-in for the Hytale server: the base of entity objects.
package com.hypixel.hytale.server.core.entity;

public abstract class Entity {
}
