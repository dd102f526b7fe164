package com.ixrebex.vettura.vehicle.pack;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Vehicle packs: folders or .zip files in vettura/packs, each with a pack.json and vehicles/*.json definitions.
 * Loaded packs are also offered as resource and data packs.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD)
public final class VehiclePacks {
	public record VehiclePack(String id, String name, String version, Path path, String hash,
			List<ResourceLocation> vehicles, List<String> errors) {
	}

	/**
	 * Filled only by load and never cleared; all() hands out this live list, not a copy.
	 */
	private static final List<VehiclePack> PACKS = new ArrayList<>();
	private static boolean loaded;

	private VehiclePacks() {
	}

	public static List<VehiclePack> all() {
		return PACKS;
	}

	public static Path folder() {
		return FMLPaths.GAMEDIR.get().resolve("vettura").resolve("packs");
	}

	/** Runs once; later calls do nothing. */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		// Set before the folder is made or listed, so if either step fails, load still counts as
		// done and PACKS stays empty.
		loaded = true;
		Path dir = folder();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			Vettura.LOGGER.error("Vehicle packs: cannot make {}", dir, e);
			return;
		}
		List<Path> entries;
		try (Stream<Path> s = Files.list(dir)) {
			// Only directories and files ending in .zip, in any letter case, count. Sorting fixes
			// the order, so when two packs share an id the one whose file name sorts first is
			// kept.
			entries = s.filter(p -> Files.isDirectory(p) || p.getFileName().toString().toLowerCase().endsWith(".zip"))
					.sorted()
					.toList();
		} catch (IOException e) {
			Vettura.LOGGER.error("Vehicle packs: cannot list {}", dir, e);
			return;
		}
		for (Path entry : entries) {
			try {
				VehiclePack pack = read(entry);
				if (pack == null) {
					continue;
				}
				PACKS.add(pack);
				Vettura.LOGGER.info("Vehicle pack {} {} ({}): {} vehicle(s){}",
						pack.id(), pack.version(), entry.getFileName(), pack.vehicles().size(),
						pack.errors().isEmpty() ? "" : ", " + pack.errors().size() + " error(s)");
				for (String e : pack.errors()) {
					Vettura.LOGGER.error("Vehicle pack {}: {}", pack.id(), e);
				}
			} catch (Exception e) {
				// A failure in one pack is logged and the loop goes on with the next.
				Vettura.LOGGER.error("Vehicle pack {}: cannot be read", entry.getFileName(), e);
			}
		}
	}

	/** Reads one pack and loads each vehicles/*.json definition; null if the pack is skipped. */
	private static VehiclePack read(Path entry) throws IOException {
		// Anything that is not a directory is read as a zip; load's filter means that is a .zip
		// file.
		boolean zip = !Files.isDirectory(entry);
		// A zip is opened as a jar file system so the same Path code reads both kinds; for a
		// folder the resource is null, which try-with-resources skips on close.
		try (FileSystem fs = zip ? FileSystems.newFileSystem(URI.create("jar:" + entry.toUri()), Map.of()) : null) {
			Path root = zip ? fs.getPath("/") : entry;
			Path meta = root.resolve("pack.json");
			if (!Files.exists(meta)) {
				Vettura.LOGGER.warn("Vehicle packs: {} has no pack.json at its top; skipped", entry.getFileName());
				return null;
			}
			JsonObject m = json(meta);
			// A missing id fails the pattern check below, and the pack is skipped.
			String id = m.has("id") ? m.get("id").getAsString() : "";
			// The id becomes the namespace of the pack's vehicles, so the minecraft and vettura
			// namespaces are refused.
			if (!id.matches("[a-z0-9_.-]+") || id.equals("minecraft") || id.equals("vettura")) {
				Vettura.LOGGER.error("Vehicle packs: {}: pack.json \"id\" must be lower-case letters, digits,"
						+ " _ . - (and not minecraft or vettura): \"{}\"", entry.getFileName(), id);
				return null;
			}
			// A later pack with a taken id is left out entirely, before any of its vehicles are
			// loaded, which keeps ids unique for VehiclePackSync's map.
			if (PACKS.stream().anyMatch(p -> p.id().equals(id))) {
				Vettura.LOGGER.error("Vehicle pack {}: its id {} is taken by another pack; left out",
						entry.getFileName(), id);
				return null;
			}
			String name = m.has("name") ? m.get("name").getAsString() : id;
			String version = m.has("version") ? m.get("version").getAsString() : "?";
			List<ResourceLocation> vehicles = new ArrayList<>();
			List<String> errors = new ArrayList<>();
			Path vdir = root.resolve("vehicles");
			if (Files.isDirectory(vdir)) {
				List<Path> files;
				try (Stream<Path> s = Files.list(vdir)) {
					files = s.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
				}
				for (Path f : files) {
					// The file name without .json becomes the vehicle path: pack cars with
					// vehicles/sedan.json gives cars:sedan.
					String n = f.getFileName().toString().replaceFirst("\\.json$", "");
					if (!n.matches("[a-z0-9_.-]+")) {
						errors.add("vehicles/" + f.getFileName() + ": the name must be lower-case letters,"
								+ " digits, _ . -");
						continue;
					}
					ResourceLocation vid = ResourceLocation.fromNamespaceAndPath(id, n);
					try {
						// An id that is already registered becomes an error for this file instead
						// of being loaded again.
						if (VehicleType.byId(vid) != null) {
							throw new VehicleDefinitions.DefinitionException(
									"a vehicle " + vid + " is already loaded");
						}
						VehicleDefinitions.load(vid, json(f));
						vehicles.add(vid);
					} catch (VehicleDefinitions.DefinitionException e) {
						errors.add("vehicles/" + f.getFileName() + ": " + e.getMessage());
					} catch (RuntimeException e) {
						errors.add("vehicles/" + f.getFileName() + ": " + e);
					}
				}
			} else {
				errors.add("no vehicles/ folder");
			}
			// The hash covers the whole root, so pack.json and files outside vehicles/ also count
			// toward a difference.
			return new VehiclePack(id, name, version, entry, hash(root), List.copyOf(vehicles), List.copyOf(errors));
		}
	}

	private static JsonObject json(Path p) throws IOException {
		try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new VehicleDefinitions.DefinitionException(p.getFileName() + ": not valid JSON ("
					+ e.getMessage() + ")");
		}
	}

	/** Hash over the pack's relative file paths and contents: compared between server and client. */
	private static String hash(Path root) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			List<Path> files;
			try (Stream<Path> s = Files.walk(root)) {
				// Paths are compared with forward slashes, so the order and the hashed names are
				// the same on every OS and for a folder and a zip of the same files.
				files = s.filter(Files::isRegularFile)
						.sorted((a, b) -> root.relativize(a).toString().replace('\\', '/')
								.compareTo(root.relativize(b).toString().replace('\\', '/')))
						.toList();
			}
			byte[] buf = new byte[65536];
			for (Path f : files) {
				// Each file's relative path is hashed before its bytes, so renaming a file changes
				// the hash even when its content does not.
				md.update(root.relativize(f).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
				try (InputStream in = Files.newInputStream(f)) {
					int n;
					while ((n = in.read(buf)) > 0) {
						md.update(buf, 0, n);
					}
				}
			}
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@SubscribeEvent
	public static void packFinders(AddPackFindersEvent event) {
		PackType type = event.getPackType();
		// Vehicle packs are offered only as client resource packs and server data packs.
		if (type != PackType.CLIENT_RESOURCES && type != PackType.SERVER_DATA) {
			return;
		}
		SharedConstants.getCurrentVersion().getPackVersion(type);
		for (VehiclePack p : PACKS) {
			Path path = p.path();
			// The supplier matches how read opened the pack, folder or zip, and is wrapped so that
			// client listings skip vehicle textures.
			Pack.ResourcesSupplier resources = AtlasHiddenResources.wrap(Files.isDirectory(path)
					? new PathPackResources.PathResourcesSupplier(path)
					: new FilePackResources.FileResourcesSupplier(path));
			// Marked compatible whatever its pack format, with no feature flags and no overlays.
			Pack.Metadata info = new Pack.Metadata(Component.literal(p.name() + " " + p.version()),
					PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of(), false);
			// The vettura_vehicles/ prefix keeps these ids apart from other packs.
			// PackSelectionConfig makes the pack required and places it at the top, without a
			// fixed position.
			Pack pack = new Pack(
					new PackLocationInfo("vettura_vehicles/" + p.id(),
							Component.literal("Vettura: " + p.name()),
							PackSource.BUILT_IN,
							Optional.empty()),
					resources,
					info,
					new PackSelectionConfig(true, Pack.Position.TOP, false));
			// Each pack gets its own repository source, which supplies only that pack.
			event.addRepositorySource(consumer -> consumer.accept(pack));
		}
	}
}
