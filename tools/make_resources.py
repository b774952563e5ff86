#!/usr/bin/env python3
"""Writes every game resource into src/main/resources.

Run: python3 tools/make_resources.py   (deterministic: the same files every time)

Files written:
  lang.txt        191 strings, each a 2-byte big-endian length and the ASCII text (readUTF form)
  short.bin       2607 big-endian int16: sprite frame records, quarter sine table, script table
  char.bin        5475 signed bytes: level data laid out as GameCanvas' offset/count tables say
  level_N.map     story maps (N = world + 1), sm_N.map challenge maps (N = challenge + 1)
  *.png           flat-colour placeholder sheets and 256x128 tile sheets
  *.wav, theme.mid  short silent sounds
Coordinates below are map tiles (16 px). Offsets are the indexes the game code reads.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ----------------------------------------------------------------------------------------------
# lang.txt: string id -> text. Ids not listed are empty. Everything except 32, 58, 59 and 188
# is shown upper-cased by the game. Message-box lines stay within 18 characters.
# ----------------------------------------------------------------------------------------------
STRINGS = {
    0: 'SELECT', 1: 'QUIT GAME?', 2: 'USE', 3: 'GRAB',
    5: 'NEW GAME', 6: 'CONTINUE', 7: 'STORY', 8: 'CHALLENGES', 9: 'MENU', 10: 'GAME MODE',
    11: 'PLAY', 12: 'OPTIONS', 13: 'HIGH SCORES', 14: 'HELP', 15: 'ABOUT', 16: 'EXIT',
    17: 'SCORE', 19: 'BACK', 20: 'YES', 21: 'NO', 22: 'CONTINUE',
    24: 'PAUSED', 25: 'RESUME', 26: 'QUIT', 27: 'QUIT', 28: 'QUIT', 29: 'ARE YOU SURE?',
    30: 'SOUND ON', 31: 'SOUND OFF',
    32: 'Thank you for playing!',
    34: 'A SMALL ACTION GAME', 35: 'VERSION',
    36: 'WELL DONE!', 37: 'CHECKPOINT', 38: 'FIGHT!',
    56: 'PAUSE', 57: 'LOADING',
    58: 'Your story begins here.\n\nFind the way out of four areas. Beat the guards, '
        'pick up coins, open gates and break walls.\n\nPress Fire or the left soft key to '
        'start, or the right soft key to go back.',
    59: 'Arrow keys or 2, 4, 6, 8: walk.\n\nNormal form:\nFire or 5 on a plate: use it. '
        'Some plates take a coin.\n\nStrong form (you change in a fight):\nFire or 5: punch.\n'
        'Left soft key: lift an object.\nFire or left soft key: throw it.\n\n'
        'Fire or 5: next page of a text.\nRight soft key: pause.\n\n'
        'Walk over items to take them. The small item by a gate turns you back to normal.\n\n'
        'Health:\nThe bar at the top shows your health. Hits from guards, shots and '
        'flames take some of it. A health item fills it up again.\n\n'
        'Coins:\nThe number beside the bar counts your coins. Gates and plates may take one.\n\n'
        'Fights:\nWalking into a hall shuts it. Beat every guard to open it again.\n\n'
        'Checkpoints:\nA pad saves your place. After a game over, TRY AGAIN starts you there, '
        'and CONTINUE in the Play menu goes on from it.\n\n'
        'Challenges:\nEach area you finish opens more of them. Clear every wave against the clock; '
        'a fast time gives a bonus, and the best scores go in the high score tables.',
    176: 'CHALLENGE 1', 177: 'CHALLENGE 2', 178: 'CHALLENGE 3', 179: 'CHALLENGE 4',
    180: 'CHALLENGE 5',
    183: 'Start a new game? Your saved progress will be lost.',
    184: 'GAME OVER', 185: 'TRY AGAIN', 186: 'TIME BONUS', 187: 'TOTAL',
    188: 'Made by the development team.\n\n'
         'Walk, punch and throw your way out of four areas: the gates, the halls full of '
         'guards, the deep tunnels and the last tower.\n\n'
         'Then try the five challenges and beat the best times.\n\n'
         'Pictures, sounds and level layouts in this build are simple stand-ins.\n\n'
         'Hold down to scroll faster.\nRight soft key: back.',
    # Level texts (script boxes, 132 px wide, three lines a page, Fire turns the page)
    60: 'Welcome! Walk with the arrow keys or 2, 4, 6 and 8. Press Fire or 5 to turn '
        'the page. Find the way out to the east.',
    61: 'This gate takes a coin. Take the coin in this room, stand on the plate in front '
        'of the gate and press Fire.',
    62: 'The last guard dropped a coin. Take it with you.',
    63: 'You found the way out of this area. Well done!',
    64: 'You made it out! The story is over. The challenges are now open in the Play menu.',
    65: 'You are too strong to work this. Take the small item near the gate to change back.',
    66: 'You need a coin to work this.',
    67: 'Area two. Guards wait in the hall to the north. The way down is past them.',
    68: 'A way down. On to the next part!',
    69: 'Pick up all six coins in the hall below to open its gate.',
    70: 'One coin. Five more to go.',
    71: 'The gate is open.',
    72: 'Walk east, then south through the big hall.',
    73: 'The last part of this area. The way out is to the south.',
    74: 'Area three. A tank guards the hall. Punch it four times, or run past it to the east.',
    75: 'The last area. Go north through the tower to the way out.',
}


def make_lang():
    out = b''
    for i in range(191):
        s = STRINGS.get(i, '').encode('ascii')
        out += struct.pack('>H', len(s)) + s
    assert len(out) < 32768
    return out


# ----------------------------------------------------------------------------------------------
# Images. Index = MenuScreens.IMAGES index; each placeholder sheet is one flat colour.
# ----------------------------------------------------------------------------------------------
IMAGES = ['splash', 'mforma0', 'mforma1', 'marvelpunch', 'banner', 'level_', 'rifle', 'flames',
          'hud', 'ingame', 'hulk', 'particles', 'rocket_01', 'laser_dome', 'cars', 'explosion',
          'oil_drum', 'soundeffects', 'energy', 'tank', 'turrets', 'antenna', 'forcefield',
          'helicopter_02', 'bomb', 'buster_bot', 'bullets']
COLOURS = {0: 0x3050A0, 1: 0x202040, 2: 0xC8C8C8, 3: 0xE0B020, 4: 0x4080FF, 6: 0xB02020,
           7: 0xFF8000, 8: 0x80C0FF, 9: 0xFFE000, 10: 0x20C040, 11: 0xFFFFFF, 12: 0x404040,
           13: 0xA000C0, 14: 0x00A0A0, 15: 0xFF4000, 16: 0xC07030, 17: 0xFFFF80, 18: 0x00FF00,
           19: 0x607020, 20: 0x304010, 21: 0xC0C0FF, 22: 0x00FFFF, 23: 0x808080, 24: 0x202020,
           25: 0xFF00FF, 26: 0xFF80C0}
# Sheets no frame record draws: (width, height). mforma1 = intro banner (35 px strip + lower part)
FIXED_SIZES = {0: (160, 100), 1: (240, 300), 2: (200, 60), 18: (1, 1)}


def png(width, height, palette, pixels):
    """Indexed-colour PNG. palette: list of 0xRRGGBB; pixels: function (x, y) -> palette index."""
    raw = b''.join(b'\0' + bytes(pixels(x, y) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ----------------------------------------------------------------------------------------------
# short.bin part 1: frame records. A record is anchorX, anchorY, w, h, srcX, srcY; the game
# draws the w x h box at (x - anchorX + srcX, y - anchorY + srcY). Every record here uses the
# sheet's top-left corner (srcX = srcY = 0), so a sheet only has to be as large as its
# largest box (mirrored draws then stay inside the sheet too).
# Anchors: 'b' = bottom centre (feet at the sprite position), 'c' = centre, 't' = top centre,
# 'tl' = top left, or explicit (ax, ay).
# ----------------------------------------------------------------------------------------------
def box(w, h, anchor='b'):
    ax, ay = {'b': (w // 2, h - 1), 'c': (w // 2, h // 2), 't': (w // 2, 0),
              'tl': (0, 0)}.get(anchor, anchor) if isinstance(anchor, str) else anchor
    return (ax, ay, w, h, 0, 0)


HERO = box(20, 30)
PUNCH_UP, PUNCH_SIDE, PUNCH_DOWN = box(20, 38), box(30, 30, (20, 29)), box(20, 38, (10, 29))
# Transform frames 61..78 grow from the normal to the strong size (levelData 4246.. picks them)
GROW = {61 + v: box(14 + v * 6 // 17, 24 + v * 6 // 17) for v in range(18)}
# (offset, frames, image, default box, {frame: box}) -- offsets and counts are fixed by the code
BLOCKS = [
    (0, 32, 6, box(16, 26), {30: box(16, 4, 'c')}),                 # guards (kind 72); 30 = shadow
    (192, 21, 12, box(6, 4, (-6, 14)), {}),                         # guard's gun (flag 8 guards)
    (318, 9, 12, box(8, 4, 'c'), {}),                               # rockets (kind 75)
    (372, 7, 7, box(10, 10, 't'), {}),                              # flame column pieces (kind 11)
    (414, 5, 16, box(14, 14), {3: box(16, 4, 'c'), 4: box(16, 4, 'c')}),  # throwable + base
    (444, 4, 16, box(10, 4, 'c'), {}),                              # mine (kind 8)
    (468, 16, 9, box(8, 8), {                                       # items (kinds 1-4) and icons
        0: box(6, 6), 1: box(8, 8), 2: box(10, 8), 3: box(6, 10), 9: box(6, 10),
        4: box(12, 4, 'c'), 6: box(10, 4, 'c'), 10: box(10, 4, 'c'), 8: box(8, 8, 'c'),
        7: box(10, 10, 'tl'), 11: box(10, 10, 'tl'), 12: box(10, 2, 'tl'),
        13: box(10, 10, 'tl'), 14: box(10, 2, 'tl'), 15: box(8, 8, 'tl')}),
    (564, 48, 11, box(3, 3, 'c'), {}),                              # particles
    (852, 79, 10, HERO, {21: PUNCH_UP, 23: PUNCH_SIDE, 25: PUNCH_DOWN, **GROW}),  # hero, strong
    (1326, 10, 8, box(6, 5, 'tl'), {0: box(40, 48, (40, 28)), 1: box(40, 48, (40, 28)),
                                    2: box(40, 48, (40, 28)), 3: box(40, 48, (40, 28)),
                                    6: box(6, 6, 'tl'), 8: box(6, 3, 'tl')}),  # text box parts
    (1386, 16, 13, box(24, 18), {13: box(8, 8, (4, 26)),
                                     **{f: box(6, 6, (3, 21)) for f in range(4, 13)}}),  # turret
    (1482, 5, 26, box(4, 4, 'c'), {4: box(4, 2, 'c')}),             # bullets (kinds 71, 75)
    (1512, 4, 14, box(56, 22), {3: box(56, 4, 'c')}),               # car (kind 7), 3 = wheels
    (1536, 9, 15, box(6, 6, 'c'), {f: box(6 + f, 6 + f, 'c') for f in range(9)}),  # blasts
    (1590, 22, 4, box(14, 24), {}),                                 # hero, normal form
    (1722, 6, 19, box(32, 16), {}),                                 # tank body (kind 74)
    (1758, 9, 20, box(12, 10, (6, 25)), {}),                        # tank gun
    (1812, 8, 17, box(16, 12, 'c'), {6: box(24, 24, 'c')}),         # punch/transform effects
    (1988, 2, 21, box(10, 32), {1: box(6, 6, (3, 37))}),            # antenna (kind 9)
    (2000, 9, 22, box(8, 12), {8: box(8, 16)}),                     # force field (kind 10)
    (2054, 3, 24, box(8, 8), {1: box(10, 3, 'c'), 2: box(8, 2, 'c')}),  # bomb + shadow
    (2072, 5, 3, None, {f: box(40 + 40 * f, 16 + 16 * f, 'c') for f in range(5)}),  # title logo
    (2102, 10, 25, box(24, 20), {}),                                # flying bot (kind 78)
    (2162, 1, 23, box(48, 20), {}),                                 # helicopter (kind 76)
]
SINE_AT, SCRIPT_AT, SHORT_LEN = 1860, 2168, 2607

# ----------------------------------------------------------------------------------------------
# short.bin part 2: script table. Section = id, then ops, then -1. Op low 4 bits = box style
# (1 = box with portrait 1, 8 = centred box), +0x20 = pan the camera to (tileX, tileY) as well.
# A missing id runs the next defined one, so every id the code can ask for is defined; the
# ids without text are empty sections.
# ----------------------------------------------------------------------------------------------
BOX, MID, PAN = 1, 8, 0x20
SCRIPTS = {
    1: [(BOX, 60), (BOX | PAN, 61, 21, 8)],     # world 0 start (second box pans to gate 1)
    2: [(BOX, 67)], 3: [(BOX, 69)], 4: [(BOX, 72)], 5: [(BOX, 73)],   # world 1 stage starts
    6: [(BOX, 74)], 7: [(BOX, 75)],             # world 2 and world 3 starts
    11: [(BOX, 62)],                            # last arena guard dropped a coin (no checkpoint yet)
    15: [(MID, 63)],                            # event param 15: end of an area (levelDone)
    22: [(MID, 68)], 23: [(MID, 68)],           # world 1 stage 0 exit (normal / strong form)
    27: [(BOX, 70)], 28: [(BOX, 70)],           # world 1: first coin
    29: [(BOX, 71)], 30: [(BOX, 71)],           # world 1: sixth coin opened the gate
    31: [(MID, 68)], 32: [(MID, 68)],           # world 1 stage 1 exit
    44: [(MID, 68)],                            # world 1 stage 2 exit
    76: [(MID, 64)],                            # event param 76: end of world 3, end of the story
    77: [(BOX, 65)],                            # "use" refused in strong form
    80: [(BOX, 66)],                            # "use" without a coin
}
for _id in (19, 20, 43, 48, 51, 54, 55, 58, 59, 64, 65, 71, 72, 78, 81, 84, 86, 87, 89):
    SCRIPTS[_id] = []


def make_short():
    s = [0] * SHORT_LEN
    sheet = {}
    for off, n, img, default, over in BLOCKS:
        for f in range(n):
            rec = over.get(f, default)
            s[off + f * 6: off + f * 6 + 6] = rec
            w, h = sheet.get(img, (1, 1))
            sheet[img] = (max(w, rec[4] + rec[2]), max(h, rec[5] + rec[3]))
        assert off + n * 6 <= SHORT_LEN and (off >= SCRIPT_AT or off + n * 6 <= SINE_AT or off >= SINE_AT + 128)
    for i in range(128):     # sineOf(a) = 1023 - T[127 - a] for a < 128: T is a "1 - cos" quarter
        s[SINE_AT + i] = 1023 - int(round(1023 * math.sin(2 * math.pi * (127 - i) / 512)))
    pos = SCRIPT_AT
    for sid in sorted(SCRIPTS):
        seq = [sid]
        for op in SCRIPTS[sid]:
            seq += list(op)
            assert STRINGS.get(op[1]), op
        seq.append(-1)
        s[pos:pos + len(seq)] = seq
        pos += len(seq)
    s[pos] = -1
    assert pos < SHORT_LEN and max(SCRIPTS) <= 90
    return b''.join(struct.pack('>h', v) for v in s), sheet


# ----------------------------------------------------------------------------------------------
# Tiles: id -> (flags, fill colour, border colour). Flags: 1 = blocks walking; 64 = hurts.
# Tile 0 is never drawn, so maps fill the space between rooms with dark rock instead. Tiles the code writes: 117 (lit lamp after a
# "use"), 55 (lamp blink), 68/69 (hurting cells), 70 (cleared cell), 105 (broken object).
# ----------------------------------------------------------------------------------------------
FLOOR, WALL, GATE, CRACK, PLATE, PANEL, CHECK, EXIT, ROCK = 1, 2, 3, 4, 5, 6, 7, 8, 9
TILES = {0: (1, 0x000000, 0x000000), FLOOR: (0, None, None), WALL: (1, None, None),
         GATE: (1, 0x4060C0, 0x203060), CRACK: (1, 0x9A6A4A, 0x3A2010),
         PLATE: (0, 0xD0C040, 0x807020), PANEL: (1, 0x807020, 0x403010),
         CHECK: (0, 0x4080E0, 0x204070), EXIT: (0, 0x40D060, 0x207030), ROCK: (1, 0x181818, 0x181818),
         55: (1, 0x807020, 0x403010), 117: (1, 0xFFF040, 0x807020),
         68: (64, 0xE02020, 0x700000), 69: (64, 0xA01010, 0x500000), 70: (0, None, None),
         105: (0, 0x505050, 0x282828), 17: (0, 0x808080, 0x404040)}
# Floor / wall colours per tile sheet (level_1..4.png): (floor, floor edge, wall, wall edge)
TILE_SHADES = [(0xA8A8A0, 0x909088, 0x6A4A2A, 0x3A2A1A), (0x98A8B8, 0x8090A0, 0x4A5A6A, 0x2A3440),
               (0xB8A888, 0xA09070, 0x705838, 0x403018), (0xA0B0A0, 0x889888, 0x3E5A3E, 0x203020)]


def tile_colours(t, shade):
    flags, fill, edge = TILES.get(t, (0, None, None))
    if fill is None:
        fill, edge = (shade[2], shade[3]) if flags & 1 else (shade[0], shade[1])
    return fill, edge


def make_tiles(shade):
    cols = {}
    for t in range(128):
        for c in tile_colours(t, shade):
            cols.setdefault(c, len(cols))
    pal = sorted(cols, key=cols.get)

    def px(x, y):
        fill, edge = tile_colours((y // 16) * 16 + x // 16, shade)
        return cols[edge if x % 16 in (0, 15) or y % 16 in (0, 15) else fill]
    return png(256, 128, pal, px)


def flag_table():
    return bytes(TILES.get(t, (0,))[0] for t in range(128))


class Map:
    """Layer 1 = walls and floors (the game tests walking on it); layer 2 and mirror bits stay 0."""

    def __init__(self, w, h):
        assert w * h <= 6880 and ((w - 1) // 8 + 1) * h * 2 <= 1720
        self.w, self.h, self.t = w, h, [ROCK] * (w * h)

    def rect(self, x0, y0, x1, y1, tile=FLOOR):        # inclusive corners
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.t[y * self.w + x] = tile

    def at(self, x, y):
        return self.t[y * self.w + x]

    def walkable(self, x, y):
        return 0 <= x < self.w and 0 <= y < self.h and not TILES.get(self.at(x, y), (0,))[0] & 1

    def close(self):        # every rock cell next to a floor becomes wall
        for y in range(self.h):
            for x in range(self.w):
                if self.at(x, y) == ROCK and any(
                        self.walkable(x + dx, y + dy)
                        for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                    self.t[y * self.w + x] = WALL
        return self

    def data(self):
        stride = (self.w - 1) // 8 + 1
        return (bytes([self.w, self.h]) + bytes(self.t) + bytes(self.w * self.h) + flag_table()
                + bytes(stride * self.h * 2))


# ----------------------------------------------------------------------------------------------
# char.bin records (all values -128..127; -1 ends lists).
#  entry   (5): x, y, facing 0/2/4/6, code list number, tile stamp (50 = none)
#  trigger (12): x, y, w, h (hero's tile inside fires it, once, in order), first and last
#                entry, arena left, top, cols, rows, tile where the last guard drops a coin
#  event   (12): x, y, w, h, region copy (src col, src row, w, h, dst col, dst row; src -1 =
#                none), kind, param. Kinds used: 0 use (param 0 costs a coin), 1 breakable (3
#                punches or a thrown object), 8 world 1 stage exit, 17 script (param 15 / 76
#                ends the area), 22 checkpoint (param = checkpoint number)
#  checkpoint record: triggers to skip, x, y, facing, (key, value)..., -1; key 12 = apply the
#                first `value` events again, key < 12 = skip that many positions of a spawn kind
#  spawn group: kind, (x, y)..., -1; kinds 1 normal-form item, 2 strong-form item, 3 health,
#                4 coin, 5 throwable, 6 turret, 7 car, 11 flames
# Code lists (entry field 3): codes spawned in turn: 0 guard, 1 guard with gun, 2 tank,
# 4 nothing (wakes turrets), 5 bomb on the hero, 6 helicopter dropping guards.
# ----------------------------------------------------------------------------------------------
CODE_LISTS = [[0], [1], [0, 0], [2], [6], [4], [5], [0, 1]]
GUARD, GUNNER, TWO, TANK, HELI, WAKE, BOMB, PAIR = range(8)
NO_REGION = (-1, 0, 0, 0, 0, 0)


def ent(x, y, facing, lst, stamp=50):
    return [x, y, facing, lst, stamp]


def trig(x, y, w, h, first, last, arena, drop=(0, 0)):
    return [x, y, w, h, first, last] + list(arena) + list(drop)


def ev(x, y, w, h, kind, param, region=NO_REGION):
    return [x, y, w, h] + list(region) + [kind, param]


def cp(skip, x, y, facing, *pairs):
    return [skip, x, y, facing] + [v for p in pairs for v in p] + [-1]


def spawn(groups, length):
    out = []
    for kind, pos in groups:
        assert 0 <= kind < 12
        out += [kind] + [v for p in pos for v in p] + [-1]
    assert len(out) <= length and (length - len(out)) % 2 == 0, (len(out), length)
    return out + [0, -1] * ((length - len(out)) // 2)


# Level = one story world/stage or challenge. Offsets/counts are GameCanvas' tables.
class Level:
    def __init__(self, name, mapname, start, ent_off, ent_n, trig_off, trig_n, ev_off, ev_n,
                 spawn_off, spawn_n, cp_off=None, cp_n=0, images=0):
        self.__dict__.update({k: v for k, v in locals().items() if k != 'self'})
        self.entries, self.triggers, self.events, self.groups, self.cps = [], [], [], [], []


LEVELS = {}


def level(key, *a, **k):
    LEVELS[key] = Level(key, *a, **k)
    return LEVELS[key]


MAPS = {}
U, R, D, L = 0, 2, 4, 6     # facings

# ---- World 0: training ground (level_1.map 80x68, start (2,8)) --------------------------------
m = MAPS['level_1'] = Map(80, 68)
m.rect(1, 5, 10, 11)                    # start room
m.rect(11, 7, 20, 9)                    # corridor to gate 1
m.rect(18, 8, 20, 9, PLATE)             # "use" plate before gate 1
m.rect(21, 7, 22, 9, GATE)              # gate 1 (opened with a coin)
m.rect(23, 7, 30, 9)
m.rect(24, 7, 25, 9, CHECK)             # checkpoint 1
m.rect(31, 3, 44, 13)                   # arena hall
m.rect(45, 7, 52, 9)                    # throwable's corridor
m.rect(53, 7, 54, 9, CRACK)             # breakable wall
m.rect(55, 7, 62, 9)
m.rect(60, 8, 62, 9, PLATE)             # plate before gate 2
m.rect(63, 7, 64, 9, GATE)              # gate 2 (takes the coin the guards drop)
m.rect(65, 5, 75, 11)                   # exit room
m.rect(72, 5, 75, 11, EXIT)
m.close()
m.rect(18, 6, 18, 6, PANEL)             # lamps over the plates (lit when used)
m.rect(60, 6, 60, 6, PANEL)
w0 = level('w0', 'level_1', (2, 8), 0, 17, 430, 10, 1066, 63, 3726, 94, 3562, 61, images=0)
w0.entries = [ent(41, 4, D, GUARD), ent(41, 12, U, GUARD)]
w0.triggers = [trig(33, 3, 10, 11, 0, 1, (31, 3, 14, 11), drop=(37, 8))]
w0.events = [
    ev(1, 5, 10, 7, 17, 1),                                  # level text at the start
    ev(18, 8, 3, 2, 0, 0, (11, 7, 2, 3, 21, 7)),             # gate 1 plate (costs the coin)
    ev(24, 7, 2, 3, 22, 1),                                  # checkpoint 1
    ev(49, 7, 6, 3, 1, 12, (45, 7, 2, 3, 53, 7)),            # breakable wall (punch or throw)
    ev(60, 8, 3, 2, 0, 0, (55, 7, 2, 3, 63, 7)),             # gate 2 plate (costs the coin)
    ev(72, 5, 4, 7, 17, 15),                                 # exit: area done
]
w0.cps = [cp(0, 26, 8, R, (4, 1), (12, 3))]     # after checkpoint 1: coin used, gate 1 open
w0.groups = [(3, [(6, 6), (43, 12)]), (4, [(8, 10)]), (5, [(48, 8)]), (1, [(58, 8)])]

# ---- World 1: four stages in one map (level_2.map 80x80) ---------------------------------------
m = MAPS['level_2'] = Map(80, 80)
# stage 0: columns 0..28, start (22,76)
m.rect(17, 72, 27, 78); m.rect(21, 46, 23, 71); m.rect(21, 60, 23, 61, CHECK)
m.rect(8, 30, 27, 45); m.rect(10, 14, 12, 29); m.rect(3, 4, 20, 13); m.rect(4, 5, 7, 8, EXIT)
# stage 1: columns 29..55, rows 0..43, start (50,3)
m.rect(44, 1, 54, 8); m.rect(49, 9, 51, 14); m.rect(31, 15, 54, 30)
m.rect(41, 32, 43, 35); m.rect(35, 36, 50, 42); m.rect(40, 38, 45, 41, EXIT)
# stage 2: rows 44..79, start (53,47)
m.rect(49, 45, 57, 50); m.rect(58, 46, 67, 48); m.rect(65, 49, 67, 53); m.rect(58, 54, 77, 67)
m.rect(65, 68, 67, 70); m.rect(65, 68, 67, 69, CHECK); m.rect(60, 71, 74, 77)
m.rect(70, 73, 73, 76, EXIT)
# stage 3: columns 57..79, rows 0..43, start (58,3)
m.rect(57, 1, 66, 6); m.rect(60, 7, 62, 19); m.rect(58, 20, 78, 32); m.rect(66, 33, 68, 35)
m.rect(66, 33, 68, 34, CHECK); m.rect(60, 36, 77, 42); m.rect(72, 37, 76, 41, EXIT)
m.close()
m.rect(41, 31, 43, 31, GATE)             # stage 1 gate, opened by the sixth coin (record 4186)
W1 = dict(ent_off=85, ent_n=38, images=1)
w1 = [level('w1s0', 'level_2', (22, 76), trig_off=550, trig_n=10, ev_off=1822, ev_n=26,
            spawn_off=3820, spawn_n=34, cp_off=3623, cp_n=18, **W1),
      level('w1s1', 'level_2', (50, 3), trig_off=670, trig_n=0, ev_off=2134, ev_n=15,
            spawn_off=3854, spawn_n=66, **W1),
      level('w1s2', 'level_2', (53, 47), trig_off=670, trig_n=9, ev_off=2314, ev_n=16,
            spawn_off=3920, spawn_n=48, cp_off=3641, cp_n=18, **W1),
      level('w1s3', 'level_2', (58, 3), trig_off=778, trig_n=5, ev_off=2506, ev_n=17,
            spawn_off=3968, spawn_n=28, cp_off=3659, cp_n=9, **W1)]
w1[0].entries = [ent(12, 33, R, GUARD), ent(24, 33, D, GUNNER), ent(12, 42, U, GUARD),   # 0-2
                 ent(62, 57, R, GUARD), ent(74, 57, L, GUNNER), ent(68, 64, U, TWO),     # 3-5
                 ent(62, 23, R, GUARD), ent(75, 23, L, GUNNER), ent(68, 30, U, PAIR)]    # 6-8
w1[0].triggers = [trig(8, 30, 20, 14, 0, 2, (8, 30, 20, 16))]
w1[0].events = [ev(17, 72, 11, 7, 17, 2), ev(21, 60, 3, 2, 22, 1), ev(4, 5, 4, 4, 8, 0)]
w1[0].cps = [cp(0, 22, 60, U, (12, 2))]     # checkpoint comes before the hall
w1[0].groups = [(3, [(25, 74), (16, 40)]), (2, [(19, 74)]), (11, [(17, 5)])]
for lv in w1[1:]:
    lv.entries = w1[0].entries
w1[1].events = [ev(44, 1, 11, 8, 17, 3), ev(40, 38, 6, 4, 8, 0)]
w1[1].groups = [(4, [(33, 17), (52, 17), (33, 28), (52, 28), (42, 22), (38, 25)]),
                (3, [(45, 5)])]
w1[2].triggers = [trig(58, 56, 20, 12, 3, 5, (58, 54, 20, 14))]
w1[2].events = [ev(49, 45, 9, 6, 17, 4), ev(65, 68, 3, 2, 22, 1), ev(70, 73, 4, 4, 8, 0)]
w1[2].cps = [cp(1, 66, 69, D, (12, 2))]
w1[2].groups = [(3, [(55, 49), (62, 75)])]
w1[3].triggers = [trig(58, 22, 21, 11, 6, 8, (58, 20, 21, 13))]
w1[3].events = [ev(57, 1, 10, 6, 17, 5), ev(66, 33, 3, 2, 22, 1), ev(72, 37, 5, 5, 17, 15)]
w1[3].cps = [cp(1, 67, 34, D, (12, 2))]
w1[3].groups = [(3, [(64, 3), (62, 38)])]

# ---- World 2 (level_3.map 80x61, start (5,22)) -------------------------------------------------
m = MAPS['level_3'] = Map(80, 61)
m.rect(2, 18, 11, 26); m.rect(12, 21, 29, 23); m.rect(30, 12, 49, 32); m.rect(50, 21, 60, 23)
m.rect(52, 21, 53, 23, CHECK); m.rect(61, 16, 76, 28); m.rect(72, 19, 76, 25, EXIT)
m.close()
w2 = level('w2', 'level_3', (5, 22), 275, 10, 838, 6, 2710, 45, 3996, 112, 3668, 22, images=2)
w2.entries = [ent(40, 16, R, TANK), ent(40, 30, U, GUARD), ent(44, 14, D, GUNNER)]
w2.triggers = [trig(32, 12, 16, 21, 0, 2, (30, 12, 20, 21))]
w2.events = [ev(2, 18, 10, 9, 17, 6), ev(52, 21, 2, 3, 22, 1), ev(72, 19, 5, 7, 17, 15)]
w2.cps = [cp(1, 53, 22, R, (12, 2))]
w2.groups = [(7, [(34, 27), (45, 27)]), (3, [(8, 20), (56, 22)]), (4, [(70, 26)])]

# ---- World 3 (level_4.map 50x105, start (24,101)) ----------------------------------------------
m = MAPS['level_4'] = Map(50, 105)
m.rect(18, 96, 30, 103); m.rect(23, 62, 25, 95); m.rect(10, 44, 39, 61); m.rect(23, 20, 25, 43)
m.rect(23, 38, 25, 39, CHECK); m.rect(12, 6, 37, 19); m.rect(22, 7, 27, 10, EXIT)
m.close()
w3 = level('w3', 'level_4', (24, 101), 325, 21, 910, 13, 3250, 26, 4108, 78, 3690, 29, images=3)
w3.entries = [ent(38, 50, L, HELI, 2), ent(14, 47, D, GUARD), ent(34, 58, U, GUNNER)]
w3.triggers = [trig(10, 46, 30, 14, 0, 2, (10, 44, 30, 18))]
w3.events = [ev(18, 96, 13, 8, 17, 7), ev(23, 38, 3, 2, 22, 1), ev(22, 7, 6, 4, 17, 76)]
w3.cps = [cp(1, 24, 39, U, (12, 2))]
w3.groups = [(3, [(20, 98), (30, 15)])]

# ---- Challenges (sm_1..5.map 20x20; fixed 320x320 view; start (10,11), challenge 2 (10,14)) ----
# A challenge is done when every trigger has fired, no arena is active and no turret is left.
# Each trigger covers the whole map, so the next wave starts when the last one is beaten.
ALL, HALL = (0, 0, 20, 20), (1, 1, 18, 18)
PILLARS = {1: [(4, 4), (14, 4), (4, 14), (14, 14)], 2: [(5, 8), (13, 8)]}
CH = [  # ent_off, ent_n, trig_off, trig_n, ev_off, ev_n, spawn_off, spawn_n, image set, start
    (4539, 12, 4599, 7, 4683, 4, 4731, 14, 0, (10, 11)),
    (4745, 12, 4805, 5, 4865, 9, 4973, 16, 1, (10, 14)),
    (4989, 10, 5039, 4, 5087, 8, 5183, 16, 1, (10, 11)),
    (5199, 12, 5259, 4, 5307, 0, 5307, 24, 2, (10, 11)),
    (5331, 10, 5381, 5, 5441, 0, 5441, 18, 3, (10, 11))]
WAVES = [  # per challenge: entries, then waves as (first, last) entry ranges
    ([ent(3, 2, D, WAKE), ent(3, 2, D, GUARD), ent(16, 2, D, GUARD), ent(3, 16, U, GUARD),
      ent(16, 16, U, GUNNER), ent(9, 2, D, TWO)] + [ent(9, 9, U, WAKE)] * 6,
     [(0, 1), (2, 3), (4, 5), (6, 7), (8, 8), (9, 9), (10, 11)]),
    ([ent(2, 9, R, GUARD), ent(17, 9, L, GUARD), ent(9, 2, D, GUNNER), ent(9, 17, U, GUARD),
      ent(2, 2, R, TWO), ent(17, 2, L, GUNNER), ent(17, 17, U, GUNNER)] + [ent(9, 9, U, WAKE)] * 5,
     [(0, 1), (2, 3), (4, 4), (5, 6), (7, 7)]),
    ([ent(2, 4, R, GUARD), ent(17, 4, L, GUARD), ent(9, 2, D, BOMB), ent(9, 17, U, GUARD),
      ent(2, 16, R, GUNNER), ent(17, 16, L, GUNNER), ent(9, 2, D, TWO)] + [ent(9, 9, U, WAKE)] * 3,
     [(0, 1), (2, 3), (4, 5), (6, 6)]),
    ([ent(6, 5, R, TANK), ent(3, 2, D, GUARD), ent(16, 2, D, GUARD), ent(9, 17, U, GUARD),
      ent(3, 16, U, GUNNER), ent(9, 9, U, WAKE)] + [ent(9, 9, U, WAKE)] * 6,
     [(0, 1), (2, 3), (4, 4), (5, 5)]),
    ([ent(16, 9, L, HELI, 2), ent(3, 2, D, GUARD), ent(16, 2, D, GUARD), ent(9, 2, D, BOMB),
      ent(3, 16, U, GUNNER), ent(9, 17, U, TWO), ent(9, 9, U, WAKE)] + [ent(9, 9, U, WAKE)] * 3,
     [(0, 0), (1, 2), (3, 4), (5, 5), (6, 6)]),
]
CH_GROUPS = [
    [(6, [(15, 4)]), (5, [(5, 15)]), (3, [(4, 4)])],        # turret: break it with the barrel
    [(11, [(4, 2), (15, 2)]), (3, [(9, 16)])],               # flame columns
    [(5, [(4, 10)]), (3, [(16, 10)])],
    [(7, [(5, 15), (14, 15)]), (3, [(10, 3)])],              # cars
    [(3, [(4, 4), (15, 15)])],
]
for i, (eo, en, to, tn, vo, vn, so, sn, img, start) in enumerate(CH):
    m = MAPS['sm_%d' % (i + 1)] = Map(20, 20)
    m.rect(1, 1, 18, 18)
    for x, y in PILLARS.get(i, []):
        m.rect(x, y, x + 1, y + 1, WALL)
    m.close()
    c = level('c%d' % i, 'sm_%d' % (i + 1), start, eo, en, to, tn, vo, vn, so, sn, images=img)
    c.entries, waves = WAVES[i]
    c.triggers = [trig(*ALL, a, b, HALL) for a, b in waves]
    c.groups = CH_GROUPS[i]

# ---- Other fixed tables --------------------------------------------------------------------------
FIXED = {
    3719: [1, 1, 0, 1, 1, 1, 1],                      # debug level select: last checkpoint per entry
    # camera pan / region records (event layout). 4186: world 1's sixth coin opens the gate.
    4186: ev(41, 31, 3, 1, 17, 0, (49, 10, 3, 1, 41, 31)),
    4198: ev(0, 0, 0, 0, 17, 0, (-1, 0, 1, 1, 60, 60)), 4210: ev(0, 0, 0, 0, 17, 0, (-1, 0, 1, 1, 60, 60)),
    4222: ev(0, 0, 0, 0, 17, 0), 4234: ev(0, 0, 0, 0, 17, 0, (-1, 0, 1, 1, 60, 60)),
    4246: [v // 2 * 17 // 11 for v in range(24)],     # transform frames (+61 = strong-form frame)
    4270: [0] * 22,
    4292: [17, 15, 13, 11, 9, 7, 5, 3, 1, 0],         # change-back frames
    4302: [0, 1, 2, 3, 2, 1, 0],                      # mine frames
    4309: [-1, 0, 0, 0, 0, 0] * 6,                    # region records for stamp variants 6..11: none
    4345: [15, 8, 34, 8, 15, 14, 34, 14, 20, 10, 28, 10, 24, 16, 24, 8,   # flying bot targets
           4, 4, 15, 4, 4, 15, 15, 15, 9, 4, 9, 15, 4, 9, 15, 9],
    4377: [20, 50, 28, 50, 20, 56, 28, 56] * 4 + [5, 6, 14, 6, 5, 13, 14, 13],  # helicopter targets
    4417: [-1], 4436: [-1], 4455: [-1], 4464: [-1],   # cell lists (none)
    5459: [0, 1] * 8,                                 # tile 68/69 blink
}


def make_char():
    data = [None] * 5475
    used = []

    def put(off, vals, size=None):
        assert size is None or len(vals) <= size, (off, len(vals), size)
        for i, v in enumerate(vals):
            assert -128 <= v <= 127 and data[off + i] in (None, v), (off, i, v)
            data[off + i] = v
        used.append((off, size if size is not None else len(vals)))

    lists = [v for lst in CODE_LISTS for v in lst + [-1]]
    put(4475, lists, 64)
    for lv in LEVELS.values():
        if lv.ent_off not in [u[0] for u in used]:
            put(lv.ent_off, [v for e in lv.entries for v in e], lv.ent_n * 5)
        if lv.trig_n:
            put(lv.trig_off, [v for t in lv.triggers for v in t], lv.trig_n * 12)
        if lv.ev_n:
            put(lv.ev_off, [v for e in lv.events for v in e], lv.ev_n * 12)
        if lv.cp_off:
            put(lv.cp_off, [v for r in lv.cps for v in r], lv.cp_n)
        put(lv.spawn_off, spawn(lv.groups, lv.spawn_n), lv.spawn_n)
    for off, vals in FIXED.items():
        put(off, vals)
    return bytes((v or 0) & 0xFF for v in data)


# ----------------------------------------------------------------------------------------------
# Checks: everything a level places lies on the map; walls/floors where the code expects them.
# ----------------------------------------------------------------------------------------------
CAMERA = {'level_1': (80, 68), 'level_2': (80, 80), 'level_3': (80, 61), 'level_4': (50, 105)}
SETS = [{5, 10, 4, 6, 8, 9, 11, 12, 13, 15, 16, 17, 24, 26}]
SETS += [SETS[0] | {7}, (SETS[0] - {13}) | {14, 19, 20}]
SETS += [SETS[2] | {21, 22, 23, 25}]
KIND_IMAGES = {6: {13}, 7: {14}, 11: {7}, 9: {21}, 10: {14, 22}}
CODE_IMAGES = {2: {19, 20}, 6: {14, 23}, 3: {25}}


def check():
    for name, (cw, ch) in CAMERA.items():
        assert MAPS[name].w >= cw and MAPS[name].h >= ch, name
    for lv in LEVELS.values():
        m = MAPS[lv.mapname]
        assert m.walkable(*lv.start), lv.name
        for t in lv.triggers:
            ax, ay, aw, ah = t[6:10]
            assert ax + aw <= m.w and ay + ah <= m.h
            for e in lv.entries[t[4]:t[5] + 1]:
                assert ax <= e[0] < ax + aw and ay <= e[1] < ay + ah, (lv.name, e)
                for code in CODE_LISTS[e[3]]:
                    assert CODE_IMAGES.get(code, set()) <= SETS[lv.images], (lv.name, code)
            if t[10]:
                assert m.walkable(t[10], t[11])
        for e in lv.events:
            assert e[0] + e[2] <= m.w and e[1] + e[3] <= m.h
            if e[4] >= 0:
                sx, sy, w, h, dx, dy = e[4:10]
                assert all(m.walkable(sx + i, sy + j) for i in range(w) for j in range(h))
                assert dx + w <= m.w and dy + h <= m.h
        for r in lv.cps:
            assert m.walkable(r[1], r[2]), lv.name
        hazards = 0
        for kind, pos in lv.groups:
            assert KIND_IMAGES.get(kind, set()) <= SETS[lv.images], (lv.name, kind)
            hazards += len(pos) if kind in (10, 11) else 0
            for p in pos:
                assert m.walkable(*p), (lv.name, kind, p)
        assert hazards <= 5


def silent_wav():
    pcm = b'\x80' * 800                                  # 0.1 s of 8-bit silence at 8 kHz
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(pcm)) + pcm
    return b'RIFF' + struct.pack('<I', len(body)) + body


def silent_midi():
    track = (b'\x00\xff\x51\x03\x07\xa1\x20'             # tempo 500000 us per beat
             b'\x00\xc0\x00'                             # program change, no notes
             b'\x83\x00\xff\x2f\x00')                    # end of track after 384 ticks (2 s)
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    check()
    write('lang.txt', make_lang())
    short, sheets = make_short()
    write('short.bin', short)
    write('char.bin', make_char())
    for name, m in sorted(MAPS.items()):
        write(name + '.map', m.data())
    for i, shade in enumerate(TILE_SHADES):
        write('level_%d.png' % (i + 1), make_tiles(shade))
    for i, name in enumerate(IMAGES):
        if i != 5:
            w, h = FIXED_SIZES.get(i) or sheets[i]
            write(name + '.png', png(w, h, [COLOURS[i]], lambda x, y: 0))
    for name in ['thud', 'explosion', 'hulk_grunt', 'punch', 'human_scream', 'pickup',
                 'hulk_transform', 'take_hit', 'electric_zap']:
        write(name + '.wav', silent_wav())
    write('theme.mid', silent_midi())


if __name__ == '__main__':
    main()
