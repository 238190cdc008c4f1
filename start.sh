#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) on 127.0.0.1, then the MIDlet in MicroEmulator at
# 640x360. Build first with `mvn -B package` (or -DskipTests). Under no display:
#   xvfb-run -a -s "-screen 0 1024x768x24" ./start.sh
cd "$(dirname "$0")"
EMU=~/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
java -cp target/test-classes stub.StandInServer &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "$EMU:target/classes" org.microemu.app.Main \
  --resizableDevice 640 360 --propertiesjad stubs/local.jad GameMIDlet
