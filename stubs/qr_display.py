#!/usr/bin/env python3
"""Stand-in for Paytm's QR display, which can't be had here: a pseudo-terminal that the library opens
as its serial port. It answers {"cmd":"serialno"} with the serial number it is given, and writes each
BMP frame it receives (54-byte header, RGB565 pixels, two bytes a pixel, high byte first, bottom row
first) as a PNG into a folder: frame-0001.png, frame-0002.png, ... and screen.png for the latest.

usage: python3 stubs/qr_display.py <port path to link> <serial number> <screen folder>
It runs until it is stopped."""
import json
import os
import pty
import struct
import sys
import tty
import zlib


def png(width, height, rows):
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
	return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b"")


def screen(width, height, pixels):
	"""PNG rows, top row first, of RGB565 pixels stored bottom row first"""
	rows = []
	for y in range(height - 1, -1, -1):
		row = bytearray(b"\0")
		for x in range(width):
			i = (y * width + x) * 2
			v = (pixels[i] << 8) | pixels[i + 1]
			r, g, b = v >> 11, (v >> 5) & 0x3F, v & 0x1F
			row += bytes(((r << 3) | (r >> 2), (g << 2) | (g >> 4), (b << 3) | (b >> 2)))
		rows.append(bytes(row))
	return png(width, height, rows)


def main():
	link, serial, folder = sys.argv[1:4]
	os.makedirs(folder, exist_ok=True)
	master, slave = pty.openpty()
	tty.setraw(slave)
	# the slave end stays open here too, so the library can open and close the port any number of times
	if os.path.lexists(link):
		os.remove(link)
	os.symlink(os.ttyname(slave), link)
	print("QR display stand-in on %s (%s), serial number %s" % (link, os.ttyname(slave), serial), flush=True)
	frames = 0
	buffer = b""
	while True:
		buffer += os.read(master, 65536)
		while buffer:
			if buffer.startswith(b"{"):
				end = buffer.find(b"}")
				if end < 0:
					break
				command, buffer = buffer[:end + 1], buffer[end + 1:]
				print("command:", command.decode(errors="replace"), flush=True)
				if json.loads(command).get("cmd") == "serialno":
					os.write(master, json.dumps({"serialno": serial}).encode())
			elif buffer[:2] in (b"BM", b"B"):  # a lone "B" may be a frame whose "M" is still to come
				if len(buffer) < 54:
					break
				size, = struct.unpack_from("<I", buffer, 2)
				width, height = struct.unpack_from("<ii", buffer, 18)
				if len(buffer) < size:
					break
				frame, buffer = buffer[:size], buffer[size:]
				frames += 1
				image = screen(width, height, frame[54:])
				name = os.path.join(folder, "frame-%04d.png" % frames)
				for path in (name, os.path.join(folder, "screen.png")):
					with open(path + ".tmp", "wb") as f:
						f.write(image)
					os.replace(path + ".tmp", path)
				print("frame %d: %dx%d, %d bytes -> %s" % (frames, width, height, size, name), flush=True)
			else:
				buffer = buffer[1:]


if __name__ == "__main__":
	main()
