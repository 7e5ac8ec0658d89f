// Stand-in for the host API type net.minecraft.client.model.PlayerModel (skeleton; no registry serves it).
package net.minecraft.client.model;

public class PlayerModel {
}
