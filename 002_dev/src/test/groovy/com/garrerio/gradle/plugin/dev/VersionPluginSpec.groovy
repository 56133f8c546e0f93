package com.garrerio.gradle.plugin.dev

import com.garrerio.gradle.plugin.dev.config.BranchStageList
import com.garrerio.gradle.plugin.dev.version.GitHelper
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import spock.lang.Specification
import spock.lang.TempDir

import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Window
import java.security.Permission

class VersionPluginSpec extends Specification {

    /**
     * The same script is committed in work and written into a folder without Git, so both cases
     * build the same project.
     */
    static final String BUILD = "apply plugin: 'base'\napply plugin: 'com.garrerio.version'\n"

    @TempDir
    File dir
    /**
     * The bare repository the clone pushes to; release results are read from its refs.
     */
    File origin
    File work

    /** a clone of a bare origin, tag 1.2.0 and two commits after it on main */
    def setup() {
        origin = new File(dir, 'origin.git')
        work = new File(dir, 'work')
        run(dir, 'git', 'init', '-q', '--bare', origin.path)
        run(dir, 'git', 'clone', '-q', origin.path, work.path)
        // Pointing HEAD at main before the first commit names the branch main whatever Git's
        // default branch name is.
        git 'symbolic-ref', 'HEAD', 'refs/heads/main'
        // The identity is set in the clone only, so commits and annotated tags work without any
        // global setting.
        git 'config', 'user.name', 'Dev'
        git 'config', 'user.email', 'dev@example.com'
        // Keeping Gradle's build and cache folders out of Git stops evaluating the project from
        // making the tree dirty.
        new File(work, '.gitignore').text = 'build/\n.gradle/\n'
        commit 'build.gradle', BUILD
        git 'tag', '-a', '1.2.0', '-m', '1.2.0'
        // origin's test points at the tagged commit, two commits behind main once the next two
        // commits land.
        git 'push', '-q', 'origin', 'main:test'
        commit 'a'
        commit 'b'
        // main ends two commits past 1.2.0, matching the .2 in the expected pre-release versions.
        git 'push', '-q', 'origin', 'main', '1.2.0'
    }

    def cleanup() {
        // Frames opened by releaseGUI would otherwise stay open into the next feature.
        Window.windows*.dispose()
    }

    /**
     * Runs a command in dir with stderr merged and returns the trimmed output. The exit code is
     * not checked, so callers test the output or the refs instead.
     */
    static String run(File dir, String... command) {
        Process process = new ProcessBuilder(command.toList()).directory(dir).redirectErrorStream(true).start()
        String out = process.inputStream.getText('UTF-8')
        process.waitFor()
        out.trim()
    }

    String git(String... args) {
        run(work, (['git'] + args.toList()) as String[])
    }

    /**
     * text defaults to the file name, so commit 'a' writes a file named a holding a.
     */
    void commit(String name, String text = name) {
        new File(work, name).text = text
        git 'add', '-A'
        git 'commit', '-qm', name
    }

    /** runs the Gradle stand-in the way a user does and gives back what it printed */
    static String gradle(File dir, String... args) {
        run(new File('.'), (['bash', '../stubs/gradle/gradle', '-p', dir.path] + args.toList()) as String[])
    }

    /**
     * Builds the project in this JVM with a Gradle user home inside the temporary folder. Extra
     * properties are set before evaluate so the plugin sees them when it reckons the version.
     */
    Project project(File projectDir = work, Map properties = [:]) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).withGradleUserHomeDir(new File(dir, 'home')).build()
        properties.each { name, value -> project.ext.set(name, value) }
        project.evaluate()
        project
    }

    static List<Component> components(Container container) {
        // Walks the tree depth first, listing every nested component, so fields, buttons and
        // labels are found without knowing the layout.
        container.components.collectMany { [it] + (it instanceof Container ? components(it) : []) }
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds. Groovy truth keeps it waiting while the
     * closure returns null, false or an empty result.
     */
    static <T> T waitFor(Closure<T> find) {
        for (int i = 0; i < 100; i++) {
            T found = find()
            if (found) {
                return found
            }
            sleep(100)
        }
        throw new AssertionError('nothing showed')
    }

    /**
     * The branch starts at HEAD, two commits past 1.2.0, and SHA in each expected value is
     * replaced by the 7-character short hash.
     */
    def "the version is reckoned from the last tag, the branch stage and the scope"() {
        given:
        git 'checkout', '-q', '-b', branch
        String commit = git('rev-parse', '--short=7', 'HEAD')

        expect:
        project(work, properties).version.toString() == expected.replace('SHA', commit)

        where:
        branch             | properties                || expected
        'main'             | [:]                       || '1.2.1-rc.2+SHA'
        'test'             | [:]                       || '1.2.1-beta.2+SHA'
        'release/x'        | [:]                       || '1.2.1-rc.2+SHA'
        'feature/添加功能' | [:]                       || '1.2.1-alpha.2+TianJiaGongNeng.SHA'
        'main'             | [version_scope: 'minor']  || '1.3.0-rc.2+SHA'
        'main'             | [version_scope: 'major']  || '2.0.0-rc.2+SHA'
    }

    /**
     * The new tag sits on HEAD, so it is the version. An untracked file then makes the tree dirty,
     * which moves past the tag with a 14-digit timestamp, and a folder without Git gets a
     * timestamp alone.
     */
    def "a tag on HEAD is the version, a dirty tree takes a timestamp and a folder without git the time"() {
        when:
        git 'tag', '-a', '1.3.0', '-m', '1.3.0'
        String tagged = project().version
        new File(work, 'c').text = 'c'
        String dirty = project().version
        File plain = new File(dir, 'plain')
        plain.mkdirs()
        new File(plain, 'build.gradle').text = BUILD

        then:
        tagged == '1.3.0'
        dirty ==~ /1\.3\.1-rc\+\d{14}/
        project(plain).version.toString() ==~ /\d{14}/
    }

    /**
     * Checks the defaults, since this project's build sets no version block.
     */
    def "versionConfigs prints the reckonVersion block"() {
        when:
        String out = gradle(work, 'versionConfigs')

        then:
        out.contains(".branch('test', 'beta', 'beta')")
        out.contains("branchesReleaseMergeInto = ['main','master','test','develop/**']")
    }

    /**
     * test is made from origin/test and other from the tag. Releasing from hotfix/1 must move main
     * and test on origin to hotfix's head, leave other alone and come back to hotfix/1. The second
     * row checks that version_version replaces the reckoned tag.
     */
    def "release tags the version, pushes it and merges the branch into the release branches"() {
        given:
        git 'branch', 'test', 'origin/test'
        git 'branch', 'other', '1.2.0'
        git 'checkout', '-q', '-b', 'hotfix/1'
        commit 'c'
        String head = git('rev-parse', 'HEAD')

        when:
        String out = gradle(work, (['release'] + args) as String[])

        then:
        out.contains('BUILD SUCCESSFUL')
        run(origin, 'git', 'tag').readLines().contains(tag)
        run(origin, 'git', 'rev-parse', 'main', 'test').readLines() == [head, head]
        git('rev-parse', 'other') != head
        git('branch', '--show-current') == 'hotfix/1'

        where:
        args                          || tag
        []                            || '1.2.1'
        ['-Pversion_version=2.0.0']   || '2.0.0'
    }

    /**
     * Committing 'other' into a on test clashes with main's own commit of a, so merging into test
     * fails. The tree must end clean and back on hotfix/1, with local test unchanged and origin's
     * test never given it.
     */
    def "release stops at a branch it can't merge into, leaving that branch as it was and unpushed"() {
        given:
        git 'branch', 'test', 'origin/test'
        git 'checkout', '-q', 'test'
        commit 'a', 'other'
        String test = git('rev-parse', 'test')
        git 'checkout', '-q', '-b', 'hotfix/1', 'main'
        commit 'c'

        when:
        String out = gradle(work, 'release')

        then:
        out.contains('FAILURE')
        git('status', '--porcelain') == ''
        git('branch', '--show-current') == 'hotfix/1'
        git('rev-parse', 'test') == test
        run(origin, 'git', 'rev-parse', 'test') != test
    }

    def "release stops on a dirty tree, an unreachable remote or a folder without git"() {
        given:
        File plain = new File(dir, 'plain')
        plain.mkdirs()
        new File(plain, 'build.gradle').text = BUILD
        // An untracked file makes the tree dirty, and an origin URL pointing at a path with no
        // repository cannot be reached.
        if (folder == 'dirty') {
            new File(work, 'c').text = 'c'
        } else if (folder == 'unreachable') {
            git 'remote', 'set-url', 'origin', '/nowhere'
        }

        expect:
        gradle(folder == 'plain' ? plain : work, 'release').contains('FAILURE: ' + message)

        where:
        folder        || message
        'dirty'       || '存在未提交内容，请提交后重试'
        'unreachable' || '无法连接到远程仓库，请稍候后重试'
        'plain'       || '非 Git 项目不支持当前操作'
    }

    /**
     * Runs the task's actions in this JVM and finds the window by its title. minor and major
     * rewrite the field from 1.2.1, and an empty field is refused with a label rather than a
     * release.
     */
    def "releaseGUI rewrites the version by scope, refuses an empty one and releases the one typed"() {
        given:
        Project project = project()
        Task task = project.tasks.getByName('releaseGUI')

        when:
        task.actions.each { it.execute(task) }
        JFrame frame = waitFor { Frame.frames.find { it.visible && it.title == '发布新版本' } }
        List<Component> all = components(frame.contentPane)
        JTextField field = all.find { it instanceof JTextField }
        // Buttons are matched by the start of their text, so a label with extra text after the
        // scope name still matches.
        Closure click = { String text -> all.find { it instanceof AbstractButton && it.text.startsWith(text) }.doClick() }
        String first = field.text
        // invokeAndWait makes the field read on the next line see the click's result.
        SwingUtilities.invokeAndWait { click('minor') }
        String minor = field.text
        SwingUtilities.invokeAndWait { click('major') }
        String major = field.text
        SwingUtilities.invokeAndWait { field.text = ''; click('发布') }
        String refused = all.find { it instanceof JLabel && it.text.contains('失败') }.text
        // the window ends the JVM once released
        System.setSecurityManager(new SecurityManager() {
            void checkPermission(Permission permission) {}

            void checkPermission(Permission permission, Object context) {}

            void checkExit(int status) { throw new SecurityException("exit ${status}") }
        })
        // invokeLater returns at once, which leaves this thread free to wait for the dialog the
        // release opens.
        SwingUtilities.invokeLater { field.text = major; click('发布') }
        JDialog done = waitFor { Window.windows.find { it instanceof JDialog && it.visible && it.title == '提示' } }
        // The dialog's message text is held by the JOptionPane inside it.
        String message = components(done.contentPane).find { it instanceof JOptionPane }.message
        SwingUtilities.invokeAndWait { done.dispose() }

        then:
        first == '1.2.1'
        minor == '1.3.0'
        major == '2.0.0'
        refused == '2.0.0 发布失败: 新版本号不能为空'
        message == '2.0.0 发布成功'
        run(origin, 'git', 'tag').readLines().contains('2.0.0')

        // Runs even when a check fails, so no later feature keeps the exit-blocking manager.
        cleanup:
        System.setSecurityManager(null)
    }

    /**
     * With false, master gives rc and develop/tom gives alpha. With true, master gives an empty
     * stage while test keeps beta.
     */
    def "the most specific branch pattern gives the stage"() {
        given:
        BranchStageList branches = new ReckonVersionConfig().branches

        expect:
        branches.stage('master', false) == 'rc'
        branches.stage('master', true) == ''
        branches.stage('test', true) == 'beta'
        branches.stage('hotfix/hf/1', false) == 'rc'
        branches.stage('develop/tom', false) == 'alpha'
        !BranchStageList.create().branch('release/**', 'rc').contains('main')
    }

    /**
     * A git@ property's value reads user:password@url-prefix, with \: and \@ standing for a
     * literal colon and at sign. Here the example entry, whose prefix the origin URL starts with,
     * supplies the credentials, and other is not used.
     */
    def "credentials for the remote come from a git@ property, with \\: and \\@ escaped"() {
        given:
        git 'remote', 'set-url', 'origin', 'https://git.example.com/team/app.git'
        // The project is not evaluated; GitHelper reads the extra properties set straight after.
        Project project = ProjectBuilder.builder().withProjectDir(work).withGradleUserHomeDir(new File(dir, 'home')).build()
        project.ext.set('git@example', 'us\\:er:pa\\@ss@https://git.example.com/team')
        project.ext.set('git@other', 'a:b@https://other.example.com/')

        when:
        GitHelper git = GitHelper.open(project)

        then:
        git.url == 'https://git.example.com/team/app.git'
        git.username == 'us:er'
        git.password == 'pa@ss'
        git.credentialsProvider != null
    }
}
