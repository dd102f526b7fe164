/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.preprocessor.GlslPreprocessor: the #moj_import resolver type,
   named only by a mixin signature; nothing is preprocessed. */
package com.mojang.blaze3d.preprocessor;

public abstract class GlslPreprocessor {
}
