#!/usr/bin/env python3
"""Lays out platform/bundles, the second Directory location of platform.target, before Maven
resolves the target: links to the Debian bundles kept only in /usr/share/java, and a copy of
Debian's SWT 4.26 jar whose manifest gets the version the 4.26 bundles require and exports
every package the jar holds."""
import io, os, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "bundles")
JARS = ["icu4j", "atinject-jsr330-api", "geronimo-annotation-1.3-spec", "xml-apis-ext", "batik-css",
        "batik-util", "batik-gui-util", "batik-i18n", "commons-jxpath", "servlet-api", "jna",
        "jna-platform", "org.apache.felix.scr", "xz", "commons-lang3"]

def wrap(line):
    out, rest = line[:70], line[70:]
    while rest:
        out, rest = out + "\n " + rest[:69], rest[69:]
    return out + "\n"

def fixed_swt(source, target):
    with zipfile.ZipFile(source) as src, zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as dst:
        packages = sorted({os.path.dirname(n).replace("/", ".") for n in src.namelist()
                           if n.endswith(".class")})
        lines = src.read("META-INF/MANIFEST.MF").decode().replace("\r\n", "\n").replace("\n ", "").split("\n")
        manifest = ""
        for line in filter(None, lines):
            if line.startswith("Bundle-Version:"):
                line = "Bundle-Version: 3.122.0"
            elif line.startswith("Export-Package:"):
                line = "Export-Package: " + ",".join(packages)
            manifest += wrap(line)
        for item in src.infolist():
            if item.filename == "META-INF/MANIFEST.MF":
                dst.writestr(item, manifest + "\n")
            elif not item.filename.startswith("META-INF/") or not item.filename.endswith((".SF", ".RSA")):
                dst.writestr(item, src.read(item))

os.makedirs(OUT, exist_ok=True)
for name in JARS:
    link = os.path.join(OUT, name + ".jar")
    if not os.path.lexists(link):
        os.symlink(os.path.join("/usr/share/java", name + ".jar"), link)
swt = os.path.join(OUT, "org.eclipse.swt_3.122.0.jar")
if not os.path.exists(swt):
    fixed_swt("/usr/share/java/swt4.jar", swt)
