#!/usr/bin/env python3
"""Android resource step of the Maven build (exec-maven-plugin, generate-sources).

Reads target/aars.txt (every AAR, from maven-dependency-plugin) and writes
  target/classes/                     the AARs' classes and the compiled R classes
  target/android/AndroidManifest.xml  the app manifest merged with the libraries' components
  target/android/resources.ap_        the resources linked by aapt, read by Robolectric
"""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

T, OUT, CLASSES = 'target', 'target/android', 'target/classes'
A = '{http://schemas.android.com/apk/res/android}name'

# library classes share target/classes with the app's: drop those the previous run unpacked
LISTED = os.path.join(T, 'aar-classes.txt')
if os.path.exists(LISTED):
    for f in open(LISTED).read().split('\n'):
        if f and os.path.isfile(os.path.join(CLASSES, f)):
            os.remove(os.path.join(CLASSES, f))
shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(CLASSES, exist_ok=True)


def fix_res(res):
    """Makes resources digestible for Debian's aapt 1 (Android 10)."""
    nav = os.path.join(res, 'navigation')   # aapt 1 has no navigation type: graphs go to res/xml
    if os.path.isdir(nav):
        os.makedirs(os.path.join(res, 'xml'), exist_ok=True)
        for f in os.listdir(nav):
            os.replace(os.path.join(nav, f), os.path.join(res, 'xml', f))
        os.rmdir(nav)
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        s = open(f, encoding='utf-8').read()
        if '/values' in f:
            s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        open(f, 'w', encoding='utf-8').write(s.replace('@navigation/', '@xml/'))


def merge_manifests(app_manifest, libs):
    """The libraries' permissions and components go into the app manifest; components of the same
    name are united (Firebase finds its parts through ComponentDiscoveryService's meta-data)."""
    ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    pkg = root.get('package')
    app = root.find('application')
    perms = {p.get(A) for p in root.findall('uses-permission')}
    comps = {(c.tag, c.get(A)): c for c in app}
    for lib_pkg, lib_manifest in libs:
        lroot = ET.fromstring(open(lib_manifest, encoding='utf-8').read().replace('${applicationId}', pkg))
        for p in lroot.findall('uses-permission'):
            if p.get(A) not in perms:
                perms.add(p.get(A))
                root.insert(0, p)
        for c in lroot.findall('application/*'):
            if (c.get(A) or '').startswith('.'):
                c.set(A, lib_pkg + c.get(A))
            key = (c.tag, c.get(A))
            if key in comps:
                have = {(x.tag, x.get(A)) for x in comps[key]}
                comps[key].extend(x for x in c if x.tag != 'meta-data' or (x.tag, x.get(A)) not in have)
            else:
                comps[key] = c
                app.append(c)
    os.makedirs(OUT, exist_ok=True)
    out = os.path.join(OUT, 'AndroidManifest.xml')
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out, pkg


res_dirs, lib_pkgs, lib_manifests, owner = [], set(), [], {}
for aar in open(os.path.join(T, 'aars.txt')).read().strip().split(os.pathsep):
    d = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    shutil.rmtree(d, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(d)
    for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                names = [n for n in z.namelist() if not re.match(r'META-INF/(MANIFEST\.MF|[^/]*\.(SF|RSA|DSA))$', n)]
                owner.update((n, aar) for n in names if n.endswith('.class'))
                z.extractall(CLASSES, names)
    lib_pkg = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package')
    lib_manifests.append((lib_pkg, os.path.join(d, 'AndroidManifest.xml')))
    res = os.path.join(d, 'res')
    if os.path.isdir(res) and os.listdir(res):
        fix_res(res)
        res_dirs.append(res)
        lib_pkgs.add(lib_pkg)
open(LISTED, 'w').write('\n'.join(owner))

app_res = os.path.join(OUT, 'res')
shutil.copytree('src/main/res', app_res)
fix_res(app_res)
manifest, pkg = merge_manifests('src/main/AndroidManifest.xml', lib_manifests)

gen = os.path.join(OUT, 'gen')
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
       '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen,
       '-F', os.path.join(OUT, 'resources.ap_'), '--extra-packages', ':'.join(sorted(lib_pkgs - {pkg}))]
for r in [app_res] + res_dirs:   # the first -S wins: the app's resources override the libraries'
    cmd += ['-S', r]
subprocess.run(cmd, check=True)
r_files = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', CLASSES] + r_files, check=True)
print('android_res: %d AARs, %d R classes' % (len(lib_manifests), len(r_files)))
