#!/usr/bin/env python3
"""Writes the game's resource files, one file per numeric id, in the formats the readers expect.

Art is a blank placeholder: each frame set has sized frames that draw only the grey outline of
their box (an ellipse for round things), or nothing at all for the menu background.
Run from the repository root: python3 tools/make_resources.py
"""
import os, re, struct, zlib

MAIN = 'src/main/resources'
TEST = 'src/test/resources'


def frame(size=4, rects=2, box=(16, 16), commands=b'', command_count=0):
    """A compact frame record: header, id-tagged rects, then the draw commands."""
    out = struct.pack('>BBB', 0, size, rects)
    for i in range(rects):
        out += struct.pack('>BbbBB', i, 0, 0, box[0], box[1])
    return out + struct.pack('>h', command_count) + commands


def outline(box, kind=4):
    """A grey rectangle (kind 4) or ellipse (kind 5) around the box, centred on the hot-spot."""
    w, h = box
    return struct.pack('>BIbbbb', kind, 0xFF808080, -(w // 2), -(h // 2), w - 1, h - 1)


def frame_set(frames=32, hot=(16, 16), box=(16, 16), loop=True, duration=100, frame_records=None, shape=4):
    """A compact frame set whose frames all share frame 0, unless frame_records gives one each."""
    if frame_records is None:
        frame_records = [frame(box=box, commands=outline(box, shape), command_count=1) if shape else frame(box=box)]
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
special = {
    196685: dict(frames=15, loop=False),           # splash screens play once
    196686: dict(frames=15, loop=False),
    196801: dict(hot=(32, 16), box=(32, 16)),      # one terrain tile: its width sets the map scale
    196882: dict(hot=(64, 64), box=(64, 64), shape=0),  # menu background tile
    196886: dict(shape=0),                          # menu footer
    262265: dict(shape=5),                          # the balls behind the menus
    262312: dict(frame_records=[frame(rects=12)]),  # trophy map: one rect per place
    262329: dict(frames=10),                        # loading animation: one frame per progress step
}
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

# Test data: a 3x2 palette picture and a frame set that draws it beside a filled rectangle.
write(TEST, 900002, palette_picture(3, [0, 1, 2, 2, 1, 0]))
image = struct.pack('>BbbBiB', 1, 0, 0, 0, 900002, 0)
rect = struct.pack('>BIbbBB', 3, 0xFF0000FF, 4, 0, 2, 2)
write(TEST, 900001, frame_set(frames=2, hot=(0, 0), box=(6, 2), frame_records=[
    frame(rects=1, box=(6, 2), commands=image + rect, command_count=2)]))
