#!/usr/bin/env python3
"""Packages src/main/res and the manifest into target/resources.ap_ with Debian's aapt.

Every resource gets the id that src/main/java/.../ui/R.java gives it: the public.xml and ids.xml
that pin them are written from R.java into target/res-pinned at each build. Then the Robolectric
test configuration (com/android/tools/test_config.properties) is written next to the test classes.
Usage: python3 build/aapt.py FRAMEWORK_RES_APK
"""
import os, re, subprocess, sys
import xml.etree.ElementTree as ET

framework = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
target = os.path.join(base, "target")
pinned = os.path.join(target, "res-pinned/values")

ids = {}  # (type, name) -> id, from R.java
kind = None
for line in open(os.path.join(base, "src/main/java/com/obbetix/tongshijian/ui/R.java"), encoding="utf-8"):
    m = re.search(r"public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"int (\w+)=(0x7f[0-9a-f]{6});", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

present = set()  # (type, name) written in src/main/res
for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        if kind != "values":
            present.add((kind, f.split(".")[0]))
            continue
        for el in ET.parse(os.path.join(res, folder, f)).getroot().iter():
            name = el.get("name")
            if name is None or ":" in name or el.tag in ("public", "enum", "flag"):
                continue
            t = el.get("type") if el.tag == "item" and el.get("type") else el.tag
            t = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(t, t)
            present.add((t, name.replace(".", "_")))

for key in sorted(present - set(ids)):
    if key[0] not in ("styleable", "array"):
        print("aapt.py: %s/%s is not in R.java; it gets no fixed id" % key)

os.makedirs(pinned, exist_ok=True)
with open(os.path.join(pinned, "ids.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for (t, n) in sorted(ids):
        if t == "id" and (t, n) not in present:
            out.write('  <item type="id" name="%s"/>\n' % n)
    out.write("</resources>\n")
with open(os.path.join(pinned, "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for (t, n), v in sorted(ids.items()):
        if t == "id" or (t, n) in present:
            out.write('  <public type="%s" name="%s" id="%s"/>\n' % (t, n, v))
    out.write("</resources>\n")

apk = os.path.join(target, "resources.ap_")
subprocess.check_call(["aapt", "package", "-f", "--auto-add-overlay", "-M", manifest,
                       "-S", os.path.dirname(pinned), "-S", res, "-I", framework, "-F", apk])

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\n" % apk)
    out.write("android_merged_manifest=%s\n" % manifest)
    out.write("android_custom_package=com.obbetix.tongshijian.ui\n")
