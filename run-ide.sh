#!/bin/bash
# Starts the Eclipse IDE (Debian's Eclipse 4.26 bundles) with the plug-in and the stand-ins under
# stubs/ installed. Usage: ./run-ide.sh [WORKSPACE]; on a headless machine: xvfb-run -a ./run-ide.sh
set -euo pipefail
cd "$(dirname "$0")"
if ! ls com.velrator.ui.workbench.texteditor.rulercolumns/target/*.jar > /dev/null 2>&1; then
	python3 platform/prepare.py
	mvn -B -q verify -DskipTests
fi
m2=$HOME/.m2/repository
bundles=
for jar in /usr/lib/eclipse/plugins/*.jar platform/bundles/*.jar \
		$m2/org/osgi/org.osgi.{service.event/1.4.1,service.prefs/1.1.2,service.cm/1.6.1,service.metatype/1.4.1,util.promise/1.2.0,util.function/1.2.0}/*.jar \
		$m2/org/bouncycastle/bc{prov,pg,util}-jdk18on/1.72/*.jar \
		com.velrator.ui.workbench.texteditor.rulercolumns/target/*.jar stubs/*/target/*.jar; do
	start=
	case $(basename "$jar") in
		org.eclipse.osgi_*|org.eclipse.equinox.launcher_*|org.eclipse.osgi.services_*|*-sources.jar) continue ;;
		org.eclipse.equinox.common_*|org.eclipse.equinox.event_*|org.apache.felix.scr*) start=@2:start ;;
		org.eclipse.core.runtime_*) start=@4:start ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$(readlink -f "$jar")$start"
done
configuration=$(mktemp -d)
cat > "$configuration/config.ini" <<END
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
END
exec java -jar /usr/lib/eclipse/plugins/org.eclipse.osgi_*.jar -configuration "$configuration" \
	-data "${1:-$HOME/rulercolumns-workspace}" -clean -consoleLog
