#!/usr/bin/env python3
"""Writes the placeholder art and the sprite table into src/main/resources.

Run once from anywhere: python3 tools/make-art.py. The outputs are committed.
PNGs are plain RGBA images (one-colour fills and simple shapes), written with zlib.
cu2.png is the binary sprite table: byte 0 = row count (8), 52 columns, column-major;
every cell 0 except the last row, which points at image 14 (no /c14.png ships), and columns 0-3,
the grid icons c0-c3 as type 1 sprites.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

CLEAR = (0, 0, 0, 0)


def canvas(w, h, colour=CLEAR):
    return [[colour] * w for _ in range(h)]


def fill(img, x, y, w, h, colour):
    for row in img[y:y + h]:
        row[x:x + w] = [colour] * len(row[x:x + w])


def frame(img, x, y, w, h, t, colour):
    fill(img, x, y, w, t, colour)
    fill(img, x, y + h - t, w, t, colour)
    fill(img, x, y, t, h, colour)
    fill(img, x + w - t, y, t, h, colour)


def save(name, img):
    h, w = len(img), len(img[0])
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in img)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(png)


def box(w, h, colour, edge=(255, 255, 255, 255), t=2):
    img = canvas(w, h, colour)
    frame(img, 0, 0, w, h, t, edge)
    return img


WHITE = (255, 255, 255, 255)
ICON_COLOURS = [(200, 60, 60, 255), (60, 140, 200, 255), (80, 170, 80, 255), (200, 160, 40, 255)]

# Grid icons c0..c3: three 60x60 frames side by side; a white square moves down frame by frame.
for n, colour in enumerate(ICON_COLOURS):
    img = canvas(180, 60)
    for f in range(3):
        fill(img, f * 60 + 6, 6, 48, 48, colour)
        fill(img, f * 60 + 22, 14 + f * 8, 16, 16, WHITE)
    save("c%d.png" % n, img)

save("c12.png", box(24, 24, (60, 140, 200, 255)))                # loading-screen logo
save("c16.png", box(64, 20, (40, 80, 120, 255)))                 # left soft key
save("c17.png", box(64, 20, (40, 80, 120, 255)))                 # right soft key
save("c18.png", box(64, 20, (90, 150, 210, 255)))                # left soft key pressed
save("c19.png", box(64, 20, (90, 150, 210, 255)))                # right soft key pressed
cursor = canvas(64, 64)
frame(cursor, 0, 0, 64, 64, 3, (255, 220, 0, 255))
save("c20.png", cursor)                                          # grid cursor

save("lz", box(120, 80, (40, 80, 120, 255), t=4))                # splash (no extension)
save("or.png", box(120, 80, (120, 40, 80, 255), t=4))            # second splash
save("ld.png", box(100, 8, (200, 160, 40, 255), t=1))            # under the splash
for name, colour in (("file", (60, 140, 200, 255)), ("fold", (200, 160, 40, 255))):
    save(name + ".png", box(16, 16, colour))
    save(name + "1.png", box(16, 16, (128, 128, 128, 255)))
    save(name + "2.png", box(16, 16, colour, edge=(0, 0, 0, 255)))
save("itel.png", box(16, 16, (80, 170, 80, 255)))
save("i01.png", box(64, 48, (200, 60, 60, 255), t=3))            # content image of fun.png

rows, columns = 8, 52
table = bytearray(rows * columns)
table[0] = rows
for column in range(columns):
    table[column * rows + rows - 1] = 14
# Columns 0-3 (never drawn) hold the grid icons c0-c3 as type 1 (row 6): low-memory mode releases
# them when the grid is left and the grid loads them again on return.
for column in range(4):
    table[column * rows + 6] = 1
    table[column * rows + rows - 1] = column
with open(os.path.join(OUT, "cu2.png"), "wb") as f:
    f.write(bytes(table))
