/*
 * Part of the mdBook stand-in (run by the document module's build): puts the stand-in's runnable
 * jar behind a shell header, as one executable file, at mdBook/bin/linux/mdbook in the classes
 * that the plugin jar packs.
 */
File jar = new File(project.basedir, '../stubs/mdbook/target/mdbook-1.0.0.jar')
File exe = new File(project.build.outputDirectory, 'mdBook/bin/linux/mdbook')
exe.parentFile.mkdirs()
exe.text = '#!/bin/sh\nexec java -jar "$0" "$@"\n'
exe.append(jar.bytes)
exe.setExecutable(true, false)
