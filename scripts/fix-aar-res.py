#!/usr/bin/env python3
"""Build step: makes the unpacked AAR resources readable by Debian's aapt v1.

fix-aar-res.py DIR            rewrites DIR/*/res in place (copies of AARs, never the app's res)
fix-aar-res.py --extra DIR F  writes F: the framework names newer than API 29 that DIR's res and the
                              app's res use, with their real ids read from android-all's android.R
"""
import glob, os, re, subprocess, sys

def res_files(root):
    return glob.glob(os.path.join(root, "*", "res", "*", "*.xml"))

def fix(root):
    files = res_files(root)
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    used_ids, defined_ids = set(), set()
    for f in files:
        s = open(f, encoding="utf-8").read()
        t = s
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        def styleable(m):
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", m.group(0))
            return re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", t)
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, t, flags=re.S)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
        used_ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', t))
        defined_ids.update(re.findall(r'<item type="id" name="([^"]+)"', t))
    ids = sorted(used_ids - defined_ids)
    os.makedirs(os.path.join(root, "zz-ids", "res", "values"), exist_ok=True)
    with open(os.path.join(root, "zz-ids", "res", "values", "ids.xml"), "w") as out:
        out.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in ids) + "</resources>\n")

def framework_names(fw):
    out = subprocess.run(["aapt", "dump", "resources", fw], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+)", out))

def android_r(kind):
    jar = glob.glob(os.path.expanduser("~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar"))[0]
    out = subprocess.run(["javap", "-constants", "-cp", jar, "android.R$" + kind], capture_output=True, text=True).stdout
    return {n: int(v) for n, v in re.findall(r"int (\w+) = (-?\d+);", out)}

def extra(root, target):
    texts = [open(f, encoding="utf-8").read() for f in res_files(root) + glob.glob("src/main/res/*/*.xml") + glob.glob("stubs/android/res/*/*.xml")]
    attrs, colors = set(), set()
    for t in texts:
        attrs.update(re.findall(r'(?:name|item name)="android:(\w+)"', t))
        attrs.update(re.findall(r'\sandroid:(\w+)=', t))
        attrs.update(re.findall(r'\?android:attr/(\w+)', t))
        colors.update(re.findall(r'@android:color/(\w+)', t))
    have = framework_names("/usr/share/android-framework-res/framework-res.apk")
    lines = []
    r_attr, r_color = android_r("attr"), android_r("color")
    for a in sorted(attrs):
        if "attr/" + a not in have and a in r_attr:
            lines.append('  <attr name="%s" format="float|reference|color|dimension|integer|boolean|string"/>' % a)
            lines.append('  <public type="attr" name="%s" id="0x%08x"/>' % (a, r_attr[a]))
    for c in sorted(colors):
        if "color/" + c not in have and c in r_color:
            lines.append('  <color name="%s">#ff808080</color>' % c)
            lines.append('  <public type="color" name="%s" id="0x%08x"/>' % (c, r_color[c]))
    with open(target, "w") as out:
        out.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")

if __name__ == "__main__":
    if sys.argv[1] == "--extra":
        extra(sys.argv[2], sys.argv[3])
    else:
        fix(sys.argv[1])
