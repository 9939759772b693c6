#!/usr/bin/env python3
"""Writes the placeholder art, font and sounds into src/main/resources (stdlib only; the font is
rendered by tools/MakeFont.java, run with `java`). Art is flat colour at the sizes the code uses.
Run after tools/make_data.py (it reads pals.bin): python3 tools/make_art.py
"""
import math, os, struct, subprocess, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
TILE = 16            # map tile edge (tools/make_data.py); terrain strips hold 8 height rows
TERRAIN = [0x5B9931, 0x8FCA50, 0xDCB376, 0x418030, 0x5080D3, 0x255718]   # minimap colours
CLEAR = (0, 0, 0, 0)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def rgba(c, f=1.0):
    return tuple(max(0, min(255, int((c >> s & 255) * f))) for s in (16, 8, 0)) + (255,)


def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)


class Img:
    def __init__(s, w, h, c=CLEAR):
        s.w, s.h, s.p = w, h, [[c] * w for _ in range(h)]

    def dot(s, x, y, c):
        if 0 <= x < s.w and 0 <= y < s.h:
            s.p[y][x] = c

    def rect(s, x, y, w, h, c, edge=None):
        for j in range(y, y + h):
            for i in range(x, x + w):
                s.dot(i, j, edge if edge is not None and (i in (x, x + w - 1) or j in (y, y + h - 1)) else c)

    def disc(s, cx, cy, r, c):
        for j in range(int(cy - r), int(cy + r) + 1):
            for i in range(int(cx - r), int(cx + r) + 1):
                if (i + .5 - cx) ** 2 + (j + .5 - cy) ** 2 <= r * r:
                    s.dot(i, j, c)

    def line(s, x0, y0, x1, y1, c, t=1):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for k in range(n + 1):
            s.rect(round(x0 + (x1 - x0) * k / n), round(y0 + (y1 - y0) * k / n), t, t, c)

    def save(s, name, pal=None):
        if pal:   # indexed: the palette plus a tRNS making the entry after it transparent
            rows, head = [bytes(r) for r in s.p], chunk(b'PLTE', b''.join(bytes(c[:3]) for c in pal)
                                                        + b'\0\0\0') + chunk(b'tRNS', b'\xff' * len(pal) + b'\0')
        else:
            alpha = any(p[3] < 255 for r in s.p for p in r)
            rows, head = [b''.join(bytes(p if alpha else p[:3]) for p in r) for r in s.p], b''
        ctype = 3 if pal else 6 if alpha else 2
        raw = b''.join(b'\0' + r for r in rows)
        write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, ctype, 0, 0, 0))
              + head + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(name, w, h, c, edge=0.6):
    img = Img(w, h)
    img.rect(0, 0, w, h, rgba(c), rgba(c, edge) if edge else None)
    img.save(name + '.png')


def pack(name, cw, ch, frames, paint, fixed=True):
    """frames[g][f] = (w, h, ox, oy), the frame inside its cw x ch cell (column f, row g).
    Fixed packs (header cw, ch) keep ox, oy as the origin; variable ones store 0 and trim bytes."""
    img = Img(cw * len(frames[0]), ch * len(frames))
    data = bytes([cw * fixed, ch * fixed, len(frames[0]), len(frames)])
    for g, row in enumerate(frames):
        for f, (w, h, ox, oy) in enumerate(row):
            x, y = f * cw + ox, g * ch + oy
            paint(img, x, y, w, h, g, f)
            data += struct.pack('>HHBBBB', x, y, w, h, oy * fixed, ox * fixed) + (b'' if fixed else bytes([ox, oy]))
    img.save(name + '.png')
    write(name + '.pck', data)


def box(c, edge=0.6):
    """Paints each frame flat in colour c(g, f) with a darker 1 px border."""
    return lambda img, x, y, w, h, g, f: img.rect(x, y, w, h, rgba(c(g, f)), rgba(c(g, f), edge))


def centre(cw, ch, w, h):
    return (w, h, (cw - w) // 2, (ch - h) // 2)


def wav(name, secs):               # silent 8 kHz 8-bit mono PCM
    n = int(8000 * secs)
    write(name, b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
          + b'data' + struct.pack('<I', n) + b'\x80' * n)


def golfer(name, pal):
    """Skeleton PNG (indices 0-4 shirt, 5-8 skin, 9-12 trousers, light to dark; 13 transparent)
    and its .anm: 40x60 frames, parts = club grip, club head, legs, torso, arm, head."""
    img = Img(35, 19, 13)
    img.rect(0, 0, 8, 9, 6, 8)                            # head: skin
    for x, y in ((0, 0), (7, 0), (0, 8), (7, 8)):
        img.dot(x, y, 13)
    img.rect(1, 0, 6, 2, 8)                               # hair
    img.rect(8, 0, 12, 16, 1, 3)                          # torso: shirt
    img.rect(9, 1, 2, 14, 0)
    img.rect(20, 0, 12, 19, 10, 12)                       # legs: trousers, shoes
    img.rect(25, 6, 2, 13, 13)
    img.rect(20, 17, 5, 2, 12)
    img.rect(27, 17, 5, 2, 12)
    img.rect(32, 0, 3, 5, 1, 3)                           # arm: sleeve, hand
    img.rect(32, 5, 3, 4, 6, 7)
    img.save(name + '.png', pal)
    body = [(6, 41, 20, 0, 12, 19), (6, 26, 8, 0, 12, 16), (17, 27, 32, 0, 3, 9), (8, 17, 0, 0, 8, 9)]

    def club(deg, length=22, hx=19, hy=35):
        a = math.radians(deg)
        return [(hx, hy, 0, 0, 0, 0), (round(hx + length * math.cos(a)), round(hy + length * math.sin(a)), 0, 0, 0, 0)]
    swing = [club(87, 18)] + [club(d) for d in (140, 185, 230)]                   # backswing
    through = [club(d, 18 if d == 87 else 22) for d in (120, 150, 170, 170, 87, 30, -20, -70)]  # impact: 4
    putt = [[(19 + dx // 3, 36, 0, 0, 0, 0), (20 + dx, 53, 0, 0, 0, 0)] for dx in (0, -3, -5, 0, 4, 6)]
    groups = [[club(87, 18)], swing, through, [putt[0]], putt]
    data = struct.pack('>BhhB', 2, 40, 60, len(groups))
    for g in groups:
        data += bytes([len(g)])
        for fr in g:
            data += bytes([len(fr) + len(body)]) + b''.join(struct.pack('>hhhhBB', *p) for p in fr + body)
    write(name + '.anm', data)


def main():
    # font: white glyphs with a black outline, 13 px cells
    subprocess.run(['java', os.path.join(HERE, 'MakeFont.java'), OUT, '9'], check=True)
    fnt = open(os.path.join(OUT, 'font.fnt'), 'rb').read()
    row = fnt[3 + struct.unpack('>H', fnt[:2])[0]] + 2      # menu row = ascent + 2
    for name, c in (('panel', 0x2A4A6A), ('highlight', 0xE0A020)):   # 3 cells: cap, middle, cap
        img = Img(12, row)
        img.rect(0, 0, 12, row, rgba(c), rgba(c, 0.5))
        img.rect(4, 1, 4, row - 2, rgba(c))
        img.save(name + '.png')
    # screens and logos (plain, no text)
    flat('easports', 120, 80, 0xC8C8C8)
    flat('licensor', 120, 80, 0xA8B8C8)
    flat('splash', 160, 100, 0x2E8B57)
    flat('main_bg', 240, 320, 0x1E4D2B, 0)
    flat('title', 200, 48, 0x2F6FA0)
    for code, c in (('tet', 0x8040C0), ('mon', 0xC04040), ('nfs', 0x4060C0)):
        flat('moregames_' + code, 96, 64, c)
    for code, c in (('bay', 0x5E7F96), ('wen', 0x3F6F4A), ('peb', 0x2E5E8E), ('and', 0xB8A888), ('saw', 0x6F7FA0)):
        flat(code + '_sky', 120, 32, c, 0)
    # overhead terrain: one TILE x TILE cell per height byte, each a shade darker
    for name, c in zip(('fairway', 'green', 'sandtrap', 'rough', 'water', 'oob'), TERRAIN):
        img = Img(TILE, TILE * 8)
        for k in range(8):
            img.rect(0, k * TILE, TILE, TILE, rgba(c, 1 - 0.07 * k))
        img.save('mt_' + name + '.png')
    # swing view ground: one 16x16 texture per terrain (group), striped so depth shows
    pack('tiles', 16, 16, [[(16, 16, 0, 0)]] * 6,
         lambda img, x, y, w, h, g, f: [img.rect(x, y + j, w, 1, rgba(TERRAIN[g], 1 - 0.08 * (j // 2 % 2)))
                                        for j in range(h)])
    # menu arrows: left, right, up, down triangles
    def arrow(img, x, y, w, h, g, f):
        for j in range(7):
            for i in range(7):
                u, v = [(i, j), (6 - i, j), (j, i), (6 - j, i)][f]
                if abs(v - 3) * 2 <= u:
                    img.dot(x + i, y + j, rgba(0xFFD040))
    pack('arrows', 7, 7, [[(7, 7, 0, 0)] * 4], arrow)
    # trees: variable size (group 0 also the overhead view), 5 kinds
    greens = [0x2E6B30, 0x3B7A2A, 0x1F5A3A, 0x4A7030, 0x2A5F28]

    def tree(img, x, y, w, h, g, f):
        img.rect(x + w // 2 - w // 8, y + h * 3 // 4, max(2, w // 4), h - h * 3 // 4, rgba(0x6B4423))
        img.rect(x, y, w, h * 3 // 4, rgba(greens[f]), rgba(greens[f], 0.6))
    pack('trees', 28, 40, [[(w, h, (28 - w) // 2, 40 - h)] * 5 for w, h in ((12, 16), (20, 28), (28, 40))],
         tree, fixed=False)
    # flag: group 0 cloth, group 1 pole segment (stacked), 3 depth rows
    flag = [[(w, h, p, 12 - h) for w, h, p in ((6, 4, 1), (7, 5, 2), (8, 6, 2))],
            [(1, 10, 0, 2), (2, 12, 0, 0), (2, 12, 0, 0)]]
    pack('flag', 10, 12, flag, box(lambda g, f: [0xE02020, 0xF0F0F0][g], 0.8))
    pack('clubs', 12, 14, [[(9, 13, 0, 1)] * 3], box(lambda g, f: [0x8B5A2B, 0xB0B0B8, 0x707080][f]))
    pack('ball_lie', 24, 24, [[(24, 24, 0, 0)] * 7], box(lambda g, f: ([0xE0E0E0] + TERRAIN)[f]))
    pack('ball_big', 12, 12, [[(12, 12, 0, 0)]],
         lambda img, x, y, w, h, g, f: (img.disc(x + 6, y + 6, 6, rgba(0x808080)), img.disc(x + 6, y + 6, 5, rgba(0xFFFFFF))))
    pack('ball', 6, 6, [[centre(6, 6, d, d) for d in (3, 4, 5, 6)]],
         lambda img, x, y, w, h, g, f: img.disc(x + w / 2, y + h / 2, w / 2 + .2, rgba(0xFFFFFF)))
    # spin marker: group = direction (GameplayScreen picks it by angle), frames pulse outwards
    angles = [64, 192, 0, 128, 96, 160, 32, 224]

    def spin(img, x, y, w, h, g, f):
        a, r = angles[g] * math.pi / 128, 1 + f % 4
        img.rect(x + 5 + round(r * math.cos(a)), y + 5 + round(r * math.sin(a)), 2, 2, rgba(0xE02020))
    pack('gui_spin', 12, 12, [[(12, 12, 0, 0)] * 8] * 8, spin)
    # wind: frame 0 dial, frames 1-8 pointer for direction 0 (right) .. 7, clockwise
    def wind(img, x, y, w, h, g, f):
        if f == 0:
            img.disc(x + 12, y + 12, 12, rgba(0x404850))
            img.disc(x + 12, y + 12, 11, rgba(0xD0D8E0))
        else:
            a = (f - 1) * math.pi / 4
            img.line(x + 11, y + 11, x + 11 + round(8 * math.cos(a)), y + 11 + round(8 * math.sin(a)), rgba(0xC03020), 2)
    pack('wind', 24, 24, [[(24, 24, 0, 0)] * 9], wind)
    pack('cursor', 11, 11, [[(11, 11, 0, 0)] * 2],
         lambda img, x, y, w, h, g, f: (img.rect(x, y, w, h, CLEAR, rgba([0xFFE000, 0xFF6000][f])),
                                        img.rect(x + 5, y + 5, 1, 1, rgba([0xFFE000, 0xFF6000][f]))))

    def bird(img, x, y, w, h, g, f):
        for i in range(9):
            img.dot(x + i, y + [abs(i - 4) * 3 // 4, 3 - abs(i - 4) * 3 // 4][f] + 1, rgba(0x303030))
    pack('birds', 9, 5, [[(9, 5, 0, 0)] * 2], bird)
    # swing meter frame: 5 px caps, 2 px sides, see-through middle where the fill is drawn
    img = Img(10, 90)
    img.rect(0, 0, 10, 5, rgba(0x505050), rgba(0x202020))
    img.rect(0, 85, 10, 5, rgba(0x505050), rgba(0x202020))
    img.rect(0, 5, 2, 80, rgba(0x202020))
    img.rect(8, 5, 2, 80, rgba(0x202020))
    img.save('swing_meter.png')
    # golfers, default palettes from pals.bin (12 = the pro, 0 = default figure)
    d, pals = open(os.path.join(OUT, 'pals.bin'), 'rb').read(), []
    while d:
        pals.append([tuple(d[1 + 3 * k:4 + 3 * k]) for k in range(d[0])])
        d = d[1 + 3 * d[0]:]
    golfer('tw', pals[12])
    golfer('male', pals[0])
    wav('theme.wav', 1.0)
    wav('swing.wav', 0.2)
    wav('cup.wav', 0.2)


if __name__ == '__main__':
    main()
