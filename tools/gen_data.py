#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: the level file, the tables with the actor
records and the scene, the animation files and blank single-colour placeholder art.
Run from the project's root: python3 tools/gen_data.py"""
import os
import struct
import zlib

OUT = 'src/main/resources'


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    write(name + '.png', data)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


S = lambda *v: struct.pack('>%dh' % len(v), *v)
I = lambda *v: struct.pack('>%di' % len(v), *v)
B = lambda *v: struct.pack('>%db' % len(v), *v)
UTF = lambda s: struct.pack('>H', len(s)) + s.encode()

# sheets by file id: image name, colour, frames (x, y, w, h)
SHEETS = [('img/tiles', (120, 80, 40), [(0, 0, 16, 16)]),
          ('img/player', (40, 90, 220), [(0, 0, 16, 32), (0, 0, 32, 16), (0, 0, 16, 16)]),
          ('img/enemy', (200, 40, 40), [(0, 0, 16, 32)]),
          ('img/item', (230, 200, 40), [(0, 0, 16, 16)]),
          ('img/effect', (255, 255, 255), [(0, 0, 6, 6)]),
          ('img/public', (40, 220, 90), [(0, 0, 8, 8)]),
          ('img/sky', (150, 200, 240), [(0, 0, 16, 16)])]
for name, colour, frames in SHEETS:
    png(name, max(f[2] for f in frames), max(f[3] for f in frames), colour)


def anim(file_id, size, count, special=None, boxes=None, bodies=None, low=()):
    """count actions of 2 frames; special maps an action to (frames, motion, attrs, attack box[,
    ticks of the key frame, which holds the attrs and the box]); bodies maps an action to its own
    body box; the actions in low get a body half as tall, drawn with the sheet's third image."""
    w, h = size
    # the body box's bottom row is the actor's y, as the ground snap and the platforms place it
    body = boxes or (-w // 2, 1 - h, w // 2 - 1, 0)
    quads_a, quads_b, variants, data, motion = [body], [(0, 0, 0, 0)], [], [], []
    half = (body[0], body[3] - h // 2 + 1, body[2], body[3])
    counts, offsets = [], []
    for a in range(count):
        frames, mot, attrs, attack, hold = ((special or {}).get(a, (2, (0, 0, 0, 0), 0, None)) + (2,))[:5]
        qa = half if a in low else (bodies or {}).get(a, body)
        if qa not in quads_a:
            quads_a.append(qa)
        offsets.append(len(data))
        counts.append(frames)
        motion.append(mot)
        for f in range(frames):
            key = attrs != 0 and f == frames // 2
            qb = attack if key and attack else (0, 0, 0, 0)
            if qb not in quads_b:
                quads_b.append(qb)
            variants.append((quads_a.index(qa), quads_b.index(qb)))
            data += [(len(variants) - 1) | (hold if key else 2) << 10, attrs if key else 0]
    out = S(count) + S(*counts) + S(*offsets) + S(*range(count))
    out += S(len(data)) + S(*[(v + 32768) % 65536 - 32768 for v in data])
    out += S(count * 5) + B(*[b for m in motion for b in m + (0,)])
    out += S(len(variants)) + B(*[b for v in variants for b in v])
    out += S(*([1] * len(variants))) + S(*[v[0] for v in variants])
    out += S(len(quads_a) * 4) + S(*[c for q in quads_a for c in q])
    out += S(len(quads_b) * 4) + S(*[c for q in quads_b for c in q])
    # one entry per body box: the sheet's first (low body: third) image, top-left at the box's corner
    out += S(len(quads_a)) + I(*[r << 18 | (q[0] & 0x1FF) << 9 | (q[1] & 0x1FF) for r, q in enumerate(quads_a)])
    out += S(len(quads_a)) + I(*[file_id << 16 | (2 if low and q == half else 0) for q in quads_a]) + B(0)
    return out


WALK, JUMP, FALL = (2, 0, 0, 0), (0, -9, 0, 1), (0, 0, 0, 1)
MELEE = (10, -28, 30, -4)
player = {2: (4, WALK, 0, None), 3: (4, WALK, 0, None), 8: (6, (0, 0, 0, 0), 0, None)}
for a in range(10, 22):
    player[a] = (3, FALL, 0, None)
player[11] = (3, JUMP, 0, None)
player[25] = (4, (1, 0, 0, 0), 0, None)   # crawl
player[28] = (4, (3, 0, 0, 0), 0, None)   # roll
player[35] = player[36] = (3, (0, 0, 0, 0), 0x5211, MELEE)  # a hit plays the target's animation 1, a short hurt
for a in list(range(37, 71)) + [74, 75, 76] + list(range(91, 97)):
    player[a] = (2, (0, 0, 0, 0), 0x0001, None)
# shots per slot (forward, up, jump, jump up, crouched): box 2 ends at the muzzle; grenades
# (action 28, jump, crouched): box 2 is centred where the grenade appears, 40 px ahead
MUZZLE, UP, LOW = (10, -22, 12, -20), (0, -38, 2, -36), (10, -11, 12, -9)
for s in (37, 48, 60):
    for a, box in zip(range(s, s + 5), (MUZZLE, UP, MUZZLE, UP, LOW)):
        player[a] = (2, (0, 0, 0, 0), 0x0001, box, 1)
player[124] = (2, (0, 0, 0, 0), 0x0001, (32, -28, 48, -12), 1)
player[21] = (3, FALL, 0x0001, (32, -28, 48, -12), 1)
player[30] = (2, (0, 0, 0, 0), 0x0001, (32, -12, 48, -4), 1)
# mounted gun aimed at 0, 30 and 60 (74-76): the muzzle is the attack box
for a in (74, 75, 76):
    player[a] = (2, (0, 0, 0, 0), 0x0001, (10, -24, 20, -16))
# bars: move along (87), shots ahead, up and down (88, 90, 97)
player[87] = (4, WALK, 0, None)
for a, y in ((88, -20), (90, -32), (97, -8)):
    player[a] = (2, (0, 0, 0, 0), 0x0001, (8, y - 4, 12, y), 1)
player[101] = (4, WALK, 0, None)                       # push
player[117], player[118] = (2, (0, -2, 0, 0), 0, None), (2, (0, 3, 0, 0), 0, None)  # pole: climb, slide
enemy = {6: (4, (1, 0, 0, 0), 0, None), 7: (4, (2, 0, 0, 0), 0, None), 8: (4, (-1, 0, 0, 0), 0, None),
         40: (3, (2, -6, 0, 1), 0, None), 14: (3, (0, 0, 0, 1), 0, None)}
for a in (9, 10, 11, 12, 1, 2, 3, 5, 6, 7, 9, 10, 11):
    enemy.setdefault(a, (3, (0, 0, 0, 0), 0x3209, MELEE))
enemy[15] = (3, (0, 0, 0, 0), 0x5209, (-24, -40, 24, 8))
# soldier: 13 dodges back, 18 flees backing off; 10-12 shoot or throw once from the box, clear of the body
enemy[13] = (3, (-3, 0, 0, 0), 0, None)
enemy[18] = (4, (-3, 0, 0, 0), 0, None)
enemy[10] = enemy[11] = enemy[12] = (3, (0, 0, 0, 0), 0x3209, (14, -26, 18, -22), 1)
# bomb: 14 is thrown and bounces, 40 is lobbed, 15 blasts (its hit plays animation 0, a short hurt,
# on soldiers too); egg: 0 and 1 fall, 4 hatches
shell = {14: (3, (5, -6, 0, 1), 0, None), 40: (3, (5, -6, 0, 1), 0, None),
         15: (3, (0, 0, 0, 0), 0x5200, (-24, -40, 24, 8))}
egg_anim = {0: (2, FALL, 0, None), 1: (2, FALL, 0, None), 4: (6, (0, 0, 0, 0), 0, None)}
# turret, trap, marker and mine: 1 and 2 strike round them, 6-12 aim and shoot once
fixed = {1: (4, (0, 0, 0, 0), 0x3009, (-16, -32, 16, 0)), 2: (3, (0, 0, 0, 0), 0x5009, (-24, -40, 24, 8))}
for a in range(6, 13):
    fixed[a] = (3, (0, 0, 0, 0), 0x0001, (6, -26, 10, -22), 1)
# the player's body ends on its posY row (groundY snaps posY onto the last free row over a slope)
# and is one pixel wider than a tile, so it stands on the floor beside a ladder's top; ladder
# (104-114) and ledge (79 hang, 80 climb) frames hold the hands at the origin
bodies = {a: (-8, 1, 7, 32) for a in (104, 109, 112, 113, 114)}
bodies[79], bodies[80] = (-15, 1, 0, 32), (1, -31, 17, 0)
# ladder shots: the climb may leave playback reversed, so the one-tick key frame is the middle of three
for a, muzzle in ((109, (8, 8, 12, 10)), (113, (8, 0, 12, 2)), (114, (8, 16, 12, 18))):
    player[a] = (3, (0, 0, 0, 0), 0x0001, muzzle, 1)
write('data/anim_player.bin', anim(1, (16, 32), 125, player, boxes=(-8, -31, 8, 0), bodies=bodies,
                                   low=set(range(22, 31)) | {41, 52, 64}))
write('data/anim_enemy.bin', anim(2, (16, 32), 49, enemy))
# a crate's break (action 4) blasts around it on its middle frame
write('data/anim_item.bin', anim(3, (16, 16), 20, {4: (3, (0, 0, 0, 0), 0x3009, (-20, -24, 19, 0))}))
# the crumbling floor: one pixel wider than a tile, so the tile it fills is the one under its
# sprite; action 2 falls
write('data/anim_floor.bin', anim(3, (16, 16), 3, {2: (2, FALL, 0, None)}, boxes=(-8, -15, 8, 0)))
write('data/anim_effect.bin', anim(4, (6, 6), 53, boxes=(-3, -3, 2, 2)))
write('data/anim_public.bin', anim(5, (8, 8), 16))
write('data/anim_fixed.bin', anim(2, (16, 32), 22, fixed))
write('data/anim_shell.bin', anim(4, (6, 6), 41, shell))
write('data/anim_egg.bin', anim(5, (8, 8), 5, egg_anim))

# classes: (type, flags, animation file)
CLASSES = [(1, 8, 0),                                  # 0 player
           (52, 9, 1), (56, 1, 4), (37, 9, 1), (38, 9, 6), (55, 9, 5), (27, 0, 4), (28, 0, 4), (61, 0, 4),
           (3, 0, 2), (21, 40, 2), (22, 0, 7), (23, 32, 2), (25, 0, 2), (26, 9, 2), (31, 0, 2), (32, 0, 2),
           (34, 0, 2), (35, 32, 2), (36, 0, 2), (102, 8, 2), (351, 0, 2), (26, 24, 2), (2, 0, 3)]
# getScoreValue gives class 25 (the soldier) 100 and class 26 (a crate) 500
CLASSES += [(0, 0, 2), (52, 9, 1), (26, 9, 2)]
COLS, ROWS, GROUND = 120, 25, 20
records = []


def record(cls, x, y, zone=None, params=(), frame=0, flags=8):
    r = [0] * 50
    r[0], r[2], r[7], r[8], r[9] = cls, flags, frame, x, y
    r[10:14] = zone or (x - 64, y - 64, x + 64, y + 16)
    r[15:15 + len(params)] = params
    records.append(r)
    return len(records) - 1


g = GROUND * 16 - 1
record(0, 40, g)
# flag 32 keeps a record's actor still: a template that Actor.create copies
bomb = record(5, 760, -40, flags=8 | 32)
soldier_params = [60, 0, 20, 35, 45, 65, 80, 90, 101, 101, 20, 0, 0, 50, 40, 20, 40, 30, 40, 30,
                  120, 30, 150, 120, 16, 20, -1, 0, bomb, 5, 150]
soldier = record(25, 420, g, params=soldier_params)
# the turret stands on the floor beside the ladder, over the ground the player walks along
record(2, 728, g - 96, zone=(560, g - 160, 840, g + 1), params=[40, 150, -1, 0, 10])
# flag 2 leaves a record out until something spawns it: the trap drops this egg, which falls (action
# 2) and hatches a soldier (entry 15, set below)
egg = record(4, 1000, g - 64, flags=8 | 2)
records[egg][3] = 2
# the runner comes in from the edge of the locked view on the alarm (entry 27), which the arena raises
runner = record(3, 1280, g, params=[30, 100, 60, 30, 2, 5, 3, 2, 50, 0, 20, bomb, 1, 1])
record(6, 980, g, params=[0, 30, egg, -1, 0])
# the marker shows on the spot the player enters, then strikes down from its place in the sky
record(7, 1040, g - 160, zone=(1000, g - 48, 1080, g + 1), params=[0, 4, 20])
record(8, 1100, g, zone=(1084, g - 32, 1116, g + 1))
# the arena: its alarm (entry 25) locks the view until the alert ends, when the runner is down
record(9, 1200, g, params=[0, 0, 8, 8, 1, 0, 0, 0, 0, 0, 1])
record(10, 300, g - 24, params=[0, 1, 48, 2, 10])
record(11, 1864, g, params=[0, 20])                     # crumbles while pushed from the right
record(12, 1832, g)                                     # throws the player over the crumbling floor
record(13, 560, g - 38, zone=(540, g - 80, 620, g - 70))
pickup = record(17, 150, g)
crate = record(26, 600, g, params=[10, 1, 0, 1, pickup, 10, 2])
record(15, 1300, g - 40, zone=(1296, g - 112, 1312, g - 40))
record(16, 1400, g - 72, zone=(1392, g - 72, 1408, g - 12), params=[1])
record(18, 1500, g, params=[2])
record(19, 250, g)
record(21, 1600, g)
record(22, 1700, g)
script = record(23, 800, g, zone=(780, g - 64, 820, g), params=[0, bomb])
# crates drop copies of a pickup kept out of reach (a copy needs its source in play), each with
# its kind (0 and 1 weapons, 2 and 3 ammo, 4 grenades, 5 health) and amount; 0 in entry 16
# leaves the broken crate in place, 1 in entry 18 lets its blast hurt the player
template = record(17, 8, -100)
records[crate][19] = template
for x, removed, kind, amount in ((90, 1, 4, 5), (120, 0, 5, 20), (190, 1, 1, 0), (220, 1, 3, 20)):
    record(26, x, g, params=[10, removed, 0, removed, template, amount, kind])
# what the player copies for its shells (readStat(16400): its entry 16), parked past the map's end
# with flag 32 (never updated), and for its grenades (16401: entry 17), the bomb template
records[0][16:18] = [record(20, 1960, g, flags=40), bomb]
# templates: the soldier that eggs hatch and the egg the runner drops
soldier_copy = record(25, 420, -40, params=soldier_params, flags=8 | 32)
egg_copy = record(4, 700, -40, params=[soldier_copy], flags=8 | 32)
records[egg][15] = soldier_copy
records[runner][24] = egg_copy
data = b''
offsets = []
for r in records:
    offsets.append(len(data) // 2)
    data += S(*r)
keys = lambda ks: b''.join(S(t) + B(a, 0) + S(x, y) + B(f) for t, a, x, y, f in ks)
# the director's keys: curtain (11, 9), slow motion (1, 2); key flags 2 clear flag 8, 1 face left,
# 4 let the bomb leave the scene, 8 end the track
tracks = [keys([(0, 11, 800, g, 0), (10, 1, 800, g, 0), (20, 2, 800, g, 0), (30, 9, 800, g, 2), (40, 0, 800, g, 8)]),
          keys([(0, 0, 760, g, 0), (20, 0, 820, g, 1), (40, 0, 800, g, 4)])]
tables = B(0) + S(len(CLASSES)) + b''.join(S(t, f, a, 0) for t, f, a in CLASSES)
# file 12 holds the bullets and hit effects, 31 the player's effects
files = ['/data/anim_player.bin', '/data/anim_enemy.bin', '/data/anim_item.bin', '/data/anim_public.bin'] \
    + ['/data/anim_fixed.bin', '/data/anim_shell.bin', '/data/anim_egg.bin', '/data/anim_floor.bin'] + [''] * 4 + ['/data/anim_effect.bin'] + [''] * 18 + ['/data/anim_effect.bin']
tables += S(len(files)) + b''.join(UTF(f) for f in files) + S(3, 3, 3, 3)
tables += S(len(records), len(data) // 2) + S(*offsets) + data
tables += B(1) + B(len(tracks)) + b''.join(S(len(t)) + t for t in tracks)
write('data/tables.bin', tables)

# the map: model tile codes, remapped by TileMap on load (12 wall, 2 ladder, 14 one-way, 1 ledge,
# 4-6 and 20-22 gentle slopes, 10 steep slope)
col = [[0] * COLS for _ in range(ROWS)]
for x in range(COLS):
    for y in range(GROUND, ROWS):
        col[y][x] = 12
for x in range(0, COLS):
    col[ROWS - 1][x] = 12
for x in (0, COLS - 1):
    for y in range(ROWS):
        col[y][x] = 12
for i, c in enumerate((20, 21, 22)):
    col[GROUND - 1][24 + i] = c
for x in range(27, 31):
    col[GROUND - 1][x] = 12
# a second rise, off which the player walks onto the spring
for i, c in enumerate((20, 21, 22, 12)):
    col[GROUND - 1][110 + i] = c
for x in range(34, 40):
    col[GROUND - 5][x] = 14
for y in range(GROUND - 6, GROUND):
    col[y][44] = 2
for x in range(45, 50):
    col[GROUND - 6][x] = 12
col[GROUND - 6][45] = 1
for y in range(GROUND - 3, GROUND):
    col[y][52] = 12
col[GROUND - 3][52] = 1  # a ledge on the wall, in a jump's reach
layer0 = bytes((0 if col[y][x] else 1) for y in range(ROWS) for x in range(COLS))
layer1 = bytes([255]) * (COLS * ROWS)
layer2 = bytes(col[y][x] for y in range(ROWS) for x in range(COLS))
area = bytes([COLS, ROWS, 16, 16, 0, 0]) + layer0 + layer1 + layer2
ids = list(range(len(SHEETS)))
layer = B(len(ids)) + S(*ids) + b''.join(S(0) for _ in ids) + B(2) + B(0, 0, 6, 0) + B(2) + B(0, 0, 1, 0)
level = B(0) + I(0) + B(1) + I(0, len(area)) + area
level += B(1) + I(0, len(layer)) + layer + B(1) + I(0, len(layer)) + layer
blocks = [UTF(n) + S(len(f)) + S(*[c for fr in f for c in fr]) for n, _, f in SHEETS]
pos = [0]
for b in blocks:
    pos.append(pos[-1] + len(b))
level += I(*pos) + b''.join(blocks)
write('data/level.bin', level)

png('bg', 240, 320, (20, 20, 60))
png('level_2', 448, 320, (60, 90, 140))
png('digits_damage', 80, 100, (255, 80, 80))
png('digits_heal', 80, 100, (80, 255, 80))
png('corner', 8, 8, (200, 160, 90))
png('edge_v', 4, 8, (160, 120, 60))
png('edge_h', 8, 4, (160, 120, 60))
# a short silent clip
pcm = bytes(800)
write('sound/EVIL_HUNTER2_GAME.wav', b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt '
      + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(pcm)) + pcm)
