"""Draws the sample images in data/media/ with the standard library only (run once; output is kept).
The sample clip was made with: ffmpeg -f lavfi -i testsrc=size=320x180:rate=25 -t 2 -c:v libx264
-profile:v baseline -pix_fmt yuv420p -crf 30 -movflags +faststart data/media/clip.mp4"""
import os, struct, zlib

W, H = 640, 360
MEDIA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "media")


def png(path, w, h, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def red(x, y):  # red, yellow band on top, white disc in the middle
    if y < 40: return (255, 235, 59)
    if (x - 320) ** 2 + (y - 180) ** 2 < 100 ** 2: return (255, 255, 255)
    return (211, 47, 47)


def green(x, y):  # green, black block top-left, white vertical bar in the middle
    if x < 160 and y < 90: return (0, 0, 0)
    if 280 <= x < 360: return (255, 255, 255)
    return (56, 142, 60)


def blue(x, y):  # blue, amber triangle in the middle, white band at the bottom
    if y >= 320: return (255, 255, 255)
    if 90 <= y < 270 and abs(x - 320) * 180 <= (y - 90) * 100: return (255, 193, 7)
    return (25, 118, 210)


def wallpaper(x, y):  # dark blue to black from top to bottom, a thin light line near the bottom
    if 330 <= y < 334: return (255, 255, 255)
    k = 1 - y / H
    return (int(13 * k), int(71 * k), int(161 * k))


if __name__ == "__main__":
    os.makedirs(MEDIA_DIR, exist_ok=True)
    for name, fn in (("red", red), ("green", green), ("blue", blue), ("wallpaper", wallpaper)):
        png(os.path.join(MEDIA_DIR, name + ".png"), W, H, fn)
