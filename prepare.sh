# Run by Maven before compiling: unpacks the AARs (classes into target/classes), has aapt make R
# and target/app.apk, and makes the keystore and hosts file that send diagnostics.example here.
set -e
cd target
for aar in aar/*.aar; do
  unzip -qo "$aar" -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -d classes
  if [ -d "${aar%.aar}/res" ]; then
    res="$res -S ${aar%.aar}/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml")"
  fi
done
mkdir -p gen
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk
[ -f diagnostics.jks ] || keytool -genkeypair -keystore diagnostics.jks -storetype jks -storepass changeit \
  -keypass changeit -keyalg EC -dname CN=diagnostics.example -ext san=dns:diagnostics.example
echo "127.0.0.1 diagnostics.example" > hosts
