#!/usr/bin/env python3
"""Writes the second game's placeholder data into src/main/resources (run from the repo root).

- hdr: one language, folder "en".
- en/1.txt (ids -2..99) and en/2.txt (ids 100..314): "id=text", each text showing its own id;
  6 and 40 carry the placeholder %U (money, version); 92-94 (help) have ten lines each.
- res/palette.txt: 86 colours (RRGGBB).
- res/7: resource 7 (format: SceneGame.setItemCount), the fewest rooms, objects, menu classes,
  actions, motives, relationship classes and items that run new game, play, quests, save and continue.
  Data text ids: object labels 250+type, actions 30-47 280+n, motive warnings 298-300,
  relationship classes 301-308, items 309-314.
- res/13: blank 128x56 room-tile sheet (PNG).
- res/0-3: the sounds (0 confirm, 1 cancel, 2 music, 3 quest step), each the shortest silent WAV:
  one 16-bit mono sample of 0 at 8000 Hz.
"""
import struct, zlib

R = 'src/main/resources/'

def text(i):
    if i in (6, 40):
        return '%d %%U' % i
    if i in (92, 93, 94):
        return '|'.join('%d.%d' % (i, n) for n in range(1, 11))
    return str(i)

for name, ids in (('en/1.txt', range(-2, 100)), ('en/2.txt', range(100, 315))):
    with open(R + name, 'w') as f:
        f.writelines('%d=%s\n' % (i, text(i)) for i in ids)
with open(R + 'hdr', 'w') as f:
    f.write('en\n')

colours = {0: 0x000000, 1: 0xffffff, 5: 0x606060, 69: 0x404040, 76: 0xc0c0c0, 77: 0x204060}
with open(R + 'res/palette.txt', 'w') as f:
    f.writelines('%06x\n' % colours.get(i, 0x808080) for i in range(86))

b = lambda *v: struct.pack('>%db' % len(v), *v)
h = lambda *v: struct.pack('>%dh' % len(v), *v)
out = b(0)                                             # houses
# rooms 0-6 in a row: door 16 leads to the next room, door 18 back; the characters stand on the
# type-20 points (two in rooms 4 and 5); room 1 also holds the bed 11, 12 (action 46, costs 15)
# and the paying objects 13 and 14. Objects stand on one line, x -48, -32, ... in list order.
rooms = [[20, 16], [20, 18, 16, 11, 12, 13, 14], [20, 18, 16], [20, 18, 16], [20, 20, 18, 16],
         [20, 20, 18, 16], [20, 18]]
out += b(len(rooms))                                   # rooms: 3 + 3 tiles, floor 0, wall 0
for r, types in enumerate(rooms):
    out += b(3, 3, 0, 0, len(types))
    for i, t in enumerate(types):
        out += b(t, -48 + 16 * i, 40, {16: r + 1, 18: r - 1}.get(t, 0))
out += b(30)                                           # object types: sprite 60+t, label 250+t
for t in range(30):
    out += h(60 + t, -1 if t == 20 else 250 + t)
# menu classes: 13 -> 30, 14 -> 31, bed -> 47 (sleep), 12 -> 46; characters: social 36-45
classes = [[30], [31], [47], [46], []] + [list(range(36, 46))] * 8
out += b(len(classes)) + b''.join(b(len(c), *c) for c in classes)
quest = [128, 129, 132, 133, 136, 137, 139, 140, 144, 145, 149, 151, 154, 155, 157, 159, 161, 164,
         166, 168, 170, 172, 174, 176, 178, 180, 182, 184, 186]
out += b(48)                                           # actions: text, duration, motive, gain
for a in range(48):
    out += h(([193] + quest + list(range(280, 298)))[a])
    out += b(10, a % 3) + h(10)
# motives: warning text, start, decay per minute (0 falls slowest, 1 fastest)
out += b(3) + b''.join(h(298 + m, 3000) + b(d) for m, d in enumerate((-2, -3, -1)))
out += b(8) + b''.join(h(301 + k, -400 + 100 * k) + b(1) for k in range(8))  # relationships
out += b(6) + b''.join(h(309 + q) for q in range(6))                     # items
with open(R + 'res/7', 'wb') as f:
    f.write(out)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 128, 56, 8, 6, 0, 0, 0))
png += chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(128 * 4) for _ in range(56)), 9))
png += chunk(b'IEND', b'')
with open(R + 'res/13', 'wb') as f:
    f.write(png)

fmt = struct.pack('<HHIIHH', 1, 1, 8000, 16000, 2, 16)
body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', 2) + bytes(2)
for n in range(4):
    with open(R + 'res/%d' % n, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', len(body)) + body)
