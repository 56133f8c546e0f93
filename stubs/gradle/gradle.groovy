/*
 * Stand-in for the Gradle command line: it does the host's part and no more. It builds a real
 * Project for the -p folder with ProjectBuilder, sets the -P values as project properties and the
 * named tasks as the start parameter's task names, evaluates the project (which applies the
 * folder's build.gradle, then runs afterEvaluate), then runs each named task after the tasks it
 * depends on, each once.
 */
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

import java.awt.Frame

File dir = new File('.')
Map properties = [:]
List<String> names = []
for (int i = 0; i < args.length; i++) {
    if (args[i] == '-p') {
        dir = new File(args[++i])
    } else if (args[i].startsWith('-P')) {
        List pair = args[i].substring(2).split('=', 2) as List
        properties[pair[0]] = pair.size() > 1 ? pair[1] : ''
    } else {
        names << args[i]
    }
}

def project = ProjectBuilder.builder().withProjectDir(dir.canonicalFile)
        .withGradleUserHomeDir(new File(System.getProperty('user.home'), '.gradle')).build()
properties.each { name, value -> project.extensions.extraProperties.set(name, value) }
project.gradle.startParameter.taskNames = names

Set<Task> done = []
Closure run
run = { Task task ->
    if (done.add(task)) {
        task.taskDependencies.getDependencies(task).each { run(it) }
        println "> Task ${task.path}"
        task.actions.each { it.execute(task) }
    }
}
try {
    project.evaluate()
    names.each { run(project.tasks.getByName(it)) }
} catch (Throwable e) {
    Throwable cause = e
    while (cause.cause && cause.cause != cause) {
        cause = cause.cause
    }
    System.err.println("FAILURE: ${cause.message ?: cause}")
    System.exit(1)
}
println 'BUILD SUCCESSFUL'
// a window a task opened keeps running until it is closed
if (!Frame.frames) {
    System.exit(0)
}
