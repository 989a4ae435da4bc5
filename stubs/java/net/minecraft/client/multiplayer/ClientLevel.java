package net.minecraft.client.multiplayer;

/** Stand-in for the world the client has joined; the mod only checks that there is one. */
public final class ClientLevel {}
