/* Stand-in skeleton for com.mojang.authlib.GameProfile: not yet written. */
package com.mojang.authlib;

public class GameProfile {
}
