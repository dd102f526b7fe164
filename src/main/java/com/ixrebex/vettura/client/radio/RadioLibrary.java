package com.ixrebex.vettura.client.radio;

import com.ixrebex.vettura.Vettura;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the radio plays: the game's own C418 tracks, stations from
 * resource packs under {@code radio/}, and stations from folders under
 * {@code <game dir>/vettura/radio/}, each with its pictures.
 */
public final class RadioLibrary {

	public record Song(String key, String title, String artist, Opener open,
			@Nullable ResourceLocation cover, float[] length) {

		/** Length in seconds, read from the file on first use; 0 when it can't be read. */
		public float seconds() {
			if (this.length[0] < 0) {
				try (InputStream in = this.open.open()) {
					byte[] all = in.readAllBytes();
					this.length[0] = RadioLibrary.seconds(all, all);
				} catch (IOException e) {
					Vettura.LOGGER.warn("Radio: the length of {} is not read: {}", this.title, e.toString());
					this.length[0] = 0;
				}
			}
			return this.length[0];
		}

		@Nullable
		public ResourceLocation cover() {
			return this.cover;
		}
	}

	public interface Opener {

		InputStream open() throws IOException;
	}

	public record Station(String id, String name, @Nullable ResourceLocation icon, List<Song> songs) {

		@Nullable
		public ResourceLocation icon() {
			return this.icon;
		}
	}

	/** The C418 tracks shipped with the game: sound path and title. */
	private static final String[][] C418 = {
			{"game/calm1", "Minecraft"}, {"game/calm2", "Clark"}, {"game/calm3", "Sweden"},
			{"game/hal1", "Subwoofer Lullaby"}, {"game/hal2", "Living Mice"}, {"game/hal3", "Haggstrom"},
			{"game/hal4", "Danny"}, {"game/nuance1", "Key"}, {"game/nuance2", "Oxygène"},
			{"game/piano1", "Dry Hands"}, {"game/piano2", "Wet Hands"}, {"game/piano3", "Mice on Venus"},
			{"game/creative/creative1", "Biome Fest"}, {"game/creative/creative2", "Blind Spots"},
			{"game/creative/creative3", "Haunt Muskie"}, {"game/creative/creative4", "Aria Math"},
			{"game/creative/creative5", "Dreiton"}, {"game/creative/creative6", "Taswell"},
			{"menu/menu1", "Mutation"}, {"menu/menu2", "Moog City 2"}, {"menu/menu3", "Beginning 2"},
			{"menu/menu4", "Floating Trees"}, {"game/nether/nether1", "Concrete Halls"},
			{"game/nether/nether2", "Dead Voxel"}, {"game/nether/nether3", "Warmth"},
			{"game/nether/nether4", "Ballad of the Cats"}, {"game/water/axolotl", "Axolotl"},
			{"game/water/dragon_fish", "Dragon Fish"}, {"game/water/shuniji", "Shuniji"},
			{"game/end/end", "The End"}, {"game/end/credits", "Alpha"}
	};

	/** Side of every picture texture, in pixels. */
	private static final int PICTURE = 256;

	@Nullable
	private static List<Station> stations;

	private static final List<ResourceLocation> textures = new ArrayList<>();

	private RadioLibrary() {
	}

	/** The stations, loaded on first use and then kept. */
	public static List<Station> stations() {
		if (stations == null) stations = load();
		return stations;
	}

	/** Releases the picture textures and drops the stations, so the next call loads them again. */
	public static void forget() {
		Minecraft mc = Minecraft.getInstance();
		for (ResourceLocation t : textures) mc.getTextureManager().release(t);
		textures.clear();
		stations = null;
	}

	// ---- loading -----------------------------------------------

	private static List<Station> load() {
		List<Station> out = new ArrayList<>();
		Minecraft mc = Minecraft.getInstance();
		ResourceManager resources = mc.getResourceManager();

		// the game's own C418 tracks that are present.
		List<Song> own = new ArrayList<>();
		for (String[] t : C418) {
			ResourceLocation file = ResourceLocation.fromNamespaceAndPath("minecraft", "sounds/music/" + t[0] + ".ogg");
			if (resources.getResource(file).isPresent())
				own.add(new Song(t[0], t[1], "C418", () -> resources.open(file), null, new float[] {-1}));
		}
		if (!own.isEmpty()) {
			ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("vettura", "textures/gui/radio_c418.png");
			out.add(new Station("minecraft:c418", "C418", picture(() -> resources.open(icon), true), own));
		}

		// resource packs: one station per folder, one song per OGG under {@code radio/<station>/}.
		Map<String, List<ResourceLocation>> found = new TreeMap<>();
		for (ResourceLocation r : resources.listResources("radio", p -> p.getPath().endsWith(".ogg")).keySet()) {
			String[] parts = r.getPath().split("/"); // radio / <station> / <song>.ogg
			if (parts.length != 3) continue;
			found.computeIfAbsent(r.getNamespace() + ":" + parts[1], k -> new ArrayList<>()).add(r);
		}
		List<String> ids = new ArrayList<>(found.keySet());
		ids.sort(Comparator.comparing((String k) -> !k.startsWith("vettura:")).thenComparing(k -> k)); // vettura's own first
		for (String id : ids) {
			String namespace = id.substring(0, id.indexOf(':'));
			String folder = id.substring(id.indexOf(':') + 1);
			String base = "radio/" + folder + "/";
			JsonObject json = json(() -> resources.open(ResourceLocation.fromNamespaceAndPath(namespace, base + "station.json")));
			List<Song> songs = new ArrayList<>();
			List<ResourceLocation> files = found.get(id);
			files.sort(Comparator.comparing(ResourceLocation::getPath));
			ResourceLocation icon = picture(first(resources, namespace, base + "station"), true);
			for (ResourceLocation file : files) {
				String name = file.getPath().substring(base.length(), file.getPath().length() - 4);
				Opener open = () -> resources.open(file);
				String[] named = named(json, name);
				// the length is read when it is first needed.
				songs.add(new Song(name, named[0], named[1], open,
						picture(first(resources, namespace, base + name), false), new float[] {-1}));
			}
			if (!songs.isEmpty())
				out.add(new Station(id, json != null && json.has("name") ? GsonHelper.getAsString(json, "name") : folder, icon, songs));
		}

		// folders under <game dir>/vettura/radio, one station each.
		Path root = mc.gameDirectory.toPath().resolve("vettura").resolve("radio");
		if (Files.isDirectory(root)) {
			try (Stream<Path> folders = Files.list(root)) {
				for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
					try {
						Station s = folder(folder);
						if (s != null) out.add(s);
					} catch (IOException e) {
						Vettura.LOGGER.warn("Radio: {} is not read, left out: {}", folder, e.toString());
					}
				}
			} catch (IOException e) {
				Vettura.LOGGER.warn("Radio: {} is not read: {}", root, e.toString());
			}
		}

		Vettura.LOGGER.info("Radio: {} station(s), {} song(s)", out.size(), out.stream().mapToInt(s -> s.songs().size()).sum());
		return List.copyOf(out);
	}

	@Nullable
	private static Station folder(Path folder) throws IOException {
		String name = folder.getFileName().toString();
		JsonObject json = json(() -> Files.newInputStream(folder.resolve("station.json")));
		Map<String, Path> files = new LinkedHashMap<>();
		try (Stream<Path> list = Files.list(folder)) {
			for (Path p : list.filter(Files::isRegularFile).sorted().toList())
				files.put(p.getFileName().toString().toLowerCase(Locale.ROOT), p);
		}
		List<Song> songs = new ArrayList<>();
		for (var e : files.entrySet()) {
			if (!e.getKey().endsWith(".ogg")) continue;
			Path file = e.getValue();
			String stem = file.getFileName().toString();
			stem = stem.substring(0, stem.length() - 4);
			// Reads only the head and tail of the file, not all of it.
			final float seconds;
			try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
				byte[] head = new byte[(int) Math.min(raf.length(), 8 * 1024)];
				byte[] tail = new byte[(int) Math.min(raf.length(), 64 * 1024)];
				raf.readFully(head);
				raf.seek(raf.length() - tail.length);
				raf.readFully(tail);
				seconds = seconds(head, tail);
			} catch (IOException ex) {
				Vettura.LOGGER.warn("Radio: {} is not read, left out: {}", file, ex.toString());
				continue; // a broken file does not drop the rest of its folder
			}
			String[] named = named(json, stem);
			songs.add(new Song(stem, named[0], named[1], () -> Files.newInputStream(file),
					picture(beside(files, stem.toLowerCase(Locale.ROOT)), false), new float[] {seconds}));
		}
		if (songs.isEmpty()) return null;
		return new Station("folder:" + name,
				json != null && json.has("name") ? GsonHelper.getAsString(json, "name") : name,
				picture(beside(files, "station"), true), songs);
	}

	/**
	 * Title and artist of a song: from station.json if it names the song,
	 * else from "artist - title" in the file name, else the file name with
	 * underscores as spaces and no artist.
	 */
	private static String[] named(@Nullable JsonObject json, String stem) {
		if (json != null && json.has("songs") && json.getAsJsonObject("songs").has(stem)) {
			JsonObject s = json.getAsJsonObject("songs").getAsJsonObject(stem);
			return new String[] {GsonHelper.getAsString(s, "title", stem), GsonHelper.getAsString(s, "artist", "")};
		}
		int dash = stem.indexOf(" - ");
		return dash > 0 ? new String[] {stem.substring(dash + 3).trim(), stem.substring(0, dash).trim()}
				: new String[] {stem.replace('_', ' '), ""};
	}

	@Nullable
	private static JsonObject json(Opener open) {
		try (InputStream in = open.open()) {
			return GsonHelper.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/** The first picture with this stem and a known extension among the resources. */
	@Nullable
	private static Opener first(ResourceManager resources, String namespace, String stem) {
		for (String ext : new String[] {".png", ".jpg", ".jpeg"}) {
			ResourceLocation r = ResourceLocation.fromNamespaceAndPath(namespace, stem + ext);
			if (resources.getResource(r).isPresent()) return () -> resources.open(r);
		}
		return null;
	}

	@Nullable
	private static Opener beside(Map<String, Path> files, String stem) {
		for (String ext : new String[] {".png", ".jpg", ".jpeg"}) {
			Path p = files.get(stem + ext);
			if (p != null) return () -> Files.newInputStream(p);
		}
		return null;
	}

	/**
	 * Crops the picture to a centred square, scales it to the picture size,
	 * cuts it round if asked, and registers it as a texture.
	 */
	@Nullable
	private static ResourceLocation picture(@Nullable Opener open, boolean round) {
		if (open == null) return null;
		try (InputStream in = open.open(); NativeImage read = NativeImage.read(in)) {
			int side = Math.min(read.getWidth(), read.getHeight());
			int x0 = (read.getWidth() - side) / 2, y0 = (read.getHeight() - side) / 2;
			NativeImage out = new NativeImage(PICTURE, PICTURE, false);
			read.resizeSubRectTo(x0, y0, side, side, out);
			if (round) {
				double c = (PICTURE - 1) / 2.0, r = PICTURE / 2.0;
				for (int y = 0; y < PICTURE; y++) for (int x = 0; x < PICTURE; x++) {
					double keep = Math.max(0, Math.min(1, r - Math.hypot(x - c, y - c)));
					int p = out.getPixelRGBA(x, y);
					int a = (int) (((p >>> 24) & 0xFF) * keep);
					out.setPixelRGBA(x, y, (p & 0xFFFFFF) | (a << 24));
				}
			}
			DynamicTexture texture = new DynamicTexture(out);
			texture.setFilter(true, false); // smooth scaling, no mipmaps
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vettura", "radio/picture_" + textures.size());
			Minecraft.getInstance().getTextureManager().register(id, texture);
			textures.add(id);
			return id;
		} catch (Exception e) {
			Vettura.LOGGER.warn("Radio: a picture is not read: {}", e.toString());
			return null;
		}
	}

	private static void touch(Resource resource) {
	}

	// ---- length of an OGG Vorbis file ----------------------------

	/**
	 * The playing time of an OGG Vorbis file, from its head and its tail:
	 * the granule position of the last page, divided by the sample rate
	 * from the Vorbis identification header.
	 */
	static float seconds(byte[] head, byte[] tail) throws IOException {
		int at = find(head, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (at < 0 || at + 16 > head.length) throw new IOException("not an OGG Vorbis file");
		long rate = le(head, at + 12, 4);
		int last = -1;
		byte[] page = "OggS".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = find(tail, page, 0); i >= 0; i = find(tail, page, i + 1))
			if (i + 14 <= tail.length) last = i;
		if (last < 0 || rate <= 0) throw new IOException("no page at its end");
		return (float) (le(tail, last + 6, 8) / (double) rate);
	}

	private static int find(byte[] in, byte[] what, int from) {
		search:
		for (int i = from; i <= in.length - what.length; i++) {
			for (int k = 0; k < what.length; k++) if (in[i + k] != what[k]) continue search;
			return i;
		}
		return -1;
	}

	private static long le(byte[] in, int at, int bytes) {
		long v = 0;
		for (int k = bytes - 1; k >= 0; k--) v = (v << 8) | (in[at + k] & 0xFF);
		return v;
	}

	// ---- lookup --------------------------------------------------

	@Nullable
	public static Station station(String id) {
		for (Station s : stations()) if (s.id().equals(id)) return s;
		return null;
	}

	public static int find(Station s, String key) {
		for (int i = 0; i < s.songs().size(); i++) if (s.songs().get(i).key().equals(key)) return i;
		return -1;
	}

	/** The time as minutes:seconds. */
	public static String clock(double seconds) {
		int s = Math.max(0, (int) Math.round(seconds));
		return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
	}
}
