#!/bin/sh
# Builds the plug-in and starts it in an Eclipse IDE assembled from Debian's Eclipse 4.26 bundles
# and the few bundles that Maven fetches from Maven Central.
#   ./run.sh WORKSPACE    the Eclipse IDE with the plug-in, on that workspace
#   ./run.sh --test       the tests, inside the same runtime on a fresh workspace
# Without a DISPLAY it runs under Xvfb.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests

if [ "$1" = "--test" ]; then
	application=ixtatro.tests
	workspace=target/test-workspace
	rm -rf "$workspace"
	# Debian's junit4.jar breaks a version in its manifest ("1.\n  3"): run a copy with it mended.
	rm -rf target/junit4 && mkdir -p target/junit4 && (cd target/junit4 && jar xf /usr/share/java/junit4.jar)
	perl -0pi -e 's/\r//g; s/version="1\.\n  3"/version="1.3"/' target/junit4/META-INF/MANIFEST.MF
	jar cfm target/junit4.jar target/junit4/META-INF/MANIFEST.MF -C target/junit4 .
	extra="target/ixtatro-1.0.0-tests.jar target/junit4.jar /usr/share/java/hamcrest.jar"
else
	application=org.eclipse.ui.ide.workbench
	workspace=${1:?usage: ./run.sh WORKSPACE | ./run.sh --test}
	extra=
fi

# A fresh configuration each time: its caches would hide a bundle that joins or leaves.
config=target/config
rm -rf "$config"
mkdir -p "$config"
bundles=
for jar in /usr/lib/eclipse/plugins/*.jar \
		/usr/share/java/org.apache.felix.scr.jar /usr/share/java/sac.jar /usr/share/java/batik-css.jar \
		/usr/share/java/batik-util.jar /usr/share/java/batik-i18n.jar /usr/share/java/batik-gui-util.jar \
		/usr/share/java/commons-jxpath.jar /usr/share/java/icu4j.jar /usr/share/java/jna.jar \
		/usr/share/java/jna-platform.jar /usr/share/java/xz.jar /usr/share/java/atinject-jsr330-api.jar \
		/usr/share/java/geronimo-annotation-1.3-spec.jar target/bundles/*.jar target/ixtatro-1.0.0.jar $extra; do
	path=$(readlink -f "$jar")
	case "$path" in
	*/eclipse-osgi*.jar|*/org.eclipse.osgi_*.jar) continue ;;
	*org.eclipse.equinox.common*) start=@2:start ;;
	*org.apache.felix.scr*) start=@2:start ;;
	*org.eclipse.equinox.event*) start=@2:start ;;
	*org.eclipse.core.runtime*) start=@start ;;
	*) start= ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$path$start"
done
cat > "$config/config.ini" <<CONFIG
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
CONFIG

launch="java -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar -jar target/launcher/org.eclipse.equinox.launcher-1.6.400.jar -configuration $config -data $workspace -application $application -consoleLog -nosplash"
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" $launch
fi
exec $launch
