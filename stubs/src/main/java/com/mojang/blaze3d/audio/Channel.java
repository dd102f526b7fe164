/* Stand-in skeleton for com.mojang.blaze3d.audio.Channel: not yet written. */
package com.mojang.blaze3d.audio;

public class Channel {
}
