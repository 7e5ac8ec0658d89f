// Stand-in for the host API type com.mojang.logging.LogUtils (skeleton; no registry serves it).
package com.mojang.logging;

public class LogUtils {
}
