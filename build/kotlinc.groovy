// Compiles src/main/java with kotlinc 1.7.22 and the kotlin-android-extensions plugin in its own JVM
// (see README, "Build"); javac then compiles the Java sources and R.
def target = new File(project.build.directory)
def jars = { String name -> pluginArtifacts.findAll { it.artifactId == name }*.file }
def compilerCp = pluginArtifacts.findAll { it.groupId in ['org.jetbrains.kotlin', 'org.jetbrains', 'org.jetbrains.intellij.deps', 'net.java.dev.jna'] }*.file
def stdlib = jars('kotlin-stdlib')
def cp = project.compileClasspathElements.findAll { !(it ==~ /.*kotlin-stdlib.*/) && it != project.build.outputDirectory }
cp += stdlib*.path
def out = System.getProperty('kotlinc.out') ?: project.build.outputDirectory
def res = new File(project.basedir, 'src/main/res').absolutePath
def cmd = [System.getProperty('java.home') + '/bin/java', '-Xmx3g', '-cp', compilerCp*.path.join(':'),
           'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect', '-Xskip-metadata-version-check',
           '-jvm-target', '17', '-Xnullability-annotations=@android.annotation:warn', '-nowarn',
           '-Xplugin=' + jars('kotlin-android-extensions')[0].path,
           '-P', 'plugin:org.jetbrains.kotlin.android:package=org.zenvenix.player',
           '-P', "plugin:org.jetbrains.kotlin.android:variant=main;${res}",
           '-P', 'plugin:org.jetbrains.kotlin.android:experimental=true',
           '-cp', cp.join(':'), '-d', out,
           new File(project.basedir, 'src/main/java').path, new File(target, 'generated-sources/r').path]
def stamp = new File(out, '.kotlinc-stamp')
def newest = [new File(project.basedir, 'src/main'), new File(target, 'generated-sources/r')].collect { dir ->
    def m = 0L; dir.eachFileRecurse { if (it.lastModified() > m) m = it.lastModified() }; m }.max()
if (stamp.exists() && stamp.lastModified() >= newest && stamp.text == cmd.join(' ')) return
def proc = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
proc.inputStream.eachLine { println it }
if (proc.waitFor() != 0) throw new RuntimeException('kotlinc failed')
stamp.text = cmd.join(' ')
