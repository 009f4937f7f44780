// Build step bound to generate-sources (gmavenplus): what the Android Gradle plugin would do for this app.
// 1. Unpacks every resolved AAR to target/aars/ and points its artifact at classes.jar, so that Maven puts it on the
//    compile and test class paths.
// 2. Runs Debian's aapt 1 over the app's res/ and the AARs' res/, keeping the ids of the committed R.java files
//    through a generated public.xml, and writes the library R classes and target/resources.ap_.
// 3. Writes Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import groovy.xml.XmlSlurper

import java.nio.file.Files
import java.util.zip.ZipFile

File target = new File(project.build.directory)
File base = project.basedir
File aars = new File(target, 'aars')

def unzip = { File zip, File dir ->
    dir.deleteDir()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            File out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// ---- 1. AARs on the class path
def libraries = []   // [res dir or null, manifest package], consumers first (the pom's order)
project.artifacts.each { a ->
    if (a.type != 'aar') return
    File dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) { unzip(a.file, dir); stamp.text = '' }
    File classes = new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    a.artifactHandler = handler
    a.file = classes
    if (a.scope in ['compile', 'runtime', 'provided']) {
        String pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        File res = new File(dir, 'res')
        libraries << [res.directory ? res : null, pkg]
    }
}

// ---- 2. aapt
File gen = new File(target, 'aapt-gen/res')
File fixedRes = new File(target, 'aapt-gen/libs')
File rOut = new File(target, 'generated-sources/r')
[gen, fixedRes, rOut].each { it.deleteDir(); it.mkdirs() }
new File(gen, 'values').mkdirs()

// aapt 1 rejects some newer AAR syntax: rewrite copies of the libraries' res/.
def resDirs = [new File(base, 'src/main/res')]
libraries.eachWithIndex { lib, i ->
    if (lib[0] == null) return
    File copy = new File(fixedRes, "${i}")
    lib[0].eachFileRecurse { f ->
        if (f.directory) return
        File out = new File(copy, lib[0].toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            out.text = f.getText('UTF-8')
                    .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                    .replaceAll(/<attr (name="android:[^"]+") format="[^"]*"/, '<attr $1')
                    .replace('<attr name="android:lStar"/>', '')
        } else {
            Files.copy(f.toPath(), out.toPath())
        }
    }
    resDirs << copy
}

// What each res dir defines, so that only existing resources are pinned.
def defined = [:].withDefault { [] as Set }
def ids = [] as Set
resDirs.each { dir ->
    if (!dir.directory) return
    dir.eachDir { typeDir ->
        String type = typeDir.name.split('-')[0]
        typeDir.eachFile { f ->
            if (!f.file) return
            if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /@\+?id\/([A-Za-z0-9_.]+)/).each { ids << it[1] }
            if (type != 'values') { defined[type] << f.name.replaceFirst(/\..*$/, ''); return }
            def xml = new XmlSlurper().parse(f)
            xml.children().each { e ->
                String tag = e.name()
                String name = e.@name.text()
                switch (tag) {
                    case 'item': defined[e.@type.text()] << name; break
                    case ['string-array', 'integer-array']: defined['array'] << name; break
                    case 'declare-styleable':
                        e.children().each { at ->
                            String an = at.@name.text()
                            if (!an.startsWith('android:') && (at.@format.text() || at.children().size() > 0)) defined['attr'] << an
                        }
                        break
                    default: defined[tag] << name
                }
            }
        }
    }
}

// public.xml from the committed R.java files; every id goes into ids.xml too.
def pub = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
def idsXml = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
def pinnedIds = [] as Set
['src/main/java/com/brirafen/gd/R.java', 'src/main/java/androidx/lifecycle/viewmodel/savedstate/R.java'].each { path ->
    String type = null
    new File(base, path).eachLine { line ->
        def c = line =~ /static final class (\w+)/
        if (c) { type = c[0][1]; return }
        def m = line =~ /public static int (\w+) = (\d+);/
        if (!m || type == 'styleable') return
        String name = m[0][1]
        if (type == 'style') name = name.replace('_', '.')
        String id = '0x' + Long.toHexString(m[0][2] as long)
        if (type == 'id') {
            if (pinnedIds.add(name)) pub << "  <public type=\"id\" name=\"${name}\" id=\"${id}\"/>\n"
        } else if (name in defined[type]) {
            pub << "  <public type=\"${type}\" name=\"${name}\" id=\"${id}\"/>\n"
        }
    }
}
(pinnedIds + ids).each { idsXml << "  <item type=\"id\" name=\"${it}\"/>\n" }
new File(gen, 'values/public.xml').text = pub.append('</resources>\n').toString()
new File(gen, 'values/ids.xml').text = idsXml.append('</resources>\n').toString()

// aapt 1 aborts with "First type is not attr!" when attr is not type 0x01 (R.java has anim there). Patch the one
// branch to that abort in a copy of libaapt.
String arch = ['dpkg', '--print-architecture'].execute().text.trim()
def patch = [
        amd64: ['/usr/lib/x86_64-linux-gnu/android/libaapt.so.0', 0x78a30,
                [0x0f, 0x85, 0xce, 0x02, 0x00, 0x00], [0x66, 0x0f, 0x1f, 0x44, 0x00, 0x00]],
        arm64: ['/usr/lib/aarch64-linux-gnu/android/libaapt.so.0', 0x70484,
                [0xa1, 0x0f, 0x00, 0x54], [0x1f, 0x20, 0x03, 0xd5]]][arch]
if (patch == null) throw new IllegalStateException("no aapt patch for architecture ${arch}")
File libDir = new File(target, 'aapt-lib')
libDir.mkdirs()
byte[] lib = new File(patch[0]).bytes
int at = patch[1]
patch[2].eachWithIndex { b, i ->
    if ((lib[at + i] & 0xff) != b) throw new IllegalStateException("${patch[0]}: unexpected bytes at ${at}; aapt version?")
}
patch[3].eachWithIndex { b, i -> lib[at + i] = (byte) b }
new File(libDir, 'libaapt.so.0').bytes = lib

File manifest = new File(base, 'src/main/AndroidManifest.xml')
File assets = new File(base, 'src/main/assets')
File apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', project.properties['aapt.framework'], '-S', gen.path]
resDirs.each { if (it.directory) cmd += ['-S', it.path] }
cmd += ['-A', assets.path, '-J', rOut.path, '-F', apk.path,
        '--extra-packages', libraries.collect { it[1] }.unique().join(':')]
def pb = new ProcessBuilder(cmd).redirectErrorStream(true)
pb.environment().put('LD_LIBRARY_PATH', libDir.path)
def proc = pb.start()
String output = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${output}")

// The two committed R classes stay; aapt's copies of them go.
new File(rOut, 'com/brirafen/gd/R.java').delete()
new File(rOut, 'androidx/lifecycle/viewmodel/savedstate/R.java').delete()

// ---- 3. Robolectric's view of the app
File config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.brirafen.gd
"""
