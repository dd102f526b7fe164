/*
 * Wraps another PackResources and forwards every call to it unchanged, except that client resource
 * listings drop entries whose path begins with the vehicle texture folder. wrap turns a
 * Pack.ResourcesSupplier into one whose opened resources, primary or full, are each wrapped this
 * way. Lookups by exact location, metadata, namespaces and pack info pass straight through.
 * Closing the wrapper closes the wrapped pack.
 */
package com.ixrebex.vettura.vehicle.pack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** Hides a pack's vehicle textures from client resource listing; direct lookups still reach them. */
final class AtlasHiddenResources implements PackResources {
	/**
	 * Matched against the path only, so it hides this folder in every namespace; the trailing
	 * slash keeps a sibling such as textures/entity/vehicles/ from matching.
	 */
	private static final String HIDDEN = "textures/entity/vehicle/";

	private final PackResources inner;

	AtlasHiddenResources(PackResources inner) {
		this.inner = inner;
	}

	static Pack.ResourcesSupplier wrap(Pack.ResourcesSupplier supplier) {
		return new Pack.ResourcesSupplier() {
			@Override
			public PackResources openPrimary(PackLocationInfo location) {
				return new AtlasHiddenResources(supplier.openPrimary(location));
			}

			@Override
			public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
				return new AtlasHiddenResources(supplier.openFull(location, metadata));
			}
		};
	}

	@Override
	public IoSupplier<InputStream> getRootResource(String... elements) {
		return inner.getRootResource(elements);
	}

	@Override
	public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
		return inner.getResource(type, location);
	}

	@Override
	public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
		// Server data listings pass through untouched; only client resource listings are filtered.
		if (type != PackType.CLIENT_RESOURCES) {
			inner.listResources(type, namespace, path, output);
			return;
		}
		// The filter wraps the output callback, so the inner pack still walks the whole path and
		// matches are simply not forwarded: textures/entity/vehicle/car.png is dropped, while
		// textures/entity/car.png is passed on.
		inner.listResources(type, namespace, path, (location, supplier) -> {
			if (!location.getPath().startsWith(HIDDEN)) {
				output.accept(location, supplier);
			}
		});
	}

	@Override
	public Set<String> getNamespaces(PackType type) {
		return inner.getNamespaces(type);
	}

	@Override
	public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
		return inner.getMetadataSection(serializer);
	}

	@Override
	public PackLocationInfo location() {
		return inner.location();
	}

	@Override
	public String packId() {
		return inner.packId();
	}

	@Override
	public Optional<KnownPack> knownPackInfo() {
		return inner.knownPackInfo();
	}

	@Override
	public boolean isHidden() {
		return inner.isHidden();
	}

	@Override
	public void close() {
		inner.close();
	}
}
