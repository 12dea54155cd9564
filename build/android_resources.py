#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks the androidx/Material AARs that maven-dependency-plugin copied into target/aars,
mends the three things Debian's aapt v1 rejects in them, runs aapt once over the app's res/
and every AAR's res/ (R.java for the app, the resources apk Robolectric loads), writes each
library's R from its own R.txt with the app's final ids, unpacks the AARs' classes into
target/classes (and Robolectric's own AARs into target/test-classes), and writes the
test_config.properties that Robolectric reads.

Usage: android_resources.py BASEDIR [BUILDDIR]
"""
import glob, os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.norritix.serge.espirremote"

base = os.path.abspath(sys.argv[1])
build = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, "target")
aar_dir = os.path.join(build, "aars")
if not os.path.isdir(aar_dir):
    aar_dir = os.path.join(base, "target", "aars")
unpacked = os.path.join(build, "aar-unpacked")
res_out = os.path.join(build, "res-out")
r_src = os.path.join(build, "generated-sources", "r")
classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")
assets = os.path.join(base, "src", "main", "assets")


def unzip_classes(aar, target):
    """Unpacks classes.jar and libs/*.jar of one AAR into target."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(build, "tmp.jar")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith(".class"):
                            j.extract(entry, target)
                os.remove(jar)


def mend(folder):
    """Text edits of an unpacked AAR's res/ that aapt v1 needs."""
    for path in glob.glob(os.path.join(folder, "res", "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        elif os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def newest(paths):
    stamp = 0
    for top in paths:
        for root, _, files in os.walk(top):
            for name in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(root, name)))
    return stamp


os.makedirs(unpacked, exist_ok=True)
aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
libs = []
for aar in aars:
    folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        mend(folder)
        unzip_classes(aar, classes)
    libs.append(folder)
for aar in glob.glob(os.path.join(build, "test-aars", "*.aar")):
    unzip_classes(aar, test_classes)

apk = os.path.join(res_out, "resources.ap_")
inputs = [app_res, manifest, assets, os.path.abspath(__file__)]
if not os.path.exists(apk) or newest([p for p in inputs if os.path.isdir(p)]) > os.path.getmtime(apk) \
        or max(os.path.getmtime(p) for p in inputs if os.path.isfile(p)) > os.path.getmtime(apk):
    os.makedirs(res_out, exist_ok=True)
    os.makedirs(r_src, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            cmd += ["-S", os.path.join(lib, "res")]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", r_src, "--output-text-symbols", res_out, "-F", apk]
    subprocess.run(cmd, check=True)

    # Each library's R holds the names of its own R.txt with the app's final values.
    values = {}
    with open(os.path.join(res_out, "R.txt")) as f:
        for line in f:
            kind, typ, name, value = line.rstrip("\n").split(" ", 3)
            values[(typ, name)] = (kind, value)
    packages = {}
    for lib in libs:
        rtxt = os.path.join(lib, "R.txt")
        if not os.path.exists(rtxt) or not os.path.exists(os.path.join(lib, "AndroidManifest.xml")):
            continue
        with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package == APP_PACKAGE:
            continue
        entries = packages.setdefault(package, {})
        with open(rtxt) as f:
            for line in f:
                parts = line.split(" ", 3)
                if len(parts) == 4 and (parts[1], parts[2]) in values:
                    entries.setdefault(parts[1], set()).add(parts[2])
    for package, entries in packages.items():
        lines = ["package %s;" % package, "", "public final class R {"]
        for typ in sorted(entries):
            lines.append("    public static final class %s {" % typ)
            for name in sorted(entries[typ]):
                kind, value = values[(typ, name)]
                java_type = "int[]" if kind == "int[]" else "int"
                lines.append("        public static %s %s = %s;" % (java_type, name, value))
            lines.append("    }")
        lines.append("}")
        folder = os.path.join(r_src, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("\n".join(lines) + "\n")

config = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, apk, APP_PACKAGE))
