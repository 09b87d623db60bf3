#!/usr/bin/env python3
"""Writes the game's resource files, one file per numeric id, in the formats the readers expect.

Art is a blank placeholder: each frame set has sized frames that draw only the outline of
their box in black (an ellipse for round things); the menu background and the message box's
inside are plain white.
Run from the repository root: python3 tools/make_resources.py
"""
import os, re, struct, zlib

MAIN = 'src/main/resources'
TEST = 'src/test/resources'


def frame(size=4, rects=2, box=(16, 16), commands=b'', command_count=0, places=None):
    """A compact frame record: header, id-tagged rects (at places, else at 0, 0), then the draw commands."""
    places = places or [(0, 0)] * rects
    out = struct.pack('>BBB', 0, size, len(places))
    for i, (x, y) in enumerate(places):
        out += struct.pack('>BbbBB', i, x, y, box[0], box[1])
    return out + struct.pack('>h', command_count) + commands


def outline(hot, box, kind=4):
    """A black rectangle (kind 4) or ellipse (kind 5) filling the box, which starts hot up and left."""
    return struct.pack('>BIbbBB', kind, 0xFF000000, -hot[0], -hot[1], box[0] - 1, box[1] - 1)


def fill(colour, at, size):
    """A rectangle of that colour, filled from `at` relative to where it is drawn."""
    return struct.pack('>BIbbBB', 3, colour, at[0], at[1], size[0], size[1])


def outlined(size, at=(0, 0), places=None, inside=()):
    """A frame set the size of its box, whose outline starts `at` up and left of where it is drawn,
    then the commands inside it."""
    return dict(hot=size, box=size, frame_records=[frame(box=size, places=places, commands=outline(at, size) + b''.join(inside),
                                                         command_count=1 + len(inside))])


def frame_set(frames=32, hot=(8, 8), box=(16, 16), loop=True, duration=100, frame_records=None, shape=4):
    """A compact frame set whose frames all share frame 0, unless frame_records gives one each."""
    if frame_records is None:
        frame_records = [frame(box=box, commands=outline(hot, box, shape), command_count=1) if shape else frame(box=box)]
    records = frame_records
    out = struct.pack('>BBBBhhBBB', 0, frames, loop, 0, hot[0], hot[1], box[0], box[1], 0)
    out += bytes(255 if i < len(records) else 0 for i in range(frames))
    out += bytes([duration] * frames) + b'\0'
    return out + b''.join(records)


def palette_picture(width, pixels):
    """Width, the Adler-32 and IDAT CRC of the PNG stream ResourceText emits, then the indices."""
    rows = [b'\0' + bytes(pixels[i:i + width]) for i in range(0, len(pixels), width)]
    raw = b''.join(rows)
    block = 65531 - 65531 % (width + 1)
    data = b'\x78\x01'
    for start in range(0, len(raw), block):
        chunk = raw[start:start + block]
        data += struct.pack('<BHH', start + block >= len(raw), len(chunk), len(chunk) ^ 0xFFFF) + chunk
    data += struct.pack('>I', zlib.adler32(raw))
    return struct.pack('>hII', width, zlib.adler32(raw), zlib.crc32(b'IDAT' + data)) + bytes(pixels)


def write(folder, rid, data):
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, str(rid)), 'wb') as f:
        f.write(data)


# Frame sets: every literal id of the animation ranges in the code, with the sizes their callers need.
ids = set()
for name in os.listdir('src/main/java'):
    for n in re.findall(r'\b(19[67]\d{3}|26[0-2]\d{3})\b', open(os.path.join('src/main/java', name)).read()):
        if 196608 <= int(n) < 262400:
            ids.add(int(n))
ids.discard(196680)  # the link table, not art
# Terrain tiles: their width sets the map's scale, and they hang up and left of where they stand.
# A tile the ball can rest on is the outline of a diamond; grass, water and pits (the tables'
# types 0, 7 and 14) stay blank.
game = open('src/main/java/GolfGame.java').read()
tables = [[int(n) for n in re.findall(r'-?\d+', t)]
          for t in re.findall(r'(?:tileIndexTable|grassTileIndices) = new int\[\] \{([^}]*)\}', game)]
grass, tables = tables[0], tables[1:]
blank = set(grass) | set(t[i] for t in tables for i in (7, 14))
corners = [(-32, -8), (-16, -16), (-1, -8), (-16, -1)]
diamond = struct.pack('>BIB', 8, 0xFF000000, 4) + b''.join(struct.pack('>6b', x, y, 0, 0, 0, 0) for x, y in corners)
special = {}
for rid in set(n for t in [grass] + tables for n in t if n > 0):
    special[rid] = dict(hot=(32, 16), box=(32, 16), frame_records=[frame(box=(32, 16))] if rid in blank
                        else [frame(box=(32, 16), commands=diamond, command_count=1)])
# The golf objects: the ball round and small, the hole a flat ellipse, the golfer tall, the aim
# dots tiny, the ball's shadow blank.
sprite = open('src/main/java/Sprite.java').read()
golfer = re.search(r'case 199:.*?new int\[\]\{([^}]*)\}', sprite, re.S).group(1)
for rid in re.findall(r'\d+', golfer):
    special[int(rid)] = dict(hot=(4, 16), box=(8, 16))
special.update({
    196832: dict(hot=(3, 3), box=(7, 7), shape=5),   # the ball
    196795: dict(hot=(3, 3), box=(7, 7), shape=5),
    196772: dict(shape=0),                          # its shadow
    196804: dict(hot=(7, 4), box=(14, 8), shape=5),  # the hole
    196791: dict(hot=(7, 4), box=(14, 8), shape=5),
    196837: dict(hot=(1, 1), box=(3, 3)),           # the aim dots

    196685: dict(frames=15, loop=False),           # splash screens play once
    196686: dict(frames=15, loop=False),
    196882: dict(hot=(64, 64), box=(64, 64), frame_records=[frame(box=(64, 64), commands=fill(
        0xFFFFFFFF, (0, 0), (64, 64)), command_count=1)]),  # menu background tile: plain white
    196886: dict(shape=0),                          # menu footer
    262265: dict(shape=5),                          # the balls behind the menus
    # the trophy map: twelve places, four to a row
    262312: dict(frame_records=[frame(places=[(i % 4 * 40 - 60, i // 4 * 40 - 40) for i in range(12)])]),
    # the locked trophies' three pictures stay blank, so the earned ones stand out
    262316: dict(shape=0), 262313: dict(shape=0), 262289: dict(shape=0),
    196897: dict(shape=0),                          # the trophy room's background
    262329: dict(frames=10),                        # loading animation: one frame per progress step
    # The message box stands on the screen's bottom centre, wide enough for the scrolling hints;
    # its inside is plain white, so the text stands on it wherever the camera is.
    262328: outlined((112, 16), at=(56, 16), inside=[fill(0xFFFFFFFF, (-55, -15), (110, 14))]),
    # The HUD: the counter's box at the top left, then the power meter's place beside it.
    196866: outlined((40, 16), places=[(0, 0), (48, 8)]),
    # A hole's rating slots, drawn from their top left: the filled one has a black square inside.
    196898: outlined((12, 12), inside=[fill(0xFF000000, (3, 3), (6, 6))]),
    196899: outlined((12, 12)),
    262331: dict(hot=(1, 1), box=(2, 2), frame_records=[frame(size=2, box=(2, 2), commands=outline((1, 1), (2, 2)),
                                                           command_count=1)]),  # border pieces, 2 px thick
})
for rid in sorted(ids):
    write(MAIN, rid, frame_set(**special.get(rid, {})))

# Palettes: the index lists one palette, whose colour 0 is transparent.
write(MAIN, 1114121, struct.pack('>i', 1114122))
write(MAIN, 1114122, bytes([0, 0, 0, 255, 255, 255, 255, 0, 0]))
# Screen decorations: no records.
write(MAIN, 1114156, b'')

# Link table: a count, then per link its URL's parameter index, page text, name's parameter index
# and open label text.
links = [(20, 242, 22, 243), (21, 242, 23, 243)]
write(MAIN, 196680, struct.pack('>b', len(links)) + b''.join(struct.pack('>4i', *l) for l in links))

# Sounds: a tenth of a second of silence each, as 8-bit mono WAV.
silence = bytes([128]) * 800
wav = b'RIFF' + struct.pack('<I', 36 + len(silence)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
for rid in [65546, 65547, 65548, 65549, 65550, 65551, 131072, 131073, 131074, 131075]:
    write(MAIN, rid, wav + b'data' + struct.pack('<I', len(silence)) + silence)

# Holes: level data read by GolfGame.loadLevel, one resource per level index from 1179648. Four
# courses (terrain themes 0 to 3) of three holes each. Tile kinds: 1 flat ground, 2 to 5 slopes,
# 7 and 14 water or pit (any kind the ball cannot rest on). Blocks and zones are in tiles, objects
# and the tee in half tiles. Object types: 1 the hole, 2 and 3 a teleporter and its exit, 12 a
# time pickup, 13 an item to collect, 24 a blocker.
def level(theme, blocks, objects, tee, hole, limit):
    out = struct.pack('>B', len(blocks))
    for kind, x1, y1, x2, y2, base in blocks:
        out += struct.pack('>6B', kind, x1, y2, x2, y1, base)
    out += struct.pack('>B', 0)
    objects = [(hole[0], hole[1], 1)] + objects
    out += struct.pack('>B', len(objects)) + b''.join(struct.pack('>5B', x, y, 0, 0, t) for x, y, t in objects)
    # one aiming zone over the whole course, aimed at the hole
    out += struct.pack('>B', 1) + struct.pack('>6B', 16, 16, 48, 48, hole[0] // 2, hole[1] // 2)
    # the map's top-left tile is (0, 32), given doubled
    return out + struct.pack('>bbBbbbH', tee[0], tee[1], theme, 0, 64, limit, 0)


items = [(48 + 2 * i, 60 + 6 * (i % 2), 13) for i in range(14)]
for theme in range(4):
    water = 7 if theme < 2 else 14
    holes = [
        # a straight fairway with a pit in its middle
        level(theme, [(1, 20, 28, 44, 36, 0), (water, 30, 28, 32, 32, 0)],
              items + [(60, 70, 12)], (44, 68), (84, 68), 4),
        # a slope up to a raised green, beside a pond
        level(theme, [(1, 20, 28, 34, 36, 0), (2, 34, 28, 37, 36, 0), (1, 37, 28, 44, 36, 12),
                      (water, 24, 33, 28, 36, 0)],
              items + [(62, 58, 12)], (44, 62), (82, 62), 5),
        # two greens joined by a teleporter, with a blocker before the hole
        level(theme, [(1, 20, 28, 30, 36, 0), (1, 34, 28, 44, 36, 0)],
              items + [(56, 64, 2), (72, 64, 3), (78, 60, 24), (52, 58, 12)], (44, 64), (84, 64), 4),
    ]
    for i, data in enumerate(holes):
        write(MAIN, 1179648 + theme * 3 + i, data)

# Test data: a 3x2 palette picture and a frame set that draws it beside a filled rectangle, then,
# out of sight below, a wide outline and a line that ends left of where it starts.
write(TEST, 900002, palette_picture(3, [0, 1, 2, 2, 1, 0]))
image = struct.pack('>BbbBiB', 1, 0, 0, 0, 900002, 0)
rect = fill(0xFF0000FF, (4, 0), (2, 2))
below = outline((0, -20), (201, 2)) + struct.pack('>BIbbbb', 2, 0xFF000000, 0, 20, -3, 20)
write(TEST, 900001, frame_set(frames=2, hot=(0, 0), box=(6, 2), frame_records=[
    frame(rects=1, box=(6, 2), commands=image + rect + below, command_count=4)]))
