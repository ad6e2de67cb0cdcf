// tools/android.groovy - Android glue for a plain Maven build, run by gmavenplus-plugin (goal execute) in generate-sources.
// Bound by gmavenplus: project, session, log, ant, pluginContext.
//
// 1. Every resolved AAR: unzip into target/aars/<group>/<artifact>/ and make Maven put its classes.jar
//    (plus libs/*.jar merged in) on the compile/test class paths, by pointing the resolved artifact at
//    that jar and giving it a class-path artifact handler. kotlin-maven-plugin, maven-compiler-plugin
//    and surefire all read the class path from these same artifact objects.
// 2. Copy each AAR's res/ to target/android/lib-res/, rewriting what aapt 1 (Debian, API 29
//    framework) cannot read: <id name=".."/> tags, and android: attributes newer than API 29.
// 3. Merge the manifest (app manifest + package attribute + <activity> entries of the AARs).
// 4. aapt package: R.java for the app and for every library package that has resources
//    (--extra-packages), and the compiled resources .ap_ that Robolectric loads (binary resources).
// 5. Write com/android/tools/test_config.properties for Robolectric into target/test-classes.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def props = project.properties
String appPackage = props['android.package'] ?: 'com.example'
File fwRes = new File(props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
String aaptExe = props['android.aapt'] ?: 'aapt'
File buildDir = new File(project.build.directory)
File aarRoot = new File(buildDir, 'aars')
File outDir = new File(buildDir, 'android')
File genDir = new File(buildDir, 'generated-sources/aapt')
File resMain = new File(project.basedir, props['android.resDir'] ?: 'src/main/res')
File manifestMain = new File(project.basedir, props['android.manifest'] ?: 'src/main/AndroidManifest.xml')
long t0 = System.currentTimeMillis()

def fail = { String msg -> throw new org.apache.maven.plugin.MojoExecutionException(msg) }
if (!fwRes.isFile()) fail("${fwRes} missing: run scripts/setup-android-tools.sh (apt-get install aapt android-framework-res)")

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File f = new File(dest, e.name)
            if (!f.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { os -> os << zf.getInputStream(e) }
        }
    }
}
// classes.jar + libs/*.jar -> one jar (only when the AAR has libs/, e.g. emoji2's repackaged.jar)
def mergeJars = { List<File> jars, File dest ->
    Set<String> seen = new HashSet<>()
    new ZipOutputStream(new FileOutputStream(dest)).withCloseable { zos ->
        jars.each { File j ->
            new ZipFile(j).withCloseable { zf ->
                zf.entries().each { ZipEntry e ->
                    if (e.directory || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    zos << zf.getInputStream(e)
                    zos.closeEntry()
                }
            }
        }
    }
}

// ---- 0. stubs/ (the stand-in backend) is compiled with the tests ----
File stubs = new File(project.basedir, 'stubs')
if (stubs.isDirectory()) project.addTestCompileSourceRoot(stubs.path)

// ---- 1. AARs on the class path ----
def cpHandler = new DefaultArtifactHandler('jar')
cpHandler.addedToClasspath = true
cpHandler.extension = 'jar'
cpHandler.language = 'java'
def libs = []   // [dir: File, pkg: String, artifact: String]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File aarFile = a.file
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}")
    File stamp = new File(dir, '.unpacked')
    String key = "${aarFile.absolutePath}:${aarFile.length()}:${aarFile.lastModified()}"
    if (!(stamp.isFile() && stamp.text == key)) {
        dir.deleteDir(); dir.mkdirs()
        unzip(aarFile, dir)
        List<File> jars = [new File(dir, 'classes.jar')].findAll { it.isFile() }
        File libsDir = new File(dir, 'libs')
        if (libsDir.isDirectory()) jars.addAll(libsDir.listFiles().findAll { it.name.endsWith('.jar') }.sort())
        File cp = new File(dir, 'classpath.jar')
        if (jars.size() == 1) java.nio.file.Files.copy(jars[0].toPath(), cp.toPath())
        else if (jars.isEmpty()) mergeJars([], cp)
        else mergeJars(jars, cp)
        stamp.text = key
    }
    a.file = new File(dir, 'classpath.jar')
    a.artifactHandler = cpHandler
    def m = new File(dir, 'AndroidManifest.xml')
    String pkg = m.isFile() ? (m.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libs << [dir: dir, pkg: pkg, id: "${a.groupId}:${a.artifactId}:${a.version}", scope: a.scope]
}

// ---- 2. library resources, rewritten for aapt 1 ----
// android: attributes known to the framework-res.apk that aapt links against (API 29 for Debian's)
def fwAttrs = new HashSet<String>()
def dump = [aaptExe, 'dump', 'resources', fwRes.path].execute()
dump.inputStream.eachLine { line ->
    def mm = line =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+)/
    if (mm.find()) fwAttrs << mm.group(1)
}
dump.waitFor()
if (fwAttrs.size() < 1000) fail("could not read attributes of ${fwRes} with '${aaptExe} dump resources'")
def rewrites = [] as Set
def fixXml = { String text, boolean valuesDir ->
    String t = text
    if (valuesDir) {
        // aapt2-only shorthand <id name="x"/>
        t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
        t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item name="$1" type="id"/>')
        // styleable entries of newer framework attributes: keep the R field name (X_android_foo) via a local attr
        t = t.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n ->
            if (fwAttrs.contains(n)) return all
            rewrites << "attr android:${n}"; return "<attr name=\"android_${n}\" format=\"float|integer|reference|color|dimension|boolean|string\"/>"
        }
        // style items setting newer framework attributes
        t = t.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n ->
            if (fwAttrs.contains(n)) return all
            rewrites << "item android:${n}"; return ''
        }
    }
    // newer framework attributes used in layout/drawable/color XML
    t = t.replaceAll(/\sandroid:(\w+)\s*=\s*"[^"]*"/) { all, n ->
        if (fwAttrs.contains(n)) return all
        rewrites << "attribute android:${n}"; return ''
    }
    return t
}
File libResRoot = new File(outDir, 'lib-res')
libResRoot.deleteDir()
def resDirs = []
libs.each { lib ->
    File src = new File(lib.dir, 'res')
    if (!src.isDirectory() || src.listFiles().length == 0) return
    File dst = new File(libResRoot, lib.dir.parentFile.name + '__' + lib.dir.name)
    src.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        File o = new File(dst, src.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) o.setText(fixXml(f.getText('UTF-8'), f.parentFile.name.startsWith('values')), 'UTF-8')
        else java.nio.file.Files.copy(f.toPath(), o.toPath())
    }
    resDirs << dst
}
// the app's own res/ gets the same treatment (e.g. newer android: attributes in themes)
File appRes = new File(outDir, 'app-res')
appRes.deleteDir()
if (resMain.isDirectory()) {
    resMain.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        File o = new File(appRes, resMain.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) o.setText(fixXml(f.getText('UTF-8'), f.parentFile.name.startsWith('values')), 'UTF-8')
        else java.nio.file.Files.copy(f.toPath(), o.toPath())
    }
}

// ---- 3. merged manifest ----
String manifest = manifestMain.getText('UTF-8')
if (!(manifest =~ /<manifest[^>]*\spackage=/)) manifest = manifest.replaceFirst(/<manifest/, "<manifest package=\"${appPackage}\"")
def extra = new StringBuilder()
libs.each { lib ->
    File m = new File(lib.dir, 'AndroidManifest.xml')
    if (!m.isFile()) return
    (m.getText('UTF-8') =~ /(?s)<activity\b(?:[^>]*?\/>|[^>]*?[^\/]>.*?<\/activity>)/).each { String act ->
        def name = (act =~ /android:name="([^"]+)"/)
        if (name.find() && !manifest.contains("\"${name.group(1)}\"")) {
            extra.append('        ').append(act.replaceAll(/\stools:\w+="[^"]*"/, '')).append('\n')
        }
    }
}
if (extra.length() > 0) {
    if (manifest =~ /<application[^>]*\/>/) manifest = manifest.replaceFirst(/(<application[^>]*?)\s*\/>/, '$1>\n</application>')
    manifest = manifest.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(extra.toString() + '    </application>'))
}
if (!(manifest =~ /<uses-sdk\b/)) {   // AGP injects these from build.gradle; Robolectric reads targetSdkVersion from here
    String usesSdk = "\n    <uses-sdk android:minSdkVersion=\"${props['android.minSdk'] ?: '24'}\" android:targetSdkVersion=\"${props['android.targetSdk'] ?: '35'}\"/>"
    manifest = manifest.replaceFirst(/(<manifest\b[^>]*>)/, '$1' + java.util.regex.Matcher.quoteReplacement(usesSdk))
}
manifest = fixXml(manifest, false).replaceAll(/\stools:\w+="[^"]*"/, '')
outDir.mkdirs()
File mergedManifest = new File(outDir, 'AndroidManifest.xml')
mergedManifest.setText(manifest, 'UTF-8')

// ---- 4. aapt: R.java (app + library packages) and the resources .ap_ ----
genDir.deleteDir(); genDir.mkdirs()
File apk = new File(outDir, 'resources.ap_')
def extraPkgs = libs.findAll { it.pkg && it.pkg != appPackage && new File(it.dir, 'R.txt').with { f -> f.isFile() && f.length() > 0 } }
        .collect { it.pkg }.unique().sort()
List<String> cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', mergedManifest.path, '-I', fwRes.path, '-J', genDir.path, '-F', apk.path,
                    '--output-text-symbols', outDir.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]   // first -S wins over later ones
resDirs.each { cmd += ['-S', it.path] }
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
File assets = new File(project.basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def p = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
p.waitForProcessOutput(out, err)
if (p.exitValue() != 0) fail("aapt failed (${p.exitValue()}):\n${err}\n${out}\ncommand: ${cmd.join(' ')}")
if (err.toString().trim()) log.info("aapt: " + err.toString().trim().readLines().take(20).join('\n'))
project.addCompileSourceRoot(genDir.path)

// ---- 5. Robolectric build-system properties (binary resources mode) ----
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${mergedManifest.absolutePath}
android_merged_assets=${assets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
if (rewrites) log.info("android: rewrote for aapt1: " + rewrites.sort().join(', '))
log.info("android: ${libs.size()} AARs on the class path, ${resDirs.size()} with resources, R for ${extraPkgs.size() + 1} packages, ${apk.name} ${apk.length()} bytes (${System.currentTimeMillis() - t0} ms)")
