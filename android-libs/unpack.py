#!/usr/bin/env python3
"""Unpacks the AARs and jars in target/deps: their classes (and libs/*.jar) are merged into
target/classes; each AAR's res is copied to target/aar-res/<name> in a form aapt1 reads, every id
of the AARs' R.txt is declared in target/aar-ids, and the packages of those with resources are listed in
target/aar-packages.txt."""
import io, os, re, shutil, sys, zipfile

target = sys.argv[1]
deps, classes, res_out = (os.path.join(target, d) for d in ("deps", "classes", "aar-res"))
os.makedirs(classes, exist_ok=True)
shutil.rmtree(res_out, ignore_errors=True)


def merge(jar_bytes):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not n.endswith(".kotlin_module"):
                continue
            path = os.path.join(classes, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(n))


ids, packages = set(), []
for name in sorted(os.listdir(deps)):
    with open(os.path.join(deps, name), "rb") as f:
        data = f.read()
    if name.endswith(".jar"):
        merge(data)
        continue
    base = name[:-4]
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n == "classes.jar" or n.startswith("libs/") and n.endswith(".jar"):
                merge(z.read(n))
            elif n == "R.txt":
                rtxt = z.read(n).decode()
                ids.update(re.findall(r"^int id (\w+) ", rtxt, re.M))
                if rtxt.strip():
                    packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())
            elif n.startswith("res/") and not n.endswith("/"):
                text = z.read(n)
                if re.match(r"res/values[^/]*/.*\.xml$", n):
                    s = text.decode("utf-8")
                    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                    s = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                               lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), s)
                    text = s.encode("utf-8")
                path = os.path.join(res_out, base, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(text)

values = os.path.join(target, "aar-ids", "values")
os.makedirs(values, exist_ok=True)
with open(os.path.join(values, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")
with open(os.path.join(target, "aar-packages.txt"), "w") as f:
    f.write(":".join(sorted(set(packages))))
