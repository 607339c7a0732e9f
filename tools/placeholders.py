#!/usr/bin/env python3
"""Writes the constant table and the blank placeholder sprite sheets into src/main/resources.

The art is missing: every frame is one flat colour of its sheet's palette. Each sheet is written in
the format SpriteSheet.load reads: a length prefix, then flag byte, sheet size, palette count,
palette and its CRC, frame count and, per frame, x offset, width, y offset, height, the filtered
8-bit index rows and 8 trailer bytes (the zlib Adler-32 and the IDAT CRC of the PNG load builds).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def zlib_stream(pixels):
    # The stored blocks load writes: one block, or three when the rows pass 65535 bytes.
    sizes = [len(pixels)] if len(pixels) <= 65535 else [65535, 65535, len(pixels) - 131070]
    out, pos = b"\x78\xda", 0
    for n, size in enumerate(sizes):
        out += struct.pack("<BHH", n == len(sizes) - 1, size, 65535 - size) + pixels[pos:pos + size]
        pos += size
    return out


def frame(w, h, index, x=0, y=0, stored=None):
    pixels = (b"\0" + bytes([index]) * w) * h
    adler = struct.pack(">I", zlib.adler32(pixels))
    crc = struct.pack(">I", zlib.crc32(b"IDAT" + zlib_stream(pixels) + adler))
    sw, sh = stored or (w, h)
    return struct.pack("bBbB", x, sw, y, sh) + pixels + adler + crc


def sheet(name, w, h, palette, frames):
    pal = bytes(c for rgb in palette for c in rgb)
    data = bytes([0, w, h, len(palette)]) + pal + struct.pack(">I", zlib.crc32(b"PLTE" + pal))
    data += bytes([len(frames)]) + b"".join(frames)
    size = len(data)
    prefix = struct.pack("<H", size) if size <= 32767 else bytes([size & 255, (size >> 8) & 127 | 128, size >> 15])
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(prefix + data)


# the constant table: soft keys, level count and view size
constants = bytearray(40)
constants[20], constants[21], constants[28] = 256 - 6, 256 - 7, 2
constants[36:40] = struct.pack(">HH", 360, 640)
with open(os.path.join(OUT, "k00.hex"), "wb") as f:
    f.write(constants)

BLACK = (0, 0, 0)
# level art: 104x224 marks a 360x480 sheet and frame
for level, felt in ((1, (20, 110, 40)), (2, (30, 70, 130))):
    sheet("k%02d.hex" % level, 104, 224, [BLACK, felt], [frame(360, 480, 1, stored=(104, 224))])
# cards: a face per suit (suits 0 and 1 one colour, 2 and 3 the other), then the back
faces = [(255, 225, 225), (255, 235, 215), (225, 230, 255), (232, 232, 232), (40, 60, 160)]
sheet("k21.hex", 40, 56, [BLACK] + faces, [frame(40, 56, i + 1) for i in range(5)])
# rank labels, 13 a suit: a bar whose length grows with the rank
inks = [(200, 0, 0), (230, 90, 0), (0, 0, 0), (40, 40, 120)]
sheet("k20.hex", 40, 56, [BLACK] + inks, [frame(2 * r + 4, 6, s + 1, 4, 4) for s in range(4) for r in range(1, 14)])
# empty places: deck, turned card and stacks; suit piles
sheet("k22.hex", 40, 56, [BLACK, (0, 70, 20), (0, 95, 35)], [frame(40, 56, 1), frame(40, 56, 2)])
# side tiles, two a row, four rows, in a checker of two greys
sheet("k81.hex", 180, 160, [BLACK, (30, 30, 30), (48, 48, 48)], [frame(180, 160, (i + i // 2) % 2 + 1) for i in range(8)])
# the font: a block per character from space (transparent) to '~', on a 6x8 cell
sheet("k80.hex", 6, 8, [BLACK, (235, 235, 235)], [frame(5, 7, 0 if c == 32 else 1) for c in range(32, 127)])
