#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources, in its plainest working form.

Art is blank: sprite sheets hold no frames, images are transparent or one flat colour, the sounds
are silent. The data files hold what the code reads: the animation tables, the "/bo" strings,
pitch objects and sheets, the team database "/db.bin" and the two pitch maps.
Run from the project's root:  python3 tools/make_resources.py
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, rgba):
    """A PNG of one colour; rgba is (r, g, b, a)."""
    row = b'\0' + bytes(rgba) * width
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def anim_bin():
    """12 tables: no part records (blank art), one-frame sequences; table 4 is the intro, whose
    last frame has duration 0 so that the animation finishes by itself."""
    out = b''
    for slot in range(12):
        if slot == 4:
            seqs = [[13, 13, 13, 13, 0]]
        else:
            seqs = [[1]] * 32
        frames = [d for s in seqs for d in s]
        out += struct.pack('>BH', slot, 0)
        out += bytes([255]) + bytes(255)
        out += bytes([len(seqs)]) + bytes(len(s) for s in seqs)
        out += bytes(len(frames)) + bytes(frames) + bytes(2 * len(frames))
    return out + b'\xff'


# A sprite sheet with no frames: flags 0, shift 0, no data, no palettes.
EMPTY_SHEET = struct.pack('>iBiBB', 0, 0, 0, 0, 0)


def sound_bank():
    """12 silent clips: 0 to 4 WAV, 5 to 11 MIDI; the header counts the 13 offsets (LE)."""
    wav = b'RIFF' + struct.pack('<I', 36) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
        + b'data' + struct.pack('<I', 0)
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    clips = [wav] * 5 + [midi] * 7
    offsets = [0]
    for c in clips:
        offsets.append(offsets[-1] + len(c))
    return struct.pack('<I', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(clips)


def message_texts():
    src = open(os.path.join(ROOT, 'src', 'main', 'java', 'GameText.java'), encoding='utf-8').read()
    body = src[src.index('messageTexts'):]
    body = body[body.index('{') + 1:body.index('};')]
    return re.findall(r'"((?:[^"\\]|\\.)*)"', body)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# Pitch objects: role, kind, sheet, first sequence, x, y (whole units).
PLAYER_SHEET, KEEPER_SHEET, BALL_SHEET, GOAL_SHEET, FX_SHEET, SCENERY_SHEET = range(6)
PLAYER_SEQUENCES = 48
BALL_SEQUENCES = 9
FX_SEQUENCES = 30
LEADER_SEQUENCE = 29


def entities():
    objs = []
    for side in range(2):
        for unit in range(11):
            objs.append((0, 0, KEEPER_SHEET if unit == 0 else PLAYER_SHEET, 0, 0, 0))
    objs.append((2, 0, BALL_SHEET, 0, 0, 0))
    objs.append((3, 0, GOAL_SHEET, 0, -528, 0))
    objs.append((3, 0, GOAL_SHEET, 1, 528, 0))
    objs.append((4, 0, SCENERY_SHEET, 0, 0, 0))
    objs.append((5, 3, FX_SHEET, 10, 0, 0))
    objs.append((6, 3, FX_SHEET, 13, 0, 0))
    objs.append((7, 3, FX_SHEET, 23, 0, 0))
    objs.append((8, 3, FX_SHEET, LEADER_SEQUENCE, 0, 0))
    return struct.pack('>H', len(objs)) + b''.join(struct.pack('>BBBBhh', *o) for o in objs)


def runs(sequences):
    """Sequence s lists (frame, ticks) pairs, stored low byte first as frame | ticks << 8."""
    total = sum(len(s) for s in sequences)
    out = struct.pack('>HH', total, len(sequences))
    for s in sequences:
        out += bytes([0, len(s)]) + b''.join(bytes([f, t]) for f, t in s)
    return out


def region_sheet(kind, frames, sequences):
    """Every frame draws region 0, a 1 by 1 corner of the kind's blank image."""
    out = struct.pack('>H', kind)
    out += struct.pack('>H', 1) + struct.pack('>HHBB', 0, 0, 1, 1)
    out += struct.pack('>H', frames) + (b'\0\0\x01' + struct.pack('>HHHH', 0, 0, 0, 0)) * frames
    return out + runs(sequences)


def one_frame_each(n, ticks=1):
    return [[(i, ticks)] for i in range(n)]


def bo():
    texts = message_texts()
    out = struct.pack('>H', 0)
    out += struct.pack('>H', len(texts)) + bytes(4 * len(texts)) + b''.join(utf(s) for s in texts)
    out += struct.pack('>H', 1) + struct.pack('>i', 12) + bytes(12)
    out += struct.pack('>H', 0) + entities()
    fx = one_frame_each(FX_SEQUENCES)
    fx[LEADER_SEQUENCE] = [(LEADER_SEQUENCE, 2)] * 8
    sheets = [
        struct.pack('>H', 195) + runs(one_frame_each(PLAYER_SEQUENCES)),
        struct.pack('>H', 195) + runs(one_frame_each(PLAYER_SEQUENCES)),
        region_sheet(193, BALL_SEQUENCES, one_frame_each(BALL_SEQUENCES)),
        region_sheet(196, 2, one_frame_each(2)),
        region_sheet(193, FX_SEQUENCES, fx),
        struct.pack('>HHH', 194, 0, 0) + runs(one_frame_each(1)),
    ]
    out += struct.pack('>H', len(sheets)) + b''.join(b'\0\0' + s for s in sheets)
    return out


def pixel_sheet(frames, overlay):
    """Run-length sheet of blank 1 by 1 frames: bit depth 5, one transparent palette."""
    out = bytes(4) + struct.pack('>BiBB', 5, frames, 1, 0) + bytes(2 * 32) + bytes(frames)
    out += struct.pack('>H', frames) + bytes([1, 1, 0, 0]) * frames
    out += b''.join(struct.pack('>i', i) for i in range(frames))
    if overlay:
        out += struct.pack('>h', -1) * frames + struct.pack('>h', 0)
    return out


SEEDED = {3, 4, 8, 12, 20, 24, 27, 28}
POSITIONS = [0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 1, 1, 2, 2, 2, 3, 3, 0, 2, 3]


def db_bin():
    """32 teams of 23 players: team record at 32 + 16 t (strength at +13, first player entry at
    +14..15, counted from 1), player entries 6 bytes apart from 544 (name offset and length,
    position, four 2-bit ratings stored as 3 minus the rating), names from 5152."""
    data = bytearray(19000)
    names = bytearray()
    name_at = {}
    for n in range(1, 24):
        s = ('No.%d' % n).encode('latin-1')
        name_at[n] = (len(names), len(s))
        names += s
    data[5152:5152 + len(names)] = names
    for t in range(32):
        strength = 80 if t in SEEDED else 60 - (t % 4) * 5
        first = 23 * t + 1
        rec = 32 + 16 * t
        data[rec + 13] = strength
        data[rec + 14:rec + 16] = struct.pack('>H', first)
        for j in range(23):
            pos = 544 + 6 * (first - 1 + j)
            offset, length = name_at[j + 1]
            level = 3 if t in SEEDED else 2
            ratings = [level if k == POSITIONS[j] or k == 0 else level - 1 for k in range(4)]
            packed = sum((3 - r) << (2 * k) for k, r in enumerate(ratings))
            data[pos:pos + 6] = struct.pack('>HBBBB', offset, length, POSITIONS[j], packed, 0)
    return bytes(data)


def pitch_map():
    """3 skipped bytes, layers A, B and C of 180 by 68 tiles, then their flip flags: A and B are
    empty (255), C is grass tile 0 everywhere."""
    tiles = 180 * 68
    return bytes(3) + b'\xff' * tiles + b'\xff' * tiles + bytes(tiles) + bytes(3 * tiles // 4)


def duh():
    """The 76 by 14 shot-bar image, one transparent colour."""
    out = bytes(4) + struct.pack('>HH', 76, 14) + b'\0' + struct.pack('>BiBB', 0, 0, 1, 1) + struct.pack('>i', 0)
    runs_ = []
    left = 76 * 14
    while left:
        n = min(left, 256)
        runs_.append(n - 1)
        left -= n
    return out + bytes(runs_)


def main():
    write('/anim.bin', anim_bin())
    for name in ('LOAD', 'MMU', 'MMB', 'FLAG', 'BX', 'HT1', 'CLTH', 'OP', 'INGM', 'GT', 'SCF'):
        write('/' + name, EMPTY_SHEET)
    write('/so', sound_bank())
    write('/fo', b'\0')
    write('/ray', bytes(125))
    write('/bo', bo())
    # Collision loads its pixel sheets by the bare names in messageTexts[190] and [181], which
    # resolve beside java.lang.String.
    write('/java/lang/190', pixel_sheet(PLAYER_SEQUENCES, False))
    write('/java/lang/181', pixel_sheet(PLAYER_SEQUENCES, True))
    write('/db.bin', db_bin())
    write('/pitch_2009_1.bin', pitch_map())
    write('/pitch_2009_2.bin', pitch_map())
    write('/duh', duh())
    # White, so that the black texts drawn over the two backgrounds can be read.
    white = png(320, 240, (255, 255, 255, 255))
    write('/mainmenu_bg.png', white)
    write('/sp', white)
    blank = png(1, 1, (0, 0, 0, 0))
    for name in ('f1', 'f1.bin', 'cg.png', '193', '196'):
        write('/' + name, blank)
    for i, green in enumerate(((40, 140, 40), (50, 150, 50), (30, 110, 40), (40, 120, 50))):
        write('/grass%d' % (i + 1), png(80, 16, green + (255,)))


if __name__ == '__main__':
    main()
