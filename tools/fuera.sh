#!/bin/bash
# Developer tool: compiles, and moves every file of src/main/java that fails into fuera.txt with
# its first error as the reason, until what is left compiles. Files brought back in are removed
# from fuera.txt by hand before running it.
cd "$(dirname "$0")/.."
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx8g -Xss4m}"
for ronda in $(seq 1 ${1:-15}); do
  mvn -o -B compile > target/fuera-ronda.log 2>&1 && { echo "compiles after $ronda round(s)"; exit 0; }
  python3 - target/fuera-ronda.log <<'PY' || exit 1
import re, sys
log = open(sys.argv[1], encoding='utf-8', errors='replace').read()
first = {}
for m in re.finditer(r'^\[ERROR\] file://\S*?/target/fuentes/(\S+?\.(?:kt|java)):(\d+):\d+ (.*)$', log, re.M):
    first.setdefault('src/main/java/' + m.group(1), f'line {m.group(2)}: {m.group(3).strip()}')
for m in re.finditer(r'^\[ERROR\] \S*?/fuentes/(\S+?\.java):\[(\d+),\d+\] (.*)$', log, re.M):
    first.setdefault('src/main/java/' + m.group(1), f'line {m.group(2)}: {m.group(3).strip()}')
if not first:
    print(log[-3000:]); sys.exit(1)
with open('fuera.txt', 'a') as f:
    for p, why in sorted(first.items()):
        f.write(f'{p}\tdoes not compile yet: {why[:160]}\n')
print(f'{len(first)} file(s) moved out')
PY
done
