package com.garrerio.gradle.plugin.document

import com.garrerio.gradle.plugin.document.util.PathUtil
import spock.lang.Specification
import spock.lang.TempDir

class DocPluginSpec extends Specification {

    @TempDir
    File dir

    /**
     * The title, author and footer set here reappear in book.toml, the page titles and the footer
     * script.
     */
    def setup() {
        new File(dir, 'build.gradle').text = """apply plugin: 'com.garrerio.document'
doc {
    title = '手册'
    author = 'Team'
    footer = 'Copyright 2026 Team'
}
"""
    }

    /** runs the Gradle stand-in the way a user does and gives back what it printed */
    static String gradle(File dir, String... args) {
        ProcessBuilder builder = new ProcessBuilder(['bash', '../stubs/gradle/gradle', '-p', dir.path] + args.toList())
        // xdg-open hands the book to this viewer
        builder.environment().BROWSER = 'echo opened'
        Process process = builder.redirectErrorStream(true).start()
        String out = process.inputStream.getText('UTF-8')
        process.waitFor()
        out
    }

    /**
     * Makes parent folders first, so nested chapter paths can be written in one call.
     */
    static void write(File dir, String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    def "docConfigs prints the doc block"() {
        when:
        String out = gradle(dir, 'docConfigs')

        then:
        out.contains("title = '手册'")
        out.contains("footer = 'Copyright 2026 Team'")
        out.contains("root = 'docs/'")
    }

    /**
     * The second run must leave the edited README alone, since the task skips a root that already
     * exists.
     */
    def "docInit lays the starting document and leaves an existing one alone"() {
        when:
        gradle(dir, 'docInit')

        then:
        ['README.md', 'assets/logo.svg', '01.快速开始.md'].every { new File(dir, "docs/$it").file }

        when:
        new File(dir, 'docs/README.md').text = '# 自己的'
        String out = gradle(dir, 'docInit')

        then:
        out.contains('已存在')
        new File(dir, 'docs/README.md').text == '# 自己的'
    }

    /**
     * Numbers sort as numbers, so 2.安装 comes before 10.升级, and a folder's README becomes its link.
     * Entries starting with _ move under one _ node, copied into _/ with their folders kept; 旧 has
     * no README and links to its first chapter. assets holds no chapter.
     */
    def "docSummary orders chapters by number, drops the numbers and gathers _ files and all below _ folders under _/"() {
        given:
        write(dir, 'docs/README.md', '# 首页')
        write(dir, 'docs/02.指南/README.md', '# 指南')
        write(dir, 'docs/02.指南/10.升级.md', '# 升级')
        write(dir, 'docs/02.指南/2.安装.md', '# 安装')
        write(dir, 'docs/01.开始.md', '# 开始')
        write(dir, 'docs/_草稿.md', '# 草稿')
        write(dir, 'docs/_附录/旧/1.迁移.md', '# 迁移')
        write(dir, 'docs/assets/a.md', 'not a chapter')

        when:
        String out = gradle(dir, 'docSummary')

        then:
        new File(dir, 'build/tmp/_document/src/SUMMARY.md').text == '''# Summary
* [首页](README.md)
* [开始](01.开始.md)
* [指南](02.指南/README.md)
  * [安装](02.指南/2.安装.md)
  * [升级](02.指南/10.升级.md)
* [_](_/_草稿.md)
  * [_草稿](_/_草稿.md)
  * [_附录](_/_附录/旧/1.迁移.md)
    * [旧](_/_附录/旧/1.迁移.md)
      * [迁移](_/_附录/旧/1.迁移.md)
'''
        // The output maps each source file to its page, and a folder's README becomes that
        // folder's index.html.
        out.contains('README.md  =>  02.指南/index.html')
    }

    /**
     * docInit lays the template first so there are chapters to build. Passing preview=false as a
     * -P value stops the viewer from being called.
     */
    def "docBuild unpacks mdBook, fills book.toml and writes the HTML book, opening it unless preview is off"() {
        given:
        gradle(dir, 'docInit')

        when:
        String out = gradle(dir, 'docBuild')

        then:
        out.contains('BUILD SUCCESSFUL')
        out.contains("opened ${new File(dir, 'build/document/index.html').canonicalPath}")
        String toml = new File(dir, 'build/tmp/_document/book.toml').text
        toml.contains('title = "手册"') && toml.contains('authors = ["Team"]') && toml.contains('no-section-label = false')
        !toml.contains('@')
        new File(dir, 'build/document/index.html').text.contains('<title>首页 - 手册</title>')
        new File(dir, 'build/document/01.快速开始.html').text.contains('<h1>快速开始</h1>')
        new File(dir, 'build/document/assets/logo.svg').file
        new File(dir, 'build/document/resources/_footer.js').text.contains('Copyright 2026 Team')

        when:
        out = gradle(dir, '-Ppreview=false', 'docBuild')

        then:
        out.contains('BUILD SUCCESSFUL')
        !out.contains('opened')
    }

    /**
     * docSummary creates the temporary folder; docClean must remove it while leaving docs/
     * untouched.
     */
    def "docClean empties the temporary folder"() {
        given:
        write(dir, 'docs/README.md', '# 首页')
        gradle(dir, 'docSummary')

        when:
        gradle(dir, 'docClean')

        then:
        new File(dir, 'docs/README.md').file
        !new File(dir, DocPlugin.TMP_DIR).exists()
    }

    /**
     * A leading run of digits and dots is the serial number, so 2.1. goes as a whole. v1.0 starts
     * with a letter and loses only .md. A true third argument keeps the number.
     */
    def "names lose their serial numbers and extension unless the numbers are kept"() {
        expect:
        PathUtil.convertName('01.快速开始.md', true, false) == '快速开始'
        PathUtil.convertName('01.快速开始.md', true, true) == '01.快速开始'
        PathUtil.convertName('2.1.指南', false, false) == '指南'
        PathUtil.convertName('v1.0.md', true, false) == 'v1.0'
    }

    /**
     * b has no README and links to 2.x.md, not 10.y.md, because chapters are ordered by number
     * rather than by text; the empty c gives null.
     */
    def "a folder links to its README, else to its first chapter, else to nothing"() {
        given:
        write(dir, 'a/README.md', '')
        write(dir, 'a/1.x.md', '')
        write(dir, 'b/10.y.md', '')
        write(dir, 'b/2.x.md', '')
        new File(dir, 'c').mkdirs()

        expect:
        PathUtil.convertLink(dir, new File(dir, 'a')) == 'a/README.md'
        PathUtil.convertLink(dir, new File(dir, 'b')) == 'b/2.x.md'
        PathUtil.convertLink(dir, new File(dir, 'c')) == null
    }
}
