package com.garrerio.gradle.plugin.dev

import com.garrerio.gradle.plugin.dev.pojo.JarInfo
import com.garrerio.gradle.plugin.dev.utils.DependenciesUtils
import com.garrerio.gradle.plugin.dev.utils.JarUtils
import spock.lang.Specification
import spock.lang.TempDir

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class LibToolsPluginSpec extends Specification {

    /**
     * Every test jar uses this one entry path, and the coordinates come from the file's content
     * rather than the folders in the path: child.jar carries artifactId=child under x/.
     */
    static final String POM_PROPERTIES = 'META-INF/maven/org.example/x/pom.properties'

    /**
     * Each feature gets a new folder, so the build, repository and jars from setup never carry
     * over between features.
     */
    @TempDir
    File dir

    /**
     * The diff block also names lib2, which only the libDiff feature creates; url 'repo' is
     * relative to the project folder, so the repository sits inside dir.
     */
    def setup() {
        new File(dir, 'build.gradle').text = """apply plugin: 'com.garrerio.lib-tools'
repositories { maven { url 'repo' } }
libToolsConfig {
    defaultGroup = 'local'
    diff { dirs = ['./lib/', './lib2/'] }
}
"""
        // the file-based Maven repository holds org.example:found:1.0 only
        jar(new File(dir, 'repo/org/example/found/1.0/found-1.0.jar'), [:])
        // The jar and pom sit at the Maven layout path for group org.example, artifact found,
        // version 1.0, which the remote lookup resolves.
        new File(dir, 'repo/org/example/found/1.0/found-1.0.pom').text = '''<project><modelVersion>4.0.0</modelVersion>
<groupId>org.example</groupId><artifactId>found</artifactId><version>1.0</version></project>'''
        // These coordinates match the repository, so found.jar counts as remote and gets no module
        // later.
        jar(new File(dir, 'lib/found.jar'), [(POM_PROPERTIES): 'groupId=org.example\nartifactId=found\nversion=1.0'])
        // There is no pom.properties, so the coordinates come from the file name: artifact
        // missing, version 1.2, and the group from defaultGroup, giving local:missing:1.2.
        jar(new File(dir, 'lib/missing-1.2.jar'), [:])
        // The pom.xml names a parent, which the libList report shows as org.example:parent:1.
        jar(new File(dir, 'lib/child.jar'), [(POM_PROPERTIES): 'groupId=org.example\nartifactId=child\nversion=3.0',
                                             'META-INF/maven/org.example/x/pom.xml': '<project><parent><groupId>org.example</groupId><artifactId>parent</artifactId><version>1</version></parent></project>'])
        // This name matches the default exclude pattern 'secondev-*.jar', so the lib tasks skip it
        // and libList reports the skip.
        jar(new File(dir, 'lib/secondev-tools.jar'), [:])
    }

    /** the viewer xdg-open hands the reports to */
    String browser = 'echo opened'

    /** runs the Gradle stand-in the way a user does and gives back what it printed */
    String gradle(File dir, String... args) {
        ProcessBuilder builder = new ProcessBuilder(['bash', '../stubs/gradle/gradle', '-p', dir.path] + args.toList())
        // The report-opening step uses this command instead of a real browser, and echo makes the
        // open show up in the captured output.
        builder.environment().BROWSER = browser
        Process process = builder.redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the child never stalls on a full pipe.
        String out = process.inputStream.getText('UTF-8')
        process.waitFor()
        out
    }

    /**
     * Writes a jar from a map of entry path to text. An empty map still gets one a.txt entry
     * holding the file name, so two default jars with different names have different contents.
     */
    static File jar(File file, Map<String, String> entries) {
        file.parentFile.mkdirs()
        // withCloseable closes the stream, which writes the jar's central directory, before the
        // file is returned.
        new JarOutputStream(new FileOutputStream(file)).withCloseable { out ->
            (entries ?: ['a.txt': file.name]).each { name, text ->
                out.putNextEntry(new ZipEntry(name))
                out.write(text.bytes)
            }
        }
        // The file is returned so a caller can build a jar and pass it on in one expression.
        file
    }

    /**
     * The printed block must show the configured defaultGroup next to the defaults the build
     * leaves unset.
     */
    def "libConfigs prints the libToolsConfig block"() {
        expect:
        gradle(dir, 'libConfigs').contains("""    defaultGroup = 'local'
    defaultVersion = '0.0.1'
    exclude = ['secondev-*.jar', '_secondev-*.jar']""")
    }

    /**
     * After the exclusion three jars remain: one is in the repository and two are not, which the
     * printed counts 1 and 2 show.
     */
    def "libList reports the jars the repository lacks and opens the report"() {
        when:
        String out = gradle(dir, 'libList')
        String html = new File(dir, 'build/reports/libs.html').text

        then:
        out.contains("exclude 'secondev-tools.jar' by 'secondev-*.jar'")
        out.contains('远程依赖数量: 1，远程不存在数量: 2')
        // This line comes from the echo browser and proves the task handed the report path to the
        // viewer.
        out.contains('opened ' + new File(dir, 'build/reports/libs.html').path)
        html.contains('服务器不存在的依赖(2)')
        html.contains('全部依赖(3)')
        html.contains('<td>local:missing:1.2</td>')
        html.contains('<td>org.example:parent:1</td>')
    }

    /**
     * With browser set to 'false' the viewer exits with a failure, and the task must still end
     * with BUILD SUCCESSFUL.
     */
    def "libCreateModules seeds lib-modules from the template and makes a module for each jar to publish, whether the report opens or not"() {
        given:
        browser = 'false'

        when:
        String out = gradle(dir, 'libCreateModules')
        File modules = new File(dir, 'lib-modules')

        then:
        out.contains('根据模板创建')
        out.contains('BUILD SUCCESSFUL')
        new File(modules, 'settings.gradle').text.contains('include dir.name')
        new File(modules, 'build.gradle').text.contains("apply plugin: 'maven-publish'")
        // found.jar is in the repository, so no module folder is made for it.
        !new File(modules, 'found.jar').exists()
        new File(modules, 'missing-1.2.jar/missing-1.2.jar').file
        // The module build file holds group, version, artifactId and the repack flag, in that
        // order; missing gets the default group local.
        new File(modules, 'missing-1.2.jar/build.gradle').readLines() ==
                ["group = 'local'", "version = '1.2'", "project.ext.artifactId = 'missing'", 'project.ext.repack = false']
        new File(modules, 'child.jar/build.gradle').readLines()[1..3] ==
                ["version = '3.0-repack'", "project.ext.artifactId = 'child'", 'project.ext.repack = true']
        new File(dir, 'build/reports/lib-modules.html').text.contains('已创建模块(2)')
    }

    /**
     * The gradle folder is made by hand, so the check shows that cleaning keeps it even though no
     * module created it.
     */
    def "libCleanModules removes the module folders and keeps gradle/ and the top files"() {
        given:
        gradle(dir, 'libCreateModules')
        new File(dir, 'lib-modules/gradle').mkdirs()

        when:
        gradle(dir, 'libCleanModules')

        then:
        new File(dir, 'lib-modules').list().sort() == ['build.gradle', 'gradle', 'settings.gradle']
    }

    /**
     * Comment lines and blank lines are dropped before comparing; child's coordinate carries the
     * repack suffix here too.
     */
    def "libCreateDependencies writes one implementation line per jar"() {
        when:
        gradle(dir, 'libCreateDependencies')

        then:
        new File(dir, 'dependencies.gradle').readLines().findAll { !it.startsWith('//') && it } == [
                "project.ext.implementations.add('org.example:child:3.0-repack')",
                "project.ext.implementations.add('org.example:found:1.0')",
                "project.ext.implementations.add('local:missing:1.2')"]
    }

    /**
     * lib2 gets an identical found.jar, a missing-1.2.jar with different content and no child.jar,
     * so two files differ: one by content and one by absence.
     */
    def "libDiff reports the jars that changed or are missing between the dirs"() {
        given:
        new File(dir, 'lib2').mkdirs()
        java.nio.file.Files.copy(new File(dir, 'lib/found.jar').toPath(), new File(dir, 'lib2/found.jar').toPath())
        jar(new File(dir, 'lib2/missing-1.2.jar'), ['b.txt': 'changed'])

        when:
        gradle(dir, 'libDiff')
        String html = new File(dir, 'build/reports/lib-diff.html').text

        then:
        html.contains('差异文件(2)')
        html.contains('local:missing:1.2')
        html.contains('org.example:child:3.0')
    }

    /**
     * Deleting every file leaves lib empty, and the failure message must name the folder by its
     * canonical path.
     */
    def "a lib task on an empty lib folder fails"() {
        given:
        new File(dir, 'lib').listFiles()*.delete()

        expect:
        gradle(dir, 'libList').contains('FAILURE: 目录 ' + new File(dir, 'lib').canonicalPath + ' 不能为空！')
    }

    /**
     * A trailing version is split off the name: fastjson-1.2.24 gives 1.2.24 and tool-V2 gives 2
     * without the V. plain has no version and takes 0.0.1. With an empty group, the group repeats
     * the artifact.
     */
    def "coordinates come from pom.properties, else from the file name"() {
        when:
        JarInfo child = JarUtils.getPomByProperties(new File(dir, 'lib/child.jar'))
        List<JarInfo> named = ['fastjson-1.2.24.jar', 'tool-V2.jar', 'plain.jar'].collect {
            JarUtils.getPomByFilename(jar(new File(dir, it), [:]), '', '0.0.1')
        }

        then:
        child.module == 'org.example:child:3.0'
        child.parent == 'org.example:parent:1'
        child.dependencies == 0
        !child.signed
        // With no pom.properties entry the result is null, and the caller falls back to the file
        // name.
        JarUtils.getPomByProperties(new File(dir, 'lib/missing-1.2.jar')) == null
        named*.module == ['fastjson:fastjson:1.2.24', 'tool:tool:2', 'plain:plain:0.0.1']
        named*.type == [JarInfo.Type.Filename] * 3
        // One signature file under META-INF is enough for isSigned.
        JarUtils.isSigned(jar(new File(dir, 'signed.jar'), ['META-INF/cert.rsa': 'x']))
    }

    /**
     * Each row pairs an include rule with the jar's signed and remote state. A remote of null
     * means the jar was not checked, and unresolved does not treat that as missing.
     */
    def "checkRepack marks a jar when any listed rule holds and suffixes its version"() {
        given:
        LibToolsConfig.Repack repack = new LibToolsConfig.Repack(include: include, suffix: '-r')
        JarInfo lib = new JarInfo('g', 'a', '1', null, JarInfo.Type.Pom, null, 0, signed, remote)

        when:
        DependenciesUtils.checkRepack(repack, [lib])

        then:
        lib.repack == marked
        lib.version == (marked ? '1-r' : '1')

        where:
        include          | signed | remote || marked
        ['all']          | false  | true   || true
        ['unresolved']   | false  | false  || true
        ['unresolved']   | false  | null   || false
        ['signed']       | true   | true   || true
        // withParent does not hold because this jar has no parent, even though it is signed and
        // not found remotely.
        ['withParent']   | true   | false  || false
    }
}
