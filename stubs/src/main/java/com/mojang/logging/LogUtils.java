/* Stand-in skeleton for com.mojang.logging.LogUtils: not yet written. */
package com.mojang.logging;

public class LogUtils {
}
