#!/usr/bin/env bash
# Starts the game in MicroEmulator (the stand-in for the phone) on a 240x320 screen, with the
# game's JAD. Extra arguments go to MicroEmulator before the MIDlet, e.g. a JAD of your own:
#   ./run.sh --propertiesjad other.jad
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -DincludeArtifactIds=microemulator -Dmdep.outputFile=target/host.cp
jad=golf.jad
[ "$1" = "--propertiesjad" ] && { jad=$2; shift 2; }
exec java -cp "target/classes:$(cat target/host.cp)" org.microemu.app.Main --usesystemclassloader \
  --resizableDevice 240 320 "$@" --propertiesjad "$jad" TigerMIDlet
