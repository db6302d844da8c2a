#!/usr/bin/env python3
"""Lists the Activity, Service and BroadcastReceiver classes among the sources that compile (the app sources not in the
pom's <excludes>) and that src/main/AndroidManifest.xml doesn't declare yet.
With --add, declares them (plain entries, before </application>). Usage: scripts/manifest-components.py [--add]"""
import sys
import os, re

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
excluded = set(re.findall(r'<exclude>(.*?)</exclude>', open('pom.xml').read()))
classes = {}
for top in ('src/main/java', 'stubs/src/main/java'):
    for d, _, fs in os.walk(top):
        for f in fs:
            if not f.endswith('.java'):
                continue
            path = os.path.join(d, f)
            rel = path[len(top) + 1:]
            src = open(path, encoding='utf-8', errors='replace').read()
            pkg = re.search(r'^package\s+([\w.]+);', src, re.M)
            m = re.search(r'\bclass\s+(\w+)(?:<[^{]*?>)?\s+extends\s+([\w.]+)', src)
            if pkg and m:
                imports = dict((i.split('.')[-1], i) for i in re.findall(r'^import\s+([\w.]+);', src, re.M))
                parent = m.group(2)
                parent = imports.get(parent, parent if '.' in parent else pkg.group(1) + '.' + parent)
                abstract = re.search(r'\babstract\s+class\s+' + m.group(1) + r'\b', src) is not None
                classes[pkg.group(1) + '.' + m.group(1)] = (parent, top == 'src/main/java' and rel not in excluded, abstract)

ROOTS = {'Activity': ['android.app.Activity'], 'Service': ['android.app.Service'],
         'Receiver': ['android.content.BroadcastReceiver']}
KNOWN = {'android.support.v4.app.FragmentActivity': 'Activity', 'android.support.v7.app.AppCompatActivity': 'Activity',
         'android.app.Activity': 'Activity', 'android.app.Service': 'Service', 'android.app.IntentService': 'Service',
         'com.trello.rxlifecycle2.components.support.RxAppCompatActivity': 'Activity',
         'android.content.BroadcastReceiver': 'Receiver'}

def kind(name, seen=()):
    if name in KNOWN:
        return KNOWN[name]
    if name in classes and name not in seen:
        return kind(classes[name][0], seen + (name,))
    return None

manifest = open('src/main/AndroidManifest.xml').read()
TAGS = {'Activity': 'activity', 'Service': 'service', 'Receiver': 'receiver'}
entries = ''
for name, (parent, built, abstract) in sorted(classes.items()):
    k = kind(name)
    if k and built and not abstract and ('"%s"' % name) not in manifest:
        print(k, name)
        entries += '        <%s android:name="%s" android:exported="false" />\n' % (TAGS[k], name)
if '--add' in sys.argv and entries:
    manifest = manifest.replace('    </application>', entries + '    </application>')
    open('src/main/AndroidManifest.xml', 'w').write(manifest)
