# Stand-in for a serial device: a pseudo-terminal whose tty end is printed and which writes back
# every byte it reads.
import os, pty

master, slave = pty.openpty()
print(os.ttyname(slave), flush=True)
while True:
    os.write(master, os.read(master, 1024))
