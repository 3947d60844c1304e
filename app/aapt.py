#!/usr/bin/env python3
"""Runs Debian's aapt over the app's res and the AARs' res (unpacked by android-libs): writes R
sources to target/generated-sources/r and the resources apk to target/resources.ap_, and the
test_config.properties that Robolectric's binary resource mode reads."""
import os, subprocess, sys

main, libs, target = (os.path.abspath(a) for a in sys.argv[1:4])
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
aar_res = os.path.join(libs, "aar-res")
res = [os.path.join(aar_res, d, "res") for d in sorted(os.listdir(aar_res))]
with open(os.path.join(libs, "aar-packages.txt")) as f:
    packages = f.read().strip()
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(main, "AndroidManifest.xml"),
       "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-A", os.path.join(main, "assets"), "-S", os.path.join(main, "res")]
for r in res + [os.path.join(libs, "aar-ids")]:
    cmd += ["-S", r]
cmd += ["-J", gen, "-F", os.path.join(target, "resources.ap_"), "--extra-packages", packages]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
            "android_custom_package=com.brinetra.rds\n" % (os.path.join(main, "AndroidManifest.xml"),
            os.path.join(main, "assets"), os.path.join(target, "resources.ap_")))
