// Puts the AARs on Maven's class paths and makes R with Debian's aapt (see README, "Build").
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'aar'
handler.language = 'java'

def unpack = { File aar, File dir ->
    if (new File(dir, '.done').exists()) return
    dir.deleteDir()
    def zip = new ZipFile(aar)
    zip.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zip.getInputStream(e) }
    }
    zip.close()
    // aapt v1 does not read three AAPT2-only spellings
    if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        if (f.parentFile.name.startsWith('values')) {
            fixed = fixed.replaceAll(/(<declare-styleable[^>]*>)([\s\S]*?)(<\/declare-styleable>)/) { all, open, body, close ->
                open + body.replaceAll(/<attr [^>]*name="android:[^>]*>/) { String tag -> tag.replaceAll(/\s+format="[^"]*"/, '') } + close
            }
        }
        if (f.parentFile.name.startsWith('layout')) fixed = fixed.replace('"@id/', '"@+id/')
        if (fixed != text) f.write(fixed, 'UTF-8')
    }
    new File(dir, '.done').text = 'ok'
}

def resDirs = []
def aarPackages = [:]
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    unpack(a.file, dir)
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) { jar.parentFile.mkdirs(); new java.util.zip.ZipOutputStream(new FileOutputStream(jar)).close() }
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res.path
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rtxt = new File(dir, 'R.txt')
    if (manifest.exists() && rtxt.exists() && rtxt.length() > 0) {
        def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
        aarPackages[pkg] = (aarPackages[pkg] ?: []) + [rtxt]
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def symbols = new File(target, 'r-symbols')
symbols.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def ownPackage = 'org.zenvenix.player'
def newestRes = 0L
new File(project.basedir, 'src/main/res').eachFileRecurse { if (it.lastModified() > newestRes) newestRes = it.lastModified() }
newestRes = Math.max(Math.max(newestRes, manifest.lastModified()), new File(project.basedir, 'pom.xml').lastModified())
if (!apk.exists() || apk.lastModified() < newestRes) {
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', manifest.path, '-I', project.properties['framework.res'],
               '-S', new File(project.basedir, 'src/main/res').path]
    resDirs.each { cmd += ['-S', it] }
    cmd += ['-J', gen.path, '--output-text-symbols', symbols.path, '-F', apk.path]
    def proc = cmd.execute()
    def err = new StringBuffer()
    proc.consumeProcessErrorStream(err)
    proc.inputStream.text
    if (proc.waitFor() != 0) {
        if (!System.getProperty('kc.lenient')) throw new RuntimeException("aapt failed:\n" + err)
        println "aapt failed (the last R is kept):\n" + err
    }

    // One small R per AAR package, with the final ids
    def finalIds = [:]
    new File(symbols, 'R.txt').eachLine { line ->
        def m = line =~ /^(\S+) (\S+) (\S+) (.*)$/
        if (m) finalIds["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
    }

    aarPackages.each { pkg, files ->
        if (pkg == ownPackage) return
        def types = new TreeMap()
        files.each { f ->
            f.eachLine { line ->
                def m = line =~ /^(\S+) (\S+) (\S+) (.*)$/
                if (!m) return
                def key = "${m[0][2]} ${m[0][3]}"
                def v = finalIds[key]
                if (v) (types[m[0][2]] = types[m[0][2]] ?: new TreeMap())[m[0][3]] = v
            }
        }
        def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
        types.each { type, entries ->
            sb << "  public static final class ${type} {\n"
            entries.each { name, v ->
                sb << (v[0] == 'int[]' ? "    public static int[] ${name} = ${v[1]};\n" : "    public static int ${name} = ${v[1]};\n")
            }
            sb << "  }\n"
        }
        sb << "}\n"
        def out = new File(gen, pkg.replace('.', '/') + '/R.java')
        out.parentFile.mkdirs()
        out.text = sb.toString()
    }
}
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(project.basedir, 'example/AndroidManifest.xml').absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=${ownPackage}\n"
