// Stand-in for the host API type net.neoforged.neoforge.entity.PartEntity (skeleton; no registry serves it).
package net.neoforged.neoforge.entity;

public class PartEntity {
}
