#!/bin/bash
# Android part of the build, run by Maven before compiling: puts the classes of the AAR libraries (copied to
# target/aar by maven-dependency-plugin) on the class path, and runs Debian's aapt over the app's resources and
# theirs to make the R classes and the resource apk that Robolectric loads (test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=${ANDROID_OUT:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r src/main/res src/main/assets
S=(-S src/main/res)
EXTRA=ch.miretec.ilp.android.base:ch.miretec.ilp.android.config:ch.miretec.ilp.android.detailview:ch.miretec.ilp.android.masterview
for aar in $T/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-res/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
		case "$name" in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x "META-INF/*" -d "$out" 2>/dev/null || true
	fi
	if [ -d "$dir/res" ]; then
		S+=(-S "$dir/res")
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		# src/main/java ships androidx/cardview/R.java itself
		[ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && EXTRA="$EXTRA:$pkg"
	fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${S[@]}" \
	-A src/main/assets -I $FRAMEWORK --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ch.miretec.ilp.android.application.beook
EOF
