#!/usr/bin/env python3
"""Unpacks the AARs, and compiles the app's resources and those of its AARs with Debian's aapt (v1) into one resources.ap_.

Writes the R classes of the AARs' packages (the app's own R.java is committed and public.xml keeps its ids)
and Robolectric's test_config.properties, which points Robolectric at the manifest and the resources.ap_.
aapt v1 predates two things that the AARs use, so their values are adapted on a staging copy: the
<id name="x"/> tag becomes <item type="id" name="x"/>, and attributes that the Debian framework-res
(Android 10) lacks are left out of their styleables.
"""
import argparse
import os
import re
import shutil
import subprocess
import tempfile
import zipfile

MISSING_FRAMEWORK_ATTRS = ('android:lStar',)


def unpack(aars, libs):
    for name in os.listdir(aars):
        folder = os.path.join(libs, name[:-len('.aar')])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(folder, [n for n in aar.namelist() if n in ('classes.jar', 'AndroidManifest.xml')
                                    or n.startswith(('res/', 'libs/'))])


def package_of(manifest):
    with open(manifest, encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def stage(res, target):
    shutil.copytree(res, target)
    for folder, _, files in os.walk(target):
        if not os.path.basename(folder).startswith('values'):
            continue
        for name in files:
            path = os.path.join(folder, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
            for attr in MISSING_FRAMEWORK_ATTRS:
                fixed = re.sub(r'\s*<attr name="%s"\s*/>' % re.escape(attr), '', fixed)
            if fixed != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(fixed)


def main():
    parser = argparse.ArgumentParser()
    for option in ('--root', '--libs', '--framework', '--r-out', '--config-out'):
        parser.add_argument(option, required=True)
    args = parser.parse_args()
    manifest = os.path.join(args.root, 'src/main/AndroidManifest.xml')
    app_package = package_of(manifest)
    unpack(os.path.join(args.libs, 'aar'), args.libs)
    staging = os.path.join(args.libs, '.staged-res')
    shutil.rmtree(staging, ignore_errors=True)
    sources, packages = ['-S', os.path.join(args.root, 'src/main/res')], []
    for lib in sorted(os.listdir(args.libs)):
        res = os.path.join(args.libs, lib, 'res')
        lib_manifest = os.path.join(args.libs, lib, 'AndroidManifest.xml')
        if lib == 'aar' or not os.path.isdir(res) or not os.path.isfile(lib_manifest):
            continue
        stage(res, os.path.join(staging, lib))
        sources += ['-S', os.path.join(staging, lib)]
        packages.append(package_of(lib_manifest))
    apk = os.path.join(args.root, 'target/resources.ap_')
    os.makedirs(os.path.dirname(apk), exist_ok=True)
    generated = tempfile.mkdtemp()
    subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, *sources,
                    '-I', args.framework, '-J', generated, '-F', apk,
                    '--extra-packages', ':'.join(sorted(set(packages)))], check=True)
    # Debian's aapt writes one R.java, the same for every package: each library package gets a copy.
    with open(next(os.path.join(d, n) for d, _, names in os.walk(generated) for n in names if n == 'R.java'),
              encoding='utf-8') as f:
        r_class = f.read()
    shutil.rmtree(generated)
    shutil.rmtree(args.r_out, ignore_errors=True)
    for package in set(packages) - {app_package}:  # the app's own R.java is committed
        folder = os.path.join(args.r_out, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(re.sub(r'^package [\w.]+;', f'package {package};', r_class, count=1, flags=re.M))
    shutil.rmtree(staging)
    os.makedirs(os.path.dirname(args.config_out), exist_ok=True)
    with open(args.config_out, 'w', encoding='utf-8') as f:
        f.write(f'android_merged_manifest={manifest}\n'
                f'android_resource_apk={apk}\n'
                f'android_merged_assets={os.path.join(args.root, "src/main/assets")}\n'
                f'android_custom_package={app_package}\n')


if __name__ == '__main__':
    main()
