#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin in generate-sources).

There is no Android Gradle plugin here, so this script does its part:
- puts the classes of every AAR (classes.jar and libs/*.jar) into target/classes (test-only AARs into
  target/test-classes), so that kotlinc, javac and Surefire see them;
- runs Debian's aapt 1 on src/main/res and the AARs' res (copies fixed for aapt 1 and API 29's
  framework-res), which makes R.java for the app and the library packages that use R, and the resource APK
  target/android-res/resources.ap_ that Robolectric reads;
- compiles the R classes into target/classes.
It does nothing when its inputs have not changed.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
RES_OUT = os.path.join(TARGET, 'android-res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
L_STAR = '0x01010647'  # android.R.attr.lStar (API 31), absent from API 29's framework-res


def aar_paths(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def inputs_digest(aars):
    h = hashlib.sha256()
    for p in sorted(aars):
        h.update(p.encode())
    for top in ('src/main/res', 'src/main/AndroidManifest.xml', __file__):
        for root, _, files in sorted(os.walk(top)) if os.path.isdir(top) else [('', [], [top])]:
            for f in sorted(files):
                path = os.path.join(root, f)
                h.update(path.encode())
                h.update(str(os.stat(path).st_mtime_ns).encode())
    return h.hexdigest()


def extract_classes(aar, dest):
    os.makedirs(dest, exist_ok=True)
    jars = []
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                jars.append(z.read(n))
    for data in jars:
        tmp = os.path.join(RES_OUT, 'tmp.jar')
        with open(tmp, 'wb') as f:
            f.write(data)
        with zipfile.ZipFile(tmp) as j:
            for n in j.namelist():
                if n.endswith('/') or n.startswith('META-INF/MANIFEST'):
                    continue
                out = os.path.join(dest, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as f:
                    f.write(j.read(n))
        os.remove(tmp)


def fix_res(src, dest):
    """Copies an AAR's res folder, rewriting what aapt 1 with API 29 cannot read."""
    shutil.copytree(src, dest)
    for root, _, files in os.walk(dest):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(root, f)
            with open(path, encoding='utf-8') as fh:
                text = fh.read()
            new = text
            if os.path.basename(root).startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'(<attr [^>]*name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'(<attr )format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', new)
                new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                with open(path, 'w', encoding='utf-8') as fh:
                    fh.write(new)


def patch_l_star(text):
    """Puts android:lStar back into R.styleable.ColorStateListItem, where core's attrs name it."""
    m = re.search(r'public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};', text)
    if not m or L_STAR in m.group(1):
        return text
    ids = [v.strip() for v in m.group(1).split(',') if v.strip()]
    pos = sum(1 for v in ids if int(v, 16) < int(L_STAR, 16))
    ids.insert(pos, L_STAR)
    text = text[:m.start(1)] + ', '.join(ids) + text[m.end(1):]

    def shift(mm):
        i = int(mm.group(2))
        return f'{mm.group(1)}{i + 1 if i >= pos else i};'
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);', shift, text)
    return text.replace('public static final int ColorStateListItem_android_alpha',
                        f'public static final int ColorStateListItem_android_lStar={pos};\n'
                        '        public static final int ColorStateListItem_android_alpha', 1)


def referenced_r_packages(classes_dir):
    found = set()
    pat = re.compile(rb'([a-z][a-z0-9_]*(?:/[a-z0-9_]+)+)/R\$')
    for root, _, files in os.walk(classes_dir):
        for f in files:
            if f.endswith('.class'):
                with open(os.path.join(root, f), 'rb') as fh:
                    found.update(m.group(1).decode().replace('/', '.') for m in pat.finditer(fh.read()))
    return found


def main():
    main_aars = aar_paths('aar-main.txt')
    all_aars = aar_paths('aar-all.txt')
    stamp = os.path.join(RES_OUT, 'stamp')
    digest = inputs_digest(all_aars)
    if os.path.exists(stamp) and open(stamp).read() == digest:
        print('android_res: up to date')
        return 0
    shutil.rmtree(RES_OUT, ignore_errors=True)
    os.makedirs(RES_OUT)
    classes = os.path.join(TARGET, 'classes')
    for aar in all_aars:
        extract_classes(aar, classes if aar in main_aars else os.path.join(TARGET, 'test-classes'))

    res_dirs, packages = [], []
    for aar in main_aars:
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(RES_OUT, 'aar', name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked)
        manifest = open(os.path.join(unpacked, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(unpacked, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(RES_OUT, 'fixed', name)
            fix_res(res, fixed)
            res_dirs.append(fixed)

    wanted = referenced_r_packages(classes) & set(packages)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '--extra-packages', ':'.join(sorted(wanted)), '-J', gen,
            '-F', os.path.join(RES_OUT, 'resources.ap_')]
    with open(os.path.join(RES_OUT, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
    if subprocess.run(cmd).returncode != 0:
        print('android_res: aapt failed', file=sys.stderr)
        return 1

    sources = []
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            with open(path, encoding='utf-8') as fh:
                text = fh.read()
            text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
            with open(path, 'w', encoding='utf-8') as fh:
                fh.write(patch_l_star(text))
            sources.append(path)
    if subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources).returncode != 0:
        print('android_res: javac of R failed', file=sys.stderr)
        return 1
    with open(stamp, 'w') as f:
        f.write(digest)
    print(f'android_res: {len(main_aars)} AARs, R for {len(wanted) + 1} packages')
    return 0


if __name__ == '__main__':
    sys.exit(main())
