// Stand-in for the host API type com.mojang.serialization.Dynamic (skeleton; no registry serves it).
package com.mojang.serialization;

public class Dynamic {
}
