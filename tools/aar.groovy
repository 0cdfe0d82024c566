// Unpacks each resolved AAR into target/aar/<group>_<artifact>_<version>/ and hands its classes.jar
// (with libs/*.jar merged in) to the class path in place of the AAR, which Maven would leave off.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.*

def base = new File(project.build.directory, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(base, "${a.groupId}_${a.artifactId}_${a.version}")
    def cj = new File(dir, 'classes-all.jar')
    if (!cj.exists()) {
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.isDirectory()) return
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { it << z.getInputStream(e) }
            }
        }
        def seen = [] as Set
        new ZipOutputStream(new FileOutputStream(cj)).withCloseable { out ->
            def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
            jars.findAll { it.exists() }.each { j ->
                new ZipFile(j).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.isDirectory() || !seen.add(e.name)) return
                        out.putNextEntry(new ZipEntry(e.name))
                        out << z.getInputStream(e)
                        out.closeEntry()
                    }
                }
            }
        }
    }
    a.file = cj
    a.artifactHandler = handler
}
