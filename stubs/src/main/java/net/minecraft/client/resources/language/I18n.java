/* Stand-in skeleton for net.minecraft.client.resources.language.I18n: not yet written. */
package net.minecraft.client.resources.language;

public class I18n {
}
