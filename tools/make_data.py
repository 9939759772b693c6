#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources (standard library only).

math.bin, pals.bin, the five course files, 90 hole maps + 90 object files, ch.bin.
Units (GameplayScreen): map objects are in map pixels; toWorld(px << 8) = (px << 16) / 180,
so one pixel is 256/180 world units, and a whole world unit is one foot (the game shows
distance >> 8 in ft, / 3 in yd). Hence 1 yd = 3 * 180 / 256 = 2.109 px.
Run: python3 tools/make_data.py [--check]
"""
import math, os, random, struct, sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TILE = 16                          # tile edge in map pixels
PX_PER_YD = 3 * 180 / 256.0        # 2.109 px per yard
FAIRWAY, GREEN, SAND, ROUGH, WATER, OOB = range(6)
CODES = ['bay', 'wen', 'peb', 'and', 'saw']
PARS = {
    'bay': [4, 5, 4, 3, 4, 4, 3, 4, 5, 4, 4, 3, 5, 4, 3, 4, 4, 5],
    'wen': [4, 4, 3, 5, 4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 4, 5],
    'peb': [4, 5, 4, 4, 3, 5, 3, 4, 4, 4, 4, 3, 4, 5, 4, 4, 3, 5],
    'and': [4, 4, 4, 4, 5, 4, 4, 3, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4],
    'saw': [4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 3, 4, 4, 5, 4, 3, 5, 4],
}
# per course: chance of water, kind of water, tree density, bunker count bias, double greens
STYLE = {
    'bay': dict(water=0.45, wkind='lateral', trees=1.0, sand=1, wide_green=False),
    'wen': dict(water=0.15, wkind='pond', trees=1.8, sand=0, wide_green=False),
    'peb': dict(water=0.40, wkind='lateral', trees=0.7, sand=1, wide_green=False),
    'and': dict(water=0.00, wkind='creek', trees=0.2, sand=2, wide_green=True),
    'saw': dict(water=0.60, wkind='pond', trees=1.2, sand=1, wide_green=False),
}


def yd(n):
    return n * PX_PER_YD


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- math.bin
def make_math():
    sin = [int(round(math.sin(2 * math.pi * i / 256) * 256)) for i in range(256)]
    # Second table = GameplayScreen.angleTable: angleBetween scans entries 0..63 for the one
    # nearest to |dy| * 256 / |dx|, so it is tan(2*pi*i/256) * 256. The rest continue tan with
    # its period of 128 entries; entry 64 (and 192), a quarter turn, is clamped to 32767.
    tan = []
    for i in range(256):
        if i % 128 == 64:
            tan.append(32767)
        else:
            tan.append(max(-32767, min(32767, int(round(math.tan(2 * math.pi * i / 256) * 256)))))
    write('math.bin', struct.pack('>h256h256h', 0, *(sin + tan)))
    return sin, tan


# ---------------------------------------------------------------- pals.bin
# Every palette has 13 colours laid out like the golfer PNGs: 0-4 shirt, 5-8 skin, 9-12 trousers,
# each range ordered light to dark. A palette holds a full default figure with only its own range
# changed, because setPalette copies colors[first..first+count-1].
def shades(base, n):
    r, g, b = base
    out = []
    for f in ([1.15, 1.0, 0.8, 0.6, 0.42] if n == 5 else [1.15, 1.0, 0.75, 0.52]):
        out.append(tuple(max(0, min(255, int(c * f + (12 if f > 1 else 0)))) for c in (r, g, b)))
    return out


SKINS = [(242, 204, 170), (205, 150, 105), (130, 85, 55)]          # light, medium, dark
SHIRTS = [(235, 235, 235), (200, 40, 40), (40, 90, 200), (250, 200, 40), (60, 160, 70), (150, 60, 170)]
TROUSERS = [(220, 205, 165), (70, 75, 90), (30, 30, 35)]             # khaki, grey, black
DEFAULT = shades(SHIRTS[0], 5) + shades(SKINS[0], 4) + shades(TROUSERS[0], 4)


def make_pals():
    pals = []
    for t in TROUSERS:                                  # 0-2: entries 9..12
        pals.append(DEFAULT[:9] + shades(t, 4))
    for s in SHIRTS:                                    # 3-8: entries 0..4
        pals.append(shades(s, 5) + DEFAULT[5:])
    for k in SKINS:                                     # 9-11: entries 5..8
        pals.append(DEFAULT[:5] + shades(k, 4) + DEFAULT[9:])
    # 12: the pro golfer: red shirt, medium-dark skin, black trousers
    pals.append(shades((190, 20, 30), 5) + shades((150, 100, 65), 4) + shades((35, 35, 40), 4))
    data = b''
    for p in pals:
        assert len(p) == 13
        data += bytes([len(p)]) + b''.join(bytes(c) for c in p)
    write('pals.bin', data)
    return pals


# ---------------------------------------------------------------- holes
def seg_nearest(px, py, pts):
    """Distance to a polyline and the along-path length of the nearest point."""
    best, best_s, acc = 1e18, 0.0, 0.0
    for (ax, ay), (bx, by) in zip(pts, pts[1:]):
        dx, dy = bx - ax, by - ay
        ln = math.hypot(dx, dy)
        t = max(0.0, min(1.0, ((px - ax) * dx + (py - ay) * dy) / (ln * ln)))
        d = math.hypot(px - ax - t * dx, py - ay - t * dy)
        if d < best:
            best, best_s = d, acc + t * ln
        acc += ln
    return best, best_s


def point_at(pts, s):
    for (ax, ay), (bx, by) in zip(pts, pts[1:]):
        ln = math.hypot(bx - ax, by - ay)
        if s <= ln:
            return ax + (bx - ax) * s / ln, ay + (by - ay) * s / ln, math.atan2(bx - ax, -(by - ay))
        s -= ln
    (ax, ay), (bx, by) = pts[-2], pts[-1]
    return bx, by, math.atan2(bx - ax, -(by - ay))


def in_ellipse(px, py, e):
    cx, cy, rx, ry, rot = e
    u, v = px - cx, py - cy
    c, s = math.cos(rot), math.sin(rot)
    return ((u * c + v * s) / rx) ** 2 + ((-u * s + v * c) / ry) ** 2 <= 1.0


def make_hole(code, num, par, rng):
    st = STYLE[code]
    # --- centre line from the back tee (0,0), heading 0 = up the screen, angles in radians
    length = yd({3: rng.uniform(160, 210), 4: rng.uniform(360, 450), 5: rng.uniform(495, 560)}[par])
    head = math.radians(rng.uniform(-10, 10))
    legs = [length]
    bends = []
    if par == 4 and rng.random() < 0.6:
        first = yd(rng.uniform(235, 265))
        legs, bends = [first, length - first], [rng.choice([-1, 1]) * math.radians(rng.uniform(18, 30))]
    elif par == 5 and rng.random() < 0.7:
        a, b = yd(rng.uniform(240, 265)), yd(rng.uniform(150, 180))
        legs = [a, b, length - a - b]
        sgn = rng.choice([-1, 1])
        bends = [sgn * math.radians(rng.uniform(15, 25)), rng.choice([-sgn, sgn]) * math.radians(rng.uniform(12, 22))]
    pts = [(0.0, 0.0)]
    for i, leg in enumerate(legs):
        if i:
            head += bends[i - 1]
        x, y = pts[-1]
        pts.append((x + leg * math.sin(head), y - leg * math.cos(head)))
    # turn the hole so the tee-to-green chord points up, give or take a few degrees
    rot = math.atan2(pts[-1][0], -pts[-1][1]) - math.radians(rng.uniform(-6, 6))
    c, s = math.cos(rot), -math.sin(rot)
    pts = [(x * c - y * s, x * s + y * c) for x, y in pts]
    # --- sizes (pixels)
    fw_half = yd(rng.uniform(14, 19))
    g_rx, g_ry = rng.uniform(26, 38), rng.uniform(26, 38)
    wide = st['wide_green'] and rng.random() < 0.5
    if wide:                                             # double green, sideways
        g_rx = rng.uniform(60, 76)
    side = 16 + 4 * TILE + fw_half                        # OOB + rough + fairway
    xs, ys = [p[0] for p in pts], [p[1] for p in pts]
    minx, maxx = min(xs) - max(side, g_rx + 5 * TILE), max(xs) + max(side, g_rx + 5 * TILE)
    miny, maxy = min(ys) - (g_ry + 4 * TILE), max(ys) + 5 * TILE
    cols = max(16, int(math.ceil((maxx - minx) / TILE)))
    rows = max(22, int(math.ceil((maxy - miny) / TILE)))
    ox = -minx + (cols * TILE - (maxx - minx)) / 2
    oy = -miny + (rows * TILE - (maxy - miny)) / 2
    pts = [(x + ox, y + oy) for x, y in pts]
    total = sum(legs)
    gx, gy, ghead = point_at(pts, total)
    green = (gx, gy, g_rx, g_ry, ghead)
    # tees: back (difficulty 2), middle (1), forward (0) along the first leg
    s_mid = yd(rng.uniform(12, 25))
    s_fwd = s_mid + yd(rng.uniform(10, 25) if par == 3 else rng.uniform(25, 45))
    tees = [point_at(pts, s)[:2] for s in (s_fwd, s_mid, 0.0)]
    # fairway range along the path
    fw_start = s_fwd + yd(rng.uniform(40, 70)) if par > 3 else total - g_ry - yd(rng.uniform(15, 30))
    phase = rng.uniform(0, 6.28)
    # --- sand: greenside and fairway bunkers (ellipses)
    sand = []
    for _ in range(rng.randint(1, 2) + st['sand']):
        a = ghead + math.pi + rng.choice([-1, 1]) * rng.uniform(0.5, 2.2)   # beside/behind
        r = rng.uniform(11, 16)
        d = max(g_rx, g_ry) + r * 0.6
        sand.append((gx + d * math.sin(a), gy - d * math.cos(a), r, r * rng.uniform(0.7, 1.2), rng.uniform(0, 3)))
    if par > 3:
        for _ in range(rng.randint(0, 1) + st['sand']):
            s = yd(rng.uniform(225, 275))
            if s > total - yd(60):
                continue
            x, y, h = point_at(pts, s)
            off = rng.choice([-1, 1]) * (fw_half + rng.uniform(-4, 10))
            sand.append((x + off * math.cos(h), y + off * math.sin(h), rng.uniform(13, 20), rng.uniform(9, 14), h))
    # --- water
    water, creek = [], None
    if st['wkind'] == 'creek' and num in (1, 18):
        creek = point_at(pts, total - g_ry - yd(rng.uniform(20, 35))) + (10.0,)
    elif rng.random() < st['water']:
        if par == 3 or (st['wkind'] == 'pond' and par != 5):
            # pond in front of the green, carried from every tee
            s = total - g_ry - yd(rng.uniform(30, 50))
            x, y, h = point_at(pts, s)
            water.append((x, y, fw_half + rng.uniform(20, 45), yd(rng.uniform(10, 16)), h))
        elif par == 5 and st['wkind'] == 'pond':
            creek = point_at(pts, total - yd(rng.uniform(95, 130))) + (float(TILE),)
        else:
            # lake along one side of the fairway
            s = rng.uniform(yd(150), total - yd(70))
            x, y, h = point_at(pts, s)
            off = rng.choice([-1, 1]) * (fw_half + rng.uniform(28, 45))
            water.append((x + off * math.cos(h), y + off * math.sin(h), rng.uniform(22, 34), rng.uniform(60, 110), h))

    def terrain(px, py, c, r):
        if c == 0 or r == 0 or c == cols - 1 or r == rows - 1:
            return OOB
        if in_ellipse(px, py, green):
            return GREEN
        teebox = any(abs(px - tx) <= 16 and abs(py - ty) <= 20 for tx, ty in tees)
        if not teebox:
            if any(in_ellipse(px, py, w) for w in water):
                return WATER
            if creek:
                cx, cy, h, w = creek
                if abs((px - cx) * math.sin(h) - (py - cy) * math.cos(h)) <= w:
                    return WATER
        if any(in_ellipse(px, py, e) for e in sand):
            return SAND
        if teebox:
            return FAIRWAY
        d, s = seg_nearest(px, py, pts)
        if fw_start <= s and d <= fw_half + 6 * math.sin(s / 60.0 + phase):
            return FAIRWAY
        if in_ellipse(px, py, (gx, gy, g_rx + 12, g_ry + 12, ghead)):
            return FAIRWAY                               # apron
        return ROUGH

    types, heights = [], []
    for r in range(rows):
        for c in range(cols):
            t = terrain(c * TILE + TILE / 2.0, r * TILE + TILE / 2.0, c, r)
            h = (r // 2) % 2 if t == FAIRWAY else (1 if t == ROUGH and rng.random() < 0.3 else 0)
            types.append(t)
            heights.append(h)
    grid = lambda x, y: types[int(y) // TILE * cols + int(x) // TILE] if 0 <= x < cols * TILE and 0 <= y < rows * TILE else OOB
    # --- cup: on the green, off centre, at least 7 px inside green tiles
    for _ in range(200):
        cx = gx + rng.uniform(-0.45, 0.45) * (g_rx if not wide else 40)
        cy = gy + rng.uniform(-0.45, 0.45) * g_ry
        if all(grid(cx + dx, cy + dy) == GREEN for dx in (-7, 0, 7) for dy in (-7, 0, 7)):
            break
    else:
        cx, cy = gx, gy
    cup = (int(round(cx)), int(round(cy)), rng.randrange(256))
    # --- trees in the rough, clear of everything else by 12 px
    trees = []
    step = 70 / st['trees']
    s = rng.uniform(0, step)
    while s < total + g_ry + 40:
        x, y, h = point_at(pts, min(s, total))
        if s > total:
            x, y = x + (s - total) * math.sin(h), y - (s - total) * math.cos(h)
        for sgn in (-1, 1):
            off = sgn * (fw_half + rng.uniform(24, 70))
            tx, ty = x + off * math.cos(h) + rng.uniform(-10, 10), y + off * math.sin(h) + rng.uniform(-10, 10)
            if all(grid(tx + dx, ty + dy) == ROUGH for dx in (-12, 0, 12) for dy in (-12, 0, 12)) \
                    and all(math.hypot(tx - a, ty - b) > 22 for a, b, k in trees):
                trees.append((int(tx), int(ty), rng.randrange(5)))
        s += step * rng.uniform(0.7, 1.3)
    # --- waypoints for the flyover (kind 5): the bends, or the middle of a straight hole
    acc, way = 0.0, []
    for leg in legs[:-1]:
        acc += leg
        way.append(point_at(pts, acc)[:2])
    if not way and par > 3:
        way.append(point_at(pts, total / 2)[:2])
    recs = [cup] + [(int(round(x)), int(round(y)), 0) for x, y in tees] + trees + \
           [(int(round(x)), int(round(y)), 5) for x, y in way]
    mp = struct.pack('>BBbhh', 0, 0, TILE, cols, rows) + bytes(b for t, h in zip(types, heights) for b in (t, h))
    dat = struct.pack('>h', len(recs)) + b''.join(struct.pack('>hhB', *rec) for rec in recs)
    return dict(map=mp, data=dat, cols=cols, rows=rows, types=types, heights=heights, pts=pts,
                total=total, cup=cup, tees=tees, grid=grid, par=par)


# ---------------------------------------------------------------- challenges
# (type, course, hole, yards from the cup, max strokes, target ft)
CHALLENGES = [
    (0, 0, 4, 150, 1, 0), (0, 2, 7, 170, 1, 0), (0, 4, 9, 230, 2, 0),
    (1, 1, 3, 60, 3, 0), (1, 3, 8, 130, 3, 0), (1, 4, 1, 300, 4, 0),
    (2, 3, 2, 100, 1, 30), (2, 1, 11, 130, 1, 25), (2, 2, 17, 160, 1, 20),
]


def challenge_tee(h, dist_yd):
    """A point on the centre line about dist_yd from the cup, on fairway or rough."""
    cx, cy = h['cup'][:2]
    best = None
    s = 0.0
    while s < h['total']:
        x, y, _ = point_at(h['pts'], s)
        d = math.hypot(x - cx, y - cy) / PX_PER_YD
        ok = all(h['grid'](x + dx, y + dy) in (FAIRWAY, ROUGH) for dx in (-8, 0, 8) for dy in (-8, 0, 8))
        score = abs(d - dist_yd) + (0 if h['grid'](x, y) == FAIRWAY else 8)   # prefer fairway
        if ok and (best is None or score < best[0]):
            best = (score, int(round(x)), int(round(y)))
        s += 2.0
    return best[1], best[2]


def main():
    os.makedirs(OUT, exist_ok=True)
    make_math()
    make_pals()
    rng = random.Random(20240611)
    holes = {}
    for ci, code in enumerate(CODES):
        pars = PARS[code]
        assert len(pars) == 18 and 70 <= sum(pars) <= 72
        write(code + '.bin', struct.pack('>h18B', 18, *pars))
        for n in range(1, 19):
            h = make_hole(code, n, pars[n - 1], rng)
            holes[(ci, n)] = h
            write('%s%02d.bin' % (code, n), h['map'])
            write('%s%02d_data.bin' % (code, n), h['data'])
    ch = struct.pack('>h', len(CHALLENGES))
    for typ, course, hole, dist, strokes, target in CHALLENGES:
        x, y = challenge_tee(holes[(course, hole)], dist)
        ch += struct.pack('>BBBhhBB', typ, course, hole, x, y, strokes, target)
    write('ch.bin', ch)
    if '--check' in sys.argv:
        check()


# ---------------------------------------------------------------- read-back check
def check():
    def rd(n):
        with open(os.path.join(OUT, n), 'rb') as f:
            return f.read()
    m = struct.unpack('>h256h256h', rd('math.bin'))
    sin, tan = m[1:257], m[257:]
    assert all(tan[i] < tan[i + 1] for i in range(63)) and sin[64] == 256
    p = rd('pals.bin')
    pos, n = 0, 0
    while pos < len(p):
        assert p[pos] == 13
        pos += 1 + 3 * p[pos]
        n += 1
    assert n == 13 and pos == len(p)
    world = lambda px: (px << 16) // 180                  # toWorld(px << 8)
    feet = lambda a, b: math.hypot(world(a[0]) - world(b[0]), world(a[1]) - world(b[1])) / 256
    maxh = [0] * 6
    print('hole      par  cols x rows   px        yd(easy/med/back)   trees way  terrain counts F G S R W O')
    for ci, code in enumerate(CODES):
        pars = struct.unpack('>h18B', rd(code + '.bin'))
        assert pars[0] == 18
        for n in range(1, 19):
            name = '%s%02d' % (code, n)
            b = rd(name + '.bin')
            _, _, ts, cols, rows = struct.unpack('>BBbhh', b[:7])
            assert ts == TILE and len(b) == 7 + 2 * cols * rows and cols * TILE >= 240 and rows * TILE >= 300
            cells = [(b[7 + 2 * i], b[8 + 2 * i]) for i in range(cols * rows)]
            cnt = [0] * 6
            for t, h in cells:
                assert t < 6
                cnt[t] += 1
                maxh[t] = max(maxh[t], h)
            assert cnt[OOB] > 0 and cnt[GREEN] > 0
            ter = lambda x, y: cells[y // ts * cols + x // ts][0] if 0 <= x < cols * ts and 0 <= y < rows * ts else OOB
            d = rd(name + '_data.bin')
            cnt_r = struct.unpack('>h', d[:2])[0]
            assert len(d) == 2 + 5 * cnt_r and cnt_r >= 4
            recs = [struct.unpack('>hhB', d[2 + 5 * i:7 + 5 * i]) for i in range(cnt_r)]
            cup, tees = recs[0], recs[1:4]
            assert ter(cup[0], cup[1]) == GREEN
            for t in tees:
                assert ter(t[0], t[1]) == FAIRWAY
            for r in recs[4:]:
                assert r[2] >= 5 or ter(r[0], r[1]) == ROUGH
            lens = [feet(t, cup) / 3 for t in tees]
            assert lens[0] < lens[1] < lens[2]
            par = pars[n]
            lo, hi = {3: (100, 220), 4: (280, 460), 5: (420, 570)}[par]
            assert lo <= lens[0] and lens[2] <= hi, (name, lens)
            print('%s  %d   %2d x %2d   %3dx%4d  %3d/%3d/%3d          %2d   %d    %s' % (
                name, par, cols, rows, cols * ts, rows * ts, lens[0], lens[1], lens[2],
                sum(1 for r in recs[4:] if r[2] < 5), sum(1 for r in recs[4:] if r[2] >= 5), cnt))
    c = rd('ch.bin')
    k = struct.unpack('>h', c[:2])[0]
    assert len(c) == 2 + 9 * k
    for i in range(k):
        typ, course, hole, x, y, strokes, target = struct.unpack('>BBBhhBB', c[2 + 9 * i:11 + 9 * i])
        name = '%s%02d' % (CODES[course], hole)
        b = rd(name + '.bin')
        cols = struct.unpack('>h', b[3:5])[0]
        t = b[7 + 2 * (y // TILE * cols + x // TILE)]
        cup = struct.unpack('>hhB', rd(name + '_data.bin')[2:7])
        assert t in (FAIRWAY, ROUGH) and typ < 3
        print('challenge %d: type %d %s tee (%d,%d) terrain %d, %d yd to cup, %d strokes, target %d ft' % (
            i, typ, name, x, y, t, feet((x, y), cup) / 3, strokes, target))
    print('max height byte per terrain:', maxh)


if __name__ == '__main__':
    main()
