#!/usr/bin/env bash
# Builds Grande and runs a Robocode battle with it: ./battle.sh [--window] [opponent] [rounds]
# The Robocode home is target/robocode-home; it stays between runs, and so do the robot's data files.
set -euo pipefail
cd "$(dirname "$0")"
window=""
if [ "${1:-}" = "--window" ]; then window=1; shift; fi
opponent=${1:-sample.Fire}
rounds=${2:-10}

mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/robocode.classpath ${window:+-Pwindow}

home=target/robocode-home
mkdir -p "$home/robots"
cp -r target/classes/cyvotia "$home/robots/"
cp "$(tr ':' '\n' < target/robocode.classpath | grep 'robocode.samples')" "$home/robots/"
cat > "$home/grande.battle" <<EOF
robocode.battleField.width=800
robocode.battleField.height=600
robocode.battle.numRounds=$rounds
robocode.battle.gunCoolingRate=0.1
robocode.battle.rules.inactivityTime=450
robocode.battle.selectedRobots=cyvotia.Grande*,$opponent
EOF

flags=(--add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED
       --add-opens java.desktop/sun.awt=ALL-UNNAMED --add-opens java.desktop/javax.swing.text=ALL-UNNAMED)
cd "$home"
if [ -n "$window" ]; then
    java "${flags[@]}" -cp "$(cat ../robocode.classpath)" robocode.Robocode -battle "$PWD/grande.battle"
    exit
fi
rm -f results.txt
java "${flags[@]}" -cp "$(cat ../robocode.classpath)" robocode.Robocode -battle "$PWD/grande.battle" -nodisplay -nosound -results results.txt
cat results.txt
# Robocode runs the battle without a robot it can't find ("Can't find ..." above); that is no battle.
if [ "$(grep -cE '^[0-9]+(st|nd|rd|th): ' results.txt)" -lt 2 ]; then
    echo "battle.sh: no battle against $opponent: Robocode could not load it" >&2
    exit 1
fi
data=robots/cyvotia/Grande.data
for f in gunstats.txt movestats.txt; do
    echo "== $data/$f"
    cat "$data/$f" 2>/dev/null || echo "(not written yet)"
done
echo "== opponent memory files"
ls -l "$data"/mem_*.bin 2>/dev/null || echo "(none saved yet)"
