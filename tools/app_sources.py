#!/usr/bin/env python3
"""Stages src/main/java for the compilers, less the files on README's held-out list.

The list is README's fenced block marked `held-out`: one path under src/main/java a line, then its reason.
"""
import os
import re
import shutil
import sys


def held_out(readme):
    with open(readme, encoding='utf-8') as f:
        block = re.search(r'```held-out\n(.*?)```', f.read(), re.S)
    return {line.split()[0] for line in block.group(1).splitlines() if line.strip()} if block else set()


def main(root, out):
    source = os.path.join(root, 'src/main/java')
    skipped = held_out(os.path.join(root, 'README.md'))
    shutil.rmtree(out, ignore_errors=True)
    # Classes of an earlier build (a file since held out, renamed or deleted) would otherwise stay
    # on the compiler's class path beside the sources.
    shutil.rmtree(os.path.join(os.path.dirname(out), 'classes'), ignore_errors=True)
    for folder, _, files in os.walk(source):
        for name in files:
            path = os.path.relpath(os.path.join(folder, name), source)
            if path in skipped:
                continue
            os.makedirs(os.path.join(out, os.path.dirname(path)), exist_ok=True)
            shutil.copy2(os.path.join(source, path), os.path.join(out, path))


if __name__ == '__main__':
    main(*sys.argv[1:])
