#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator. Under Xvfb when no display is set.
# SMS sent by the program are written to $SMS_OUTBOX; the phone book is read from $PIM_CONTACTS.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
OUTBOX=${SMS_OUTBOX:-$PWD/target/outbox.txt}
CONTACTS=${PIM_CONTACTS:-$PWD/contacts.txt}
start() {
  exec java -Dsms.outbox="$OUTBOX" -Dpim.contacts="$CONTACTS" \
    -cp "target/classes:$(cat target/cp.txt)" \
    org.microemu.app.Main --appclassloader system --propertiesjad app.jad NET_Lizard
}
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:${XVFB_DISPLAY:-99}
  Xvfb "$DISPLAY" -screen 0 640x720x24 >/dev/null 2>&1 &
  sleep 1
fi
start
