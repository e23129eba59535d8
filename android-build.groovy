// Run by gmavenplus at generate-sources: puts the AARs named in the pom on Maven's class paths and
// compiles src/main/res with Debian's aapt into the resource apk and library R classes that
// Robolectric reads.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def repoSystem = session.container.lookup(RepositorySystem)
def artifacts = new LinkedHashSet(project.artifacts)
def resDirs = [], packages = []
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

[compile: 'aar.compile', test: 'aar.test'].each { scope, property ->
    project.properties[property].trim().split(/\s+/).each { coords ->
        def request = new ArtifactRequest(new DefaultArtifact(coords), project.remoteProjectRepositories, null)
        def artifact = repoSystem.resolveArtifact(session.repositorySession, request).artifact
        def jars = [artifact.file]
        if (artifact.extension == 'aar') {
            def dir = new File(target, "aar/$artifact.groupId/$artifact.artifactId")
            if (!dir.exists()) {
                new ZipFile(artifact.file).withCloseable { zip ->
                    zip.entries().findAll { !it.directory }.each { entry ->
                        def out = new File(dir, entry.name)
                        out.parentFile.mkdirs()
                        out.bytes = zip.getInputStream(entry).bytes
                        // aapt v1 reads neither <id name=".."/> nor attributes newer than framework-res.
                        if (entry.name.startsWith('res/') && entry.name.endsWith('.xml')) {
                            out.text = out.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                .replaceAll(/\s+android:lStar="[^"]*"/, '').replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        }
                    }
                }
            }
            jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()
            if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
            if (new File(dir, 'R.txt').length() > 0) {
                packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
            }
        }
        jars.findAll { it.exists() }.each { jar ->
            def entry = new MavenArtifact(artifact.groupId, artifact.artifactId, artifact.version, scope, 'jar',
                jar.name, jarHandler)
            entry.file = jar
            artifacts << entry
        }
    }
}
project.setResolvedArtifacts(artifacts)

// A public.xml made from the committed R.java keeps its ids; the app's generated R.java is dropped.
def publicDir = new File(target, 'public/values')
publicDir.mkdirs()
def type = null
def publicEntries = new File(project.basedir, 'src/main/java/net/lormeza/studieren/R.java').readLines().collect { line ->
    def typeMatch = line =~ /class (\w+) \{/
    if (typeMatch) type = typeMatch[0][1]
    def idMatch = line =~ /int (\w+) = (\d+);/
    if (!idMatch) return null
    def name = type == 'style' ? idMatch[0][1].replace('_', '.') : idMatch[0][1]
    "  <public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(idMatch[0][2] as int)}\"/>"
}.findAll()
new File(publicDir, 'public.xml').text = "<resources>\n${publicEntries.join('\n')}\n</resources>\n"

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-S', new File(project.basedir, 'src/main/res'), '-S', publicDir.parentFile] +
    resDirs.collectMany { ['-S', it] } +
    ['-J', gen, '--extra-packages', packages.join(':'), '-F', new File(target, 'resources.ap_')]
def process = command*.toString().execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException('aapt failed')
new File(gen, 'net/lormeza/studieren/R.java').delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

// Robolectric reads the resource apk and the manifest through this file on the test class path.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_')}
android_merged_manifest=$manifest
android_custom_package=net.lormeza.studieren
"""
