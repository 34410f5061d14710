// Writes the game's data files /ojp, /ojd, /oje and /ojm into src/main/resources from the tables
// below. Run from the project's root: java tools/MakeData.java
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeData {
    static final int GLOBAL = 240;

    // Images 0..22 as width, height, colours (RGB); the tile sheet has one colour per 16x16 tile.
    static final int[][] IMAGES = {
        {64, 32, 0x3b80c7},            // 0 first splash
        {64, 32, 0xc7803b},            // 1 second splash
        {96, 80, 0xd8c090},            // 2 menu frame sheet, wide enough to back the battle commands
        {120, 38, 0xc02020},           // 3 hero, 8 cells of 15 px
        {21, 99, 0x2040a0},            // 4 objects: 3 frames of 21x33
        {96, 16, 0x40a040, 0xc8b070, 0x707070, 0x3060d0, 0x8b4513, 0x30c0c0}, // 5 tiles 0..5
        {1, 1, 0},                     // 6 unused
        {16, 112, 0xffff00},           // 7 list cursor
        {16, 9, 0xffff00},             // 8 menu cursor
        {24, 96, 0xc02020},            // 9 battle image of party member 0 (frame 0)
        {24, 96, 0xa02080},            // 10 battle image of party member 1 (frame 1)
        {24, 72, 0x806020},            // 11 bandit (frame 2)
        {24, 72, 0x602060},            // 12 bully (frame 3)
        {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, // 13..16 unused
        {26, 45, 0xffffff},            // 17 skill effects
        {80, 32, 0xffa000},            // 18
        {104, 22, 0xff4000},           // 19
        {16, 16, 0x00c0ff},            // 20
        {56, 28, 0x80ff80},            // 21
        {38, 20, 0xff80ff},            // 22
    };
    // Palette patch index to image index: patches 0-5, 7, 8 and the battle images' own, 34-39 the
    // effect icons. Other patch indexes are empty entries.
    static final int[][] PATCHES = {
        {0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {7, 7}, {8, 8},
        {9, 9}, {10, 10}, {11, 11}, {12, 12},
        {34, 17}, {35, 18}, {36, 19}, {37, 20}, {38, 21}, {39, 22},
    };
    static final int PATCH_COUNT = 40;

    // Texts: owner, id, text. Item names are "description/nname".
    static final Object[][] TEXTS = {
        {GLOBAL, 0, "乌衣巷少年方夜儒，\n听闻城中多事，\n决意出门闯荡江湖。\n【按右软键进入游戏】"},
        {GLOBAL, 1, "【操作】\n方向键：行走\n走向人物：交谈\n走向敌人：战斗\n走向店铺：买卖\n确定键：翻页\n左软键：菜单\n右软键：状态\n战斗中：\n1键、3键快速用药\n【按右软键返回】"},
        {GLOBAL, 2, "本游戏为学习之作，\n由一个小工作室制作，\n谢谢游玩。"},
        {GLOBAL, 3, "江湖路远，后会有期。\n全剧终。"},
        {GLOBAL, 10, "恢复五十点体力/n金创药"},
        {GLOBAL, 11, "恢复三十点内力/n回气丹"},
        {GLOBAL, 12, "普通的铁剑/n铁剑"},
        {GLOBAL, 13, "锋利的钢刀/n钢刀"},
        {GLOBAL, 14, "空/n空"},
        {GLOBAL, 15, "空/n空"},
        {GLOBAL, 16, "结实的布衣/n布衣"},
        {GLOBAL, 17, "只有女子能穿/n罗裙"},
        {GLOBAL, 18, "空/n空"},
        {GLOBAL, 19, "空/n空"},
        {GLOBAL, 20, "恢复一百点体力/n大还丹"},
        {GLOBAL, 21, "增加体力上限/n玉佩"},
        {GLOBAL, 22, "空/n空"},
        {GLOBAL, 23, "恢复四十点内力/n聚气散"},
        {GLOBAL, 24, "故人所留/n信物"},
        {GLOBAL, 25, "空/n空"},
        {GLOBAL, 26, "恢复三成体力/n小还丹"},
        {GLOBAL, 27, "增加一成体力上限/n护身符"},
        {GLOBAL, 103, "恢复六十八点体力/n回春术"},
        {GLOBAL, 104, "攻击一个敌人/n破风剑"},
        {GLOBAL, 105, "攻击全部敌人/n落雨剑"},
        {GLOBAL, 106, "重击一个敌人/n惊雷剑"},
        {GLOBAL, 107, "重击全部敌人/n烈火剑"},
        {GLOBAL, 108, "绝击一个敌人/n寒冰剑"},
        {GLOBAL, 109, "绝击全部敌人/n天罡剑"},
        {GLOBAL, 110, "方夜儒"},
        {GLOBAL, 111, "同伴"},
        {GLOBAL, 112, "山贼"},
        {GLOBAL, 113, "恶霸"},
        {1, 60, "杂货铺"},
        {1, 120, "又是一个晴天。听说巷子东头不太平，去看看吧。"},
        {1, 121, "王伯：少侠，巷里有山贼出没，千万当心。杂货铺可以买药。"},
        {2, 60, "机关甲"},
        {2, 61, "机关乙"},
        {2, 62, "告示"},
        {2, 63, "终点"},
        {2, 120, "安平县城"},
        {2, 121, "李捕头：县城里最近怪事不断。"},
        {2, 122, "告示：此处另有消息。"},
    };

    // Items by inventory slot: text id, price, effect1, effect2 (see GameCanvas.useItem).
    static final int[][] ITEMS = {
        {10, 40, 0x80, 50},   // 0 HP potion, +50
        {11, 40, 0xa0, 30},   // 1 MP potion, +30
        {12, 200, 0x0c, 20},  // 2 weapon
        {13, 400, 0x0c, 40},  // 3 weapon
        {14, 0, 0, 0},        // 4
        {15, 0, 0, 0},        // 5
        {16, 120, 0x2c, 30},  // 6 armour
        {17, 120, 0x24, 30},  // 7 armour only member 1 may wear
        {18, 0, 0, 0},        // 8
        {19, 0, 0, 0},        // 9
        {20, 100, 0x80, 100}, // 10 HP potion, quick-use key 1
        {21, 300, 0x0c, 0},   // 11 treasure, +10% max HP
        {22, 0, 0, 0},        // 12
        {23, 80, 0xa0, 40},   // 13 MP potion, quick-use key 3
        {24, 0, 0x0c, 0},     // 14 treasure that can't be traded
        {25, 0, 0, 0},        // 15
        {26, 60, 0x1c, 30},   // 16 HP potion, 30% of max HP
        {27, 300, 0x6c, 0},   // 17 charm for equipment slot 3, +10% max HP (GameCanvas.levelUp)
    };
    // Battle frames: width, height (image 9 + frame index).
    static final int[][] FRAMES = {{24, 32}, {24, 32}, {24, 24}, {24, 24}};
    // Enemy table: name text id, level, frame (image 9 + frame, patch 9 + frame). Entries 0 and 1
    // are the party.
    static final int[][] ENEMIES = {{110, 1, 0}, {111, 1, 1}, {112, 1, 2}, {113, 1, 3}};

    // Maps by index: layer, minX, minY, maxX, maxY, default tile. Map 0 is unused.
    static final int[][] MAPS = {{0, 0, 0, 15, 15, 0}, {0, 0, 0, 15, 15, 0}, {1, 0, 0, 15, 15, 0}};
    // Entry points: facing (0 down, 1 left, 2 right, 3 up), area, map, x, y.
    static final int[][] ENTRIES = {{0, 0, 1, 3, 3}, {2, 0, 2, 1, 7}, {1, 1, 1, 14, 7}};
    // Entry scripts: area, map, event types.
    static final int[][] ENTRY_SCRIPTS = {{0, 1, 1}, {0, 2, 21, 20}};
    // Trigger zones: owner, x, y, width - 1, height - 1, event types.
    static final int[][] ZONES = {
        {1, 6, 4, 0, 0, 2}, {1, 10, 4, 0, 0, 3}, {1, 12, 4, 0, 0, 4}, {1, 3, 8, 0, 0, 5},
        {1, 6, 8, 0, 0, 6}, {1, 9, 8, 0, 0, 7}, {1, 15, 8, 0, 0, 8},
        {2, 6, 5, 0, 0, 22}, {2, 4, 10, 0, 0, 23}, {2, 6, 10, 0, 0, 24}, {2, 10, 5, 0, 0, 25, 26},
        {2, 12, 10, 0, 0, 27}, {2, 0, 8, 0, 0, 28},
    };
    // Events: owner, type, kind, flags, then map frame, row, col when flags & 2, then the payload
    // in file order. Map frame: 0x40 | n object frame n, n tile n, 0xc0 | id text label.
    static final int[][] EVENTS = {
        {1, 1, 2, 0, 0x40, 120},                       // entry dialog, hero face
        {1, 2, 2, 2, 0x40, 4, 6, 0x00, 121},           // NPC with a face
        {1, 3, 3, 2, 0x41, 4, 10, 2, 5, 0x09, 1, 0},   // two bandits: 40 silver and a potion
        {1, 4, 3, 34, 0x42, 4, 12, 3, 10, 0x01, 1, 1}, // one bully: 80 silver and a potion, hidden once beaten
        {1, 5, 15, 2, 0xc0 | 60, 8, 3, 6, 0, 2, 6, 14, 10, 13}, // shop
        {1, 6, 5, 34, 4, 8, 6, 3, 3, 1, 1, 99, 11, 17}, // chest: 300 silver, a treasure and a charm
        {1, 7, 12, 2, 5, 8, 9},                        // restore point
        {1, 8, 4, 0, 0x01, 0, 2},                      // to map 2, wipe style 1
        {2, 20, 17, 0, 120},                           // caption
        {2, 21, 16, 0, 0},                             // white flash
        {2, 22, 2, 2, 0x40, 5, 6, 0x00, 121},          // NPC that the two switches hide and show
        {2, 23, 19, 2, 0xc0 | 60, 10, 4, 1, 2, 22},    // hide type 22
        {2, 24, 19, 2, 0xc0 | 61, 10, 6, 9, 2, 22},    // show type 22
        {2, 25, 2, 0, 0xc0, 122},                      // dialog the check hides
        {2, 26, 21, 2, 0xc0 | 62, 5, 10, 25},          // download-site check
        {2, 27, 20, 2, 0xc0 | 63, 10, 12, 0},          // game end
        {2, 28, 4, 0, 0x03, 1, 1},                     // back to map 1 area 1, wipe style 3
    };

    // Map layers, a character a cell: '.' grass, '=' road, '#' wall, '~' water.
    static final String TILE_CHARS = ".=#~";
    static final int[] WALKABLE = {0, 1};
    static final String[][] LAYERS = {{
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#===============",
        "#..............#",
        "#..............#",
        "#.~~~.....###..#",
        "#.~~~.....###..#",
        "#.~~~..........#",
        "#..............#",
        "################",
    }, {
        "################",
        "#..............#",
        "#..............#",
        "#..###.........#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "===============#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#.......~~~~...#",
        "#.......~~~~...#",
        "#..............#",
        "################",
    }};

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        write(dir + "/ojp", imagePack());
        write(dir + "/ojd", texts());
        write(dir + "/oje", events());
        write(dir + "/ojm", layers());
    }

    static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    static byte[] imagePack() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        byte[][] pngs = new byte[IMAGES.length][];
        for (int i = 0; i < IMAGES.length; i++) {
            pngs[i] = png(IMAGES[i]);
        }
        for (int p = 0; p < PATCH_COUNT; p++) {
            entries.add(new byte[0]);
        }
        for (int[] patch : PATCHES) {
            // The PLTE chunk's data starts at byte 41: signature 8, IHDR 25, length 4, type 4.
            int[] image = IMAGES[patch[1]];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);
            b.write(41);
            b.write(pngs[patch[1]], 41, (image.length - 2) * 3 + 4);
            entries.set(patch[0], b.toByteArray());
        }
        for (byte[] png : pngs) {
            entries.add(png);
        }
        return pack(entries, PATCH_COUNT);
    }

    // The layout /ojp and /ojm share: 3 ignored bytes, the entry count, one more byte, a two-byte
    // size per entry, then every entry after an ignored byte.
    static byte[] pack(List<byte[]> entries, int fifthByte) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[3]);
        out.write(entries.size());
        out.write(fifthByte);
        for (byte[] e : entries) {
            short2(out, e.length);
        }
        for (byte[] e : entries) {
            out.write(0);
            out.write(e);
        }
        return out.toByteArray();
    }

    // An 8-bit indexed PNG; with several colours each 16-pixel column block takes the next one.
    static byte[] png(int[] image) throws IOException {
        int w = image[0], h = image[1], colours = image.length - 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int4(ihdr, w);
        int4(ihdr, h);
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        for (int c = 0; c < colours; c++) {
            int rgb = image[2 + c];
            plte.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        chunk(out, "PLTE", plte.toByteArray());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(Math.min(x / 16, colours - 1));
                }
            }
        }
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int4(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int4(out, (int) crc.getValue());
    }

    static byte[] texts() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[3]);
        short2(out, TEXTS.length);
        for (Object[] t : TEXTS) {
            out.write((Integer) t[0]);
        }
        for (Object[] t : TEXTS) {
            out.write(((String) t[2]).length());
        }
        // One block per run of consecutive ids of one owner.
        for (int i = 0; i < TEXTS.length; ) {
            int n = 1;
            while (i + n < TEXTS.length && TEXTS[i + n][0].equals(TEXTS[i][0])
                    && (Integer) TEXTS[i + n][1] == (Integer) TEXTS[i][1] + n) {
                n++;
            }
            short2(out, (Integer) TEXTS[i][1]);
            out.write(n);
            for (int k = i; k < i + n; k++) {
                for (char c : ((String) TEXTS[k][2]).toCharArray()) {
                    if (c >= 0x80 && c < 0x800) {
                        throw new IllegalArgumentException("character the loader can't rebuild: " + c);
                    }
                    out.write((c & 0xff) ^ 0x80);
                    out.write((c >> 8) ^ 0x80);
                }
            }
            i += n;
        }
        return out.toByteArray();
    }

    static byte[] events() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[3]);
        short2(out, ZONES.length);
        int owner = -1;
        for (int i = 0; i < ZONES.length; i++) {
            int[] z = ZONES[i];
            if (z[0] != owner) {
                owner = z[0];
                out.write(owner);
                out.write(runLength(ZONES, i));
            }
            out.write(new byte[] {(byte) z[1], (byte) z[2], (byte) (z[3] << 4 | z[4]), (byte) (z.length - 5)});
            for (int k = 5; k < z.length; k++) {
                out.write(z[k]);
            }
        }
        out.write(MAPS.length);
        for (int[] m : MAPS) {
            for (int v : m) {
                out.write(v);
            }
        }
        out.write(ENTRIES.length);
        for (int[] e : ENTRIES) {
            out.write(new byte[] {(byte) (e[0] << 5 | e[1]), (byte) e[2], (byte) e[3], (byte) e[4]});
        }
        out.write(ENTRY_SCRIPTS.length);
        for (int[] s : ENTRY_SCRIPTS) {
            out.write(s.length);
            for (int v : s) {
                out.write(v);
            }
        }
        out.write(ITEMS.length);
        for (int[] item : ITEMS) {
            short2(out, item[0]);
            out.write(new byte[] {(byte) (item[1] / 1024), (byte) (item[1] % 1024 / 4), (byte) item[2], (byte) item[3]});
        }
        out.write(FRAMES.length);
        for (int[] f : FRAMES) {
            out.write(f[0]);
            out.write(f[1]);
        }
        out.write(ENEMIES.length);
        for (int[] e : ENEMIES) {
            short2(out, e[0]);
            out.write(e[1]);
            short2(out, e[2] << 10 | (9 + e[2]));
        }
        // Each event gets a type run of its own: its type and a count of 1.
        short2(out, EVENTS.length);
        owner = -1;
        for (int i = 0; i < EVENTS.length; i++) {
            int[] e = EVENTS[i];
            if (e[0] != owner) {
                owner = e[0];
                out.write(owner);
                out.write(runLength(EVENTS, i));
            }
            out.write(e[1]);
            out.write(1);
            for (int k = 2; k < e.length; k++) {
                out.write(e[k]);
            }
        }
        return out.toByteArray();
    }

    static int runLength(int[][] rows, int from) {
        int n = 0;
        while (from + n < rows.length && rows[from + n][0] == rows[from][0]) {
            n++;
        }
        return n;
    }

    static byte[] layers() throws IOException {
        List<byte[]> data = new ArrayList<>();
        for (String[] rows : LAYERS) {
            int w = rows[0].length(), h = rows.length;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(w);
            b.write(h);
            b.write(new byte[] {0, (byte) (w * h >> 8), (byte) (w * h)});
            b.write(0);
            b.write(WALKABLE.length);
            for (int t : WALKABLE) {
                b.write(t);
            }
            b.write(new byte[] {0, 0, 0});
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    b.write(TILE_CHARS.indexOf(c));
                }
            }
            data.add(b.toByteArray());
        }
        return pack(data, 0);
    }

    static void short2(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    static void int4(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
