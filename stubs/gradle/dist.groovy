/*
 * Part of the stand-in for the Gradle host (run by the Maven build): lays out a minimal Gradle
 * installation folder, target/gradle, so that ProjectBuilder finds one. lib/ holds the gradle-api
 * jar itself (ProjectBuilder takes the folder of that jar as the installation) and, under each
 * name Gradle's module registry looks for, a link to the same jar, which carries every module's
 * classpath manifest.
 */
import java.nio.file.Files
import java.util.zip.ZipFile

File api = project.artifacts.find { it.artifactId == 'gradle-api' }.file
File lib = new File(session.topLevelProject.basedir, 'target/gradle/lib')
File jar = new File(lib, api.name)
if (!jar.exists()) {
    new File(lib, 'plugins').mkdirs()
    try {
        Files.createLink(jar.toPath(), api.toPath())
    } catch (IOException ignored) {
        Files.copy(api.toPath(), jar.toPath())
    }
    String version = api.name.find(/\d[\d.]*(?=\.jar$)/)
    new ZipFile(api).withCloseable { zip ->
        zip.entries().findAll { it.name ==~ /gradle-.*-classpath\.properties/ }.each { entry ->
            Properties manifest = new Properties()
            manifest.load(zip.getInputStream(entry))
            List names = ["${entry.name - '-classpath.properties'}-${version}.jar"]
            names += manifest.getProperty('runtime', '').tokenize(',')
            names.each {
                File link = new File(lib, it.toString())
                if (!link.exists()) {
                    Files.createSymbolicLink(link.toPath(), jar.toPath())
                }
            }
        }
    }
}
