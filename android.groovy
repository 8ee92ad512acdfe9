// Run by gmavenplus in generate-sources. Plain Maven puts no AAR on a class path and knows no
// Android resources, so for every AAR among the resolved dependencies (any scope) this script:
//  1. unzips it to target/aar/<group>_<artifact>_<version>/ and swaps the artifact's file for its
//     classes.jar, so javac, kotlinc and surefire see its classes in Maven's own class path order;
//  2. copies the AARs' <application> entries (play-services' gms.version meta-data, ...) into
//     target/AndroidManifest.xml and runs aapt over the AARs' res/ (and src/main/res, if any),
//     giving R.java for every AAR package and target/resources.ap_; the R that aapt writes for
//     this package is dropped, as the project's own R.java files stand;
//  3. writes com/android/tools/test_config.properties, from which Robolectric takes that APK.
import java.util.regex.Matcher
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def rGen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(target, 'AndroidManifest.xml')
def libManifest = new File(project.basedir, 'src/main/AndroidManifest.xml').text
def pkg = (libManifest =~ /package="([^"]+)"/)[0][1]
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true

def resDirs = [new File(project.basedir, 'src/main/res')].findAll { it.isDirectory() }
def packages = []
def appEntries = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}_${a.version}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt 1 does not know the <id name=".."/> short form of newer AARs
        dir.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    def aarManifest = new File(dir, 'AndroidManifest.xml').text
    def app = aarManifest =~ /(?s)<application\b[^>]*(?<!\/)>(.*?)<\/application>/
    if (app.find()) appEntries << app.group(1).trim().replace('${applicationId}', pkg)
    if (new File(dir, 'R.txt').length() > 0) packages << (aarManifest =~ /package="([^"]+)"/)[0][1]
}

manifest.text = libManifest
        .replaceFirst('<manifest ', '<manifest xmlns:tools="http://schemas.android.com/tools" ')
        .replaceFirst('</application>', Matcher.quoteReplacement(appEntries.join('\n') + '\n</application>'))
rGen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', project.properties['android.framework.res'],
           '-J', rGen.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
log.info(cmd.join(' '))
def proc = cmd.execute()
def err = new StringBuilder()
proc.waitForProcessOutput(new StringBuilder(), err)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n${err}")
new File(rGen, pkg.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rGen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_resource_apk=${apk.path}
android_merged_manifest=${manifest.path}
android_custom_package=${pkg}
"""
