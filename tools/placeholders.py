#!/usr/bin/env python3
"""Writes plain placeholder drawables into src/main/res/drawable.

Every R.drawable name used under src/main/java gets a 48x48 PNG: one solid shape whose colour
comes from the name. Names of one family share a hue; the "on" state of a pair (selected,
active, pressed, yes, ...) is saturated and its "off" state pale, so states can be told apart.
Selectors are written as XML for the views whose look follows their state, and a <shape> for
each drawable that only layouts show.
Run from the project root: python3 tools/placeholders.py
"""
import colorsys
import os
import re
import struct
import zlib

SIZE = 48
SRC = 'src/main/java'
OUT = 'src/main/res/drawable'

# State pairs: (on states, off states). The family of a name is the name without its state word
# plus the pair, so e.g. the locking and display icons get different hues.
PAIRS = ((('selected', 'pressed'), ('normal',)), (('active',), ('inactive',)), (('yes',), ('no',)),
         (('on',), ('off',)), (('display',), ('notdisplay',)), (('locking',), ('notlocking',)),
         (('up',), ('down',)), (('move',), ('still',)), (('forgroud',), ('backgroud',)),
         (('blue',), ('gray',)), (('solid',), ('stroke',)), (('expand',), ('shrink',)))

# Fixed colours (RGBA) where the name says what it is.
FIXED = {
    'bg_empty_holder': (0, 0, 0, 0),
    'bg_button_state_gray': (189, 189, 189, 255),
    'device_connection_right_bg': (200, 230, 201, 255),
    'device_connection_error_bg': (255, 205, 210, 255),
    'device_connection_warn': (251, 140, 0, 255),
    'device_connection_action_click_bg': (30, 136, 229, 255),
    'main_down_status_solid': (30, 136, 229, 255),
}
# name -> (fill, border) for names that tell a border.
STROKED = {
    'main_down_status_stroke': ((255, 255, 255, 255), (30, 136, 229, 255)),
    'apex_bg_white_5_stroke_blue': ((255, 255, 255, 255), (30, 136, 229, 255)),
    'apex_bg_white_5_stroke_gray': ((255, 255, 255, 255), (158, 158, 158, 255)),
}
ROUND = ('round', 'point', 'led', 'checkbox', 'switch')

SELECTORS = {
    # MainFragment selects the device manager tab text while page 2 shows.
    'main_selector_device_manager': ('state_selected', 'main_ic_device_active', 'main_ic_device_inactive'),
}
# Drawables only layouts show: (colour, shape) written as <shape> XML.
LAYOUT_SHAPES = {
    'device_ic_arrow': ('#9E9E9E', 'rectangle'),
    'space_ic_help': ('#1E88E5', 'oval'),
    'float_ic_select_menu_hint': ('#EF6C00', 'oval'),
    'float_ic_select_menu_center': ('#455A64', 'oval'),
    'float_ic_close': ('#757575', 'rectangle'),
}


def drawable_names():
    names = set()
    for root, _, files in os.walk(SRC):
        for f in files:
            if f.endswith('.java'):
                text = open(os.path.join(root, f), encoding='utf-8').read()
                names.update(re.findall(r'\bR\.drawable\.(\w+)', text))
    for _, on, off in SELECTORS.values():
        names.update((on, off))
    return sorted(names)


def colour(name):
    if name in FIXED:
        return FIXED[name]
    parts = name.split('_')
    light, sat = 0.55, 0.6
    for i, p in enumerate(parts):
        for k, (on, off) in enumerate(PAIRS):
            if p in on or p in off:
                light, sat = (0.42, 0.85) if p in on else (0.82, 0.25)
                parts = parts[:i] + ['#%d' % k] + parts[i + 1:]
    hue = (zlib.crc32('_'.join(parts).encode()) % 360) / 360.0
    r, g, b = colorsys.hls_to_rgb(hue, light, sat)
    return int(r * 255), int(g * 255), int(b * 255), 255


def pixels(name):
    fill, border = STROKED.get(name, (colour(name), None))
    round_shape = any(w in name.split('_') for w in ROUND)
    c = (SIZE - 1) / 2.0
    rows = []
    for y in range(SIZE):
        row = bytearray([0])
        for x in range(SIZE):
            px = fill
            if round_shape and (x - c) ** 2 + (y - c) ** 2 > c * c:
                px = (0, 0, 0, 0)
            elif border and min(x, y, SIZE - 1 - x, SIZE - 1 - y) < 3:
                px = border
            row += bytes(px)
        rows.append(bytes(row))
    return b''.join(rows)


def png(data):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    header = struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(data, 9))
            + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in drawable_names():
        with open(os.path.join(OUT, name + '.png'), 'wb') as f:
            f.write(png(pixels(name)))
    for name, (fill, shape) in LAYOUT_SHAPES.items():
        with open(os.path.join(OUT, name + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                    f'<shape xmlns:android="http://schemas.android.com/apk/res/android" android:shape="{shape}">\n'
                    f'    <solid android:color="{fill}" />\n'
                    '    <size android:width="24dp" android:height="24dp" />\n'
                    '</shape>\n')
    for name, (state, on, off) in SELECTORS.items():
        with open(os.path.join(OUT, name + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                    '<selector xmlns:android="http://schemas.android.com/apk/res/android">\n'
                    f'    <item android:drawable="@drawable/{on}" android:{state}="true" />\n'
                    f'    <item android:drawable="@drawable/{off}" />\n'
                    '</selector>\n')


if __name__ == '__main__':
    main()
