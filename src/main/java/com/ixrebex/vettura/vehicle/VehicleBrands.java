/*
 * Maps any written form of a vehicle maker's name to a stable lowercase id, and maps ids back to
 * display names. Every spelling goes through key(), which decomposes accents, keeps only letters
 * and digits and lower-cases them, so "Mercedes-Benz", "mercedes benz" and "MERCEDES_BENZ" all
 * become "mercedesbenz". The static block fills the built-in IDS and NAMES tables once, at class
 * load. add() writes only to the separate ADDED tables. id() and name() check the built-in tables
 * first, so a runtime entry can never shadow a built-in spelling, and clearAdded() empties the
 * runtime tables without touching the built-ins.
 */
package com.ixrebex.vettura.vehicle;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Vehicle brand / manufacturer registry — one maker ↔ one id.
 *
 * The built-in table ships English display names plus endonyms and common
 * aliases; any of them resolves to the maker's id. Brands not built in can be
 * registered at runtime with {@link #add} and dropped again with
 * {@link #clearAdded}.
 */
public final class VehicleBrands {
    /**
     * Maps a lookup key from key() to a built-in maker id, and covers each maker's id, display
     * name and aliases; put() overwrites, so if two maker() calls share a key, the later maker
     * owns it.
     */
    private static final Map<String, String> IDS = new HashMap<>();
    /**
     * Maps a built-in id to its display name; its key set is the set of built-in ids, and add()
     * refuses to reuse any of them.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Maps runtime keys to added ids; unlike IDS, the first add() that claims a key keeps it,
     * because add() uses putIfAbsent.
     */
    private static final Map<String, String> ADDED_IDS = new HashMap<>();
    /**
     * Maps an added id to its trimmed display name; its key set supplies the runtime half of ids()
     * and blocks duplicate add() calls.
     */
    private static final Map<String, String> ADDED_NAMES = new HashMap<>();

    static {
        // Each call registers one maker: the id, then the display name, then any aliases, all
        // folded through key(); the order of calls only matters where two makers share a key.
        maker("halstead", "Halstead");
        maker("mercedes_benz", "Mercedes-Benz", "mercedes", "benz", "mb", "merc", "mercedesamg", "amg",
                "奔驰", "梅赛德斯","梅赛德斯奔驰","賓士");
        maker("bmw", "BMW", "宝马","寶馬", "bayerischemotorenwerke");
        maker("audi", "Audi", "奥迪","奧迪");
        maker("volkswagen", "Volkswagen", "vw", "大众","福斯");
        maker("porsche", "Porsche", "保时捷","保時捷");
        maker("toyota", "Toyota", "丰田","豐田");
        maker("lexus", "Lexus", "雷克萨斯","凌志");
        maker("honda", "Honda", "本田");
        maker("acura", "Acura", "讴歌");
        maker("nissan", "Nissan", "日产","日產","尼桑");
        maker("infiniti", "Infiniti", "英菲尼迪");
        maker("mazda", "Mazda", "马自达","馬自達");
        maker("subaru", "Subaru", "斯巴鲁","速霸陸");
        maker("mitsubishi", "Mitsubishi", "三菱");
        maker("suzuki", "Suzuki", "铃木","鈴木");
        maker("ford", "Ford", "福特");
        maker("chevrolet", "Chevrolet", "chevy", "雪佛兰","雪佛蘭");
        maker("dodge", "Dodge", "道奇");
        maker("jeep", "Jeep", "吉普");
        maker("cadillac", "Cadillac", "凯迪拉克","凱迪拉克");
        maker("gmc", "GMC");
        maker("tesla", "Tesla", "特斯拉");
        maker("ferrari", "Ferrari", "法拉利");
        maker("lamborghini", "Lamborghini", "lambo", "兰博基尼","藍寶堅尼");
        maker("maserati", "Maserati", "玛莎拉蒂","瑪莎拉蒂");
        maker("alfa_romeo", "Alfa Romeo", "alfa", "阿尔法罗密欧","愛快羅密歐");
        maker("fiat", "Fiat", "菲亚特","飛雅特");
        maker("mclaren", "McLaren", "迈凯伦","麥拉倫","迈凯轮");
        maker("aston_martin", "Aston Martin", "aston", "阿斯顿马丁","奧斯頓馬丁");
        maker("bentley", "Bentley", "宾利","賓利");
        maker("rolls_royce", "Rolls-Royce", "rr", "rolls", "劳斯莱斯","勞斯萊斯");
        maker("jaguar", "Jaguar", "捷豹");
        maker("land_rover", "Land Rover", "rangerover", "路虎","荒原路華");
        maker("mini", "MINI");
        maker("lotus", "Lotus", "路特斯","莲花","蓮花");
        maker("bugatti", "Bugatti", "布加迪");
        maker("koenigsegg", "Koenigsegg", "柯尼塞格");
        maker("pagani", "Pagani", "帕加尼");
        maker("volvo", "Volvo", "沃尔沃","富豪");
        maker("peugeot", "Peugeot", "标致","寶獅");
        maker("renault", "Renault", "雷诺","雷諾");
        // NFD splits the diaeresis into a separate combining mark, which key() discards, so both
        // "Citroën" and "citroen" key to "citroen".
        maker("citroen", "Citroën", "雪铁龙","雪鐵龍");
        maker("hyundai", "Hyundai", "现代","現代");
        maker("kia", "Kia", "起亚","起亞");
        maker("lada", "Lada", "vaz", "avtovaz", "拉达");
        maker("byd", "BYD", "比亚迪","比亞迪");
        maker("hongqi", "Hongqi", "红旗","紅旗");
        maker("geely", "Geely", "吉利");
        maker("nio", "NIO", "蔚来","蔚來");
        maker("xiaomi", "Xiaomi", "小米");
        maker("wuling", "Wuling", "五菱");
        maker("opel", "Opel", "欧宝");
        maker("vauxhall", "Vauxhall", "沃克斯豪尔");
        maker("skoda", "Škoda", "斯柯达");
        maker("seat", "SEAT", "西雅特");
        maker("cupra", "Cupra", "库普拉");
        maker("dacia", "Dacia", "达契亚");
        maker("saab", "Saab", "萨博");
        maker("smart", "smart", "精灵");
        maker("alpine", "Alpine");
        maker("ds_automobiles", "DS Automobiles", "ds", "谛艾仕");
        maker("lancia", "Lancia", "蓝旗亚");
        maker("abarth", "Abarth", "阿巴斯");
        maker("polestar", "Polestar", "极星");
        maker("mg", "MG", "morrisgarages", "名爵");
        maker("rimac", "Rimac", "里马克");
        maker("maybach", "Maybach", "mercedesmaybach", "迈巴赫");
        maker("tvr", "TVR");
        maker("morgan", "Morgan", "摩根");
        maker("caterham", "Caterham", "卡特汉姆");
        maker("de_tomaso", "De Tomaso", "德托马索");
        maker("spyker", "Spyker", "世爵");
        maker("trabant", "Trabant", "特拉贝特");
        maker("chrysler", "Chrysler", "克莱斯勒");
        maker("ram", "Ram", "ramtrucks", "公羊");
        maker("buick", "Buick", "别克");
        maker("lincoln", "Lincoln", "林肯");
        maker("pontiac", "Pontiac", "庞蒂亚克");
        maker("oldsmobile", "Oldsmobile", "奥兹莫比尔");
        maker("plymouth", "Plymouth", "普利茅斯");
        maker("hummer", "Hummer", "悍马");
        maker("mercury", "Mercury", "水星");
        maker("rivian", "Rivian");
        maker("lucid", "Lucid", "lucidmotors");
        maker("shelby", "Shelby", "shelbyamerican", "谢尔比");
        maker("delorean", "DeLorean", "dmc", "德罗宁");
        maker("hennessey", "Hennessey", "轩尼诗");
        maker("saleen", "Saleen", "赛麟");
        maker("am_general", "AM General");
        maker("daihatsu", "Daihatsu", "大发");
        maker("isuzu", "Isuzu", "五十铃");
        maker("datsun", "Datsun", "达特桑");
        maker("scion", "Scion", "赛恩");
        maker("hino", "Hino", "日野");
        maker("genesis", "Genesis", "捷尼赛思");
        maker("ssangyong", "SsangYong", "kgm", "双龙");
        maker("chery", "Chery", "奇瑞");
        maker("great_wall", "Great Wall", "gwm", "greatwallmotor", "长城");
        maker("haval", "Haval", "哈弗");
        maker("tank", "Tank", "坦克");
        maker("changan", "Changan", "长安");
        maker("roewe", "Roewe", "荣威");
        maker("gac", "GAC", "trumpchi", "广汽", "传祺");
        maker("dongfeng", "Dongfeng", "东风");
        maker("faw", "FAW", "一汽", "解放");
        maker("baic", "BAIC", "北汽", "北京汽车");
        maker("li_auto", "Li Auto", "lixiang", "理想");
        maker("xpeng", "XPeng", "小鹏");
        maker("zeekr", "Zeekr", "极氪");
        maker("lynk_co", "Lynk & Co", "lynk", "领克");
        maker("leapmotor", "Leapmotor", "零跑");
        maker("aito", "AITO", "问界");
        maker("denza", "Denza", "腾势");
        maker("yangwang", "Yangwang", "仰望");
        maker("avatr", "Avatr", "阿维塔");
        maker("jetour", "Jetour", "捷途");
        // Cyrillic aliases pass through the same folding; Character.toLowerCase also lowers
        // Cyrillic capitals, so an upper-case spelling keys the same as a lower-case one.
        maker("uaz", "UAZ", "瓦滋", "уаз");
        maker("gaz", "GAZ", "volga", "嘎斯", "伏尔加", "газ");
        maker("moskvitch", "Moskvitch", "莫斯科人", "москвич");
        maker("zil", "ZiL", "吉尔", "зил");
        maker("kamaz", "KamAZ", "卡玛斯", "камаз");
        maker("tata", "Tata", "tatamotors", "塔塔");
        maker("mahindra", "Mahindra", "马恒达");
        maker("maruti_suzuki", "Maruti Suzuki", "maruti");
        maker("holden", "Holden", "霍顿");
        maker("vinfast", "VinFast");
        maker("scania", "Scania", "斯堪尼亚");
        maker("man", "MAN", "mantruck", "曼恩");
        maker("iveco", "Iveco", "依维柯");
        maker("daf", "DAF", "达夫");
        maker("kenworth", "Kenworth", "肯沃斯");
        maker("peterbilt", "Peterbilt", "彼得比尔特");
        maker("mack", "Mack", "macktrucks", "马克");
        maker("freightliner", "Freightliner", "福莱纳");
        maker("international", "International", "internationaltrucks", "navistar", "万国");
        maker("western_star", "Western Star", "西星");
        maker("tatra", "Tatra", "太脱拉");
        maker("ducati", "Ducati", "杜卡迪");
        maker("yamaha", "Yamaha", "yamahamotor", "雅马哈");
        maker("kawasaki", "Kawasaki", "川崎");
        maker("harley_davidson", "Harley-Davidson", "harley", "哈雷", "哈雷戴维森");
        maker("ktm", "KTM");
        maker("triumph", "Triumph", "凯旋");
        maker("aprilia", "Aprilia", "阿普利亚");
        maker("vespa", "Vespa", "韦士柏");
        maker("piaggio", "Piaggio", "比亚乔");
        maker("royal_enfield", "Royal Enfield", "皇家恩菲尔德");
        maker("indian", "Indian", "indianmotorcycle", "印第安");
        maker("mv_agusta", "MV Agusta", "奥古斯塔");
        maker("husqvarna", "Husqvarna", "胡斯瓦纳");
        maker("john_deere", "John Deere", "deere", "约翰迪尔");
        maker("caterpillar", "Caterpillar", "cat", "卡特彼勒");
        maker("komatsu", "Komatsu", "小松");
        maker("jcb", "JCB", "杰西博");
        maker("kubota", "Kubota", "久保田");
        maker("new_holland", "New Holland", "纽荷兰");
        maker("case_ih", "Case IH", "case", "凯斯");
        maker("claas", "Claas", "科乐收");
        maker("fendt", "Fendt", "芬特");
        maker("massey_ferguson", "Massey Ferguson", "麦赛福格森");
        maker("liebherr", "Liebherr", "利勃海尔");
    }

    private VehicleBrands() {
    }

    /**
     * Registers one built-in maker and is called only from the static initializer. The id itself
     * is keyed too, so id("mercedes_benz") resolves through the key "mercedesbenz", the same key
     * as the display name.
     */
    private static void maker(String id, String name, String... aliases) {
        NAMES.put(id, name);
        IDS.put(key(id), id);
        IDS.put(key(name), id);
        for (String alias : aliases) {
            IDS.put(key(alias), id);
        }
    }

    /** Lookup key: decomposed, lower-cased, letters and digits only. */
    private static String key(String written) {
        StringBuilder out = new StringBuilder();
        // NFD splits precomposed letters into a base letter plus combining marks, and the marks
        // are neither letters nor digits, so the loop drops them; for example, "Škoda" becomes
        // "skoda".
        String plain = Normalizer.normalize(written, Normalizer.Form.NFD);
        // Walks by code point rather than by char, so characters stored as surrogate pairs are
        // tested and kept whole instead of as two halves.
        for (int i = 0; i < plain.length(); ) {
            int c = plain.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetterOrDigit(c)) {
                // Spaces, hyphens, underscores, ampersands and other punctuation are dropped here,
                // so "Lynk & Co" keys to "lynkco" and "Rolls-Royce" keys to "rollsroyce".
                out.appendCodePoint(Character.toLowerCase(c));
            }
        }
        return out.toString();
    }

    /**
     * Forgets every runtime-added maker, which frees their ids for a new add(); built-in entries
     * stay untouched.
     */
    public static void clearAdded() {
        ADDED_IDS.clear();
        ADDED_NAMES.clear();
    }

    /**
     * Returns false and changes nothing when the id is not 1 to 32 lowercase letters, digits or
     * underscores, when the name is blank, or when the id is already built in or added. A key that
     * IDS already holds is still stored but never reached, because id() checks IDS first:
     * add("vw_classic", "Volkswagen", ...) succeeds, yet id("Volkswagen") still gives
     * "volkswagen".
     */
    public static boolean add(String id, String name, Iterable<String> aliases) {
        if (!id.matches("[a-z0-9_]{1,32}") || name.isBlank() || NAMES.containsKey(id) || ADDED_NAMES.containsKey(id)) {
            return false;
        }
        // Stored trimmed, so name() returns the name without surrounding whitespace; the key is
        // the same either way, since key() drops whitespace.
        ADDED_NAMES.put(id, name.trim());
        // putIfAbsent keeps the first added maker's claim on a shared key, so a later add() with
        // an overlapping alias cannot take it over.
        ADDED_IDS.putIfAbsent(key(id), id);
        ADDED_IDS.putIfAbsent(key(name), id);
        for (String alias : aliases) {
            ADDED_IDS.putIfAbsent(key(alias), id);
        }
        return true;
    }

    /**
     * Folds the input with key() and then tries the built-in table before the added one; for
     * example, id("Rolls Royce") gives "rolls_royce", and an unknown spelling gives null.
     */
    @Nullable
    public static String id(String written) {
        String key = key(written);
        String id = IDS.get(key);
        return id != null ? id : ADDED_IDS.get(key);
    }

    /** Built-in maker ids followed by added ones. */
    public static List<String> ids() {
        // Builds a new list on each call, so callers may change it freely; the HashMap key sets
        // have no defined order, so ids within each group come in no particular order.
        List<String> all = new ArrayList<>(NAMES.keySet());
        all.addAll(ADDED_NAMES.keySet());
        return all;
    }

    /**
     * Looks the id up exactly as given, with no key() folding, so name("Mercedes_Benz") returns
     * null while name("mercedes_benz") returns "Mercedes-Benz".
     */
    @Nullable
    public static String name(String id) {
        String name = NAMES.get(id);
        return name != null ? name : ADDED_NAMES.get(id);
    }
}
