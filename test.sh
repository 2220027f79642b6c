#!/bin/bash
# Builds the plug-in and the stand-ins and runs the tests inside the Eclipse workbench under Xvfb.
# First installs the Debian packages the build, the tests and run-ide.sh need (as root).
set -euo pipefail
cd "$(dirname "$0")"
packages="maven xvfb xauth imagemagick xdotool zip gcc gdb libcommons-lang3-java
 libeclipse-ui-ide-application-java libeclipse-ui-editors-java libeclipse-ui-workbench-texteditor-java
 libeclipse-debug-ui-java libeclipse-jface-text-java libequinox-launcher-java libswt-gtk-4-java
 libswt-cairo-gtk-4-jni libfelix-scr-java libequinox-event-java libeclipse-ui-navigator-resources-java
 libeclipse-emf-ecore-change-java libbatik-java libcommons-jxpath-java libservlet-api-java"
if ! dpkg -s $packages > /dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
fi
python3 platform/prepare.py
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify
