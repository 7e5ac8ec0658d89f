// Stand-in for the host API type net.neoforged.neoforge.common.CommonHooks (skeleton; no registry serves it).
package net.neoforged.neoforge.common;

public class CommonHooks {
}
