#!/usr/bin/env python3
"""Finds the largest set of app sources that compiles on its own and writes the rest into the pom's
compiler <excludes>. Run after `mvn generate-sources` (it needs target/generated-sources/r and target/cp.txt,
made by `mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile`).
Usage: scripts/update-excludes.py [--dry-run]"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)

def sources(top):
    out = []
    for d, _, fs in os.walk(top):
        out += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    return sorted(out)

app = sources('src/main/java')
fixed = sources('stubs/src/main/java') + sources('target/generated-sources/r')
cp = 'target/classes:' + open('target/cp.txt').read().strip()
current = set(app)
out = tempfile.mkdtemp()
while True:
    with open(os.path.join(out, 'files'), 'w') as f:
        f.write('\n'.join(sorted(current) + fixed))
    r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-source', '8', '-target', '8', '-proc:none',
                        '-Xmaxerrs', '100000', '-sourcepath', out + '/none', '-d', out + '/classes', '-cp', cp,
                        '@' + os.path.join(out, 'files')], capture_output=True, text=True)
    bad = {m for m in re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M)}
    bad = {b for b in bad if b in current}
    if r.returncode == 0 or not bad:
        if r.returncode != 0:
            sys.exit('errors outside the app sources:\n' + r.stderr[:3000])
        break
    current -= bad
excluded = sorted(set(app) - current)
print(f'{len(current)} of {len(app)} app sources compile; {len(excluded)} excluded')
if '--dry-run' in sys.argv:
    sys.exit(0)
lines = ''.join(f'            <exclude>{p[len("src/main/java/"):]}</exclude>\n' for p in excluded)
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n)(.*?)(\s*</excludes>)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
