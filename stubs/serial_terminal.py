"""Stand-in for a payment terminal on a serial line (no such device is here).

It opens a pseudo-terminal, prints the path of its serial side, which the library opens as a serial
port, and answers each ATI\\r written there with \\r\\nNAME\\r\\n\\r\\nOK\\r\\n. It stops when its
standard input closes.

Usage: python3 stubs/serial_terminal.py NAME
"""
import os
import pty
import select
import sys
import tty

reply = b"\r\n" + sys.argv[1].encode() + b"\r\n\r\nOK\r\n"
master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
received = b""
while True:
    ready = select.select([master, sys.stdin], [], [])[0]
    if sys.stdin in ready and not os.read(sys.stdin.fileno(), 64):
        break
    if master in ready:
        received += os.read(master, 64)
        while b"ATI\r" in received:
            received = received.split(b"ATI\r", 1)[1]
            os.write(master, reply)
