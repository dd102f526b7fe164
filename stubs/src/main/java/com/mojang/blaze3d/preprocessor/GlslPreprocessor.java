/* Stand-in skeleton for com.mojang.blaze3d.preprocessor.GlslPreprocessor: not yet written. */
package com.mojang.blaze3d.preprocessor;

public class GlslPreprocessor {
}
