/*
 * Stand-in for mdBook, which no registry here serves. `mdbook build [-d <dir>] [-o]`, run in a book
 * folder, reads book.toml (title, authors, description, output.html's no-section-label and
 * additional-js) and src/SUMMARY.md, turns each chapter's markdown into one HTML page with the
 * summary as navigation (README.md becomes index.html), copies the other files of src and the
 * additional scripts, and with -o opens index.html through `xdg-open`, whose failure it leaves be.
 */
import com.moandjiezana.toml.Toml
import groovy.io.FileType
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

if (!args || args[0] != 'build') {
    System.err.println('usage: mdbook build [-d <dir>] [-o]')
    System.exit(1)
}
File dest = new File('book')
boolean open = false
for (int i = 1; i < args.length; i++) {
    if (args[i] == '-d') {
        dest = new File(args[++i])
    } else if (args[i] == '-o') {
        open = true
    }
}

Toml toml = new Toml().read(new File('book.toml'))
String title = toml.getString('book.title', '')
List authors = toml.getList('book.authors', [])
String description = toml.getString('book.description', '')
boolean noSectionLabel = toml.getBoolean('output.html.no-section-label', false)
List scripts = toml.getList('output.html.additional-js', [])
File src = new File('src')

// one chapter a summary line "  * [name](link)", two spaces a level, numbered like 1.2.
List chapters = []
int[] numbers = new int[16]
new File(src, 'SUMMARY.md').eachLine('UTF-8') { line ->
    def m = line =~ /^(\s*)[*-] \[(.*)\]\((.*)\)/
    if (m.find()) {
        int level = m.group(1).size().intdiv(2)
        numbers[level]++
        (level + 1..<numbers.length).each { numbers[it] = 0 }
        String html = m.group(3).replaceFirst(/(^|\/)README\.md$/, '$1index.html').replaceFirst(/\.md$/, '.html')
        chapters << [level: level, name: m.group(2), md: m.group(3), html: html, label: (0..level).collect { numbers[it] }.join('.') + '.']
    }
}

dest.deleteDir()
dest.mkdirs()
src.eachFileRecurse(FileType.FILES) { file ->
    if (!file.name.endsWith('.md')) {
        File target = new File(dest, src.toPath().relativize(file.toPath()).toString())
        target.parentFile.mkdirs()
        target.bytes = file.bytes
    }
}
scripts.each { String script ->
    File target = new File(dest, script)
    target.parentFile.mkdirs()
    target.bytes = new File(script).bytes
}

List extensions = [TablesExtension.create()]
Parser parser = Parser.builder().extensions(extensions).build()
HtmlRenderer renderer = HtmlRenderer.builder().extensions(extensions).build()
chapters.each { chapter ->
    String prefix = '../' * chapter.html.count('/')
    String nav = chapters.collect { c ->
        String label = noSectionLabel ? '' : "<strong>${c.label}</strong> "
        "<li style=\"margin-left: ${c.level * 1.5}em\"${c.is(chapter) ? ' class="active"' : ''}><a href=\"${prefix}${c.html}\">${label}${c.name}</a></li>"
    }.join('\n')
    String content = renderer.render(parser.parse(new File(src, chapter.md).getText('UTF-8')))
    File page = new File(dest, chapter.html)
    page.parentFile.mkdirs()
    page.setText("""<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${chapter.name} - ${title}</title>
<meta name="description" content="${description}">
<meta name="author" content="${authors.join(', ')}">
<style>body { display: flex; margin: 0; font-family: sans-serif } nav { width: 280px; min-height: 100vh; padding: 1em; border-right: 1px solid #ddd } nav ul { list-style: none; padding: 0 } nav .active a { font-weight: bold } main { padding: 1em 3em; max-width: 800px }</style>
</head>
<body>
<nav><h3>${title}</h3><ul>
${nav}
</ul></nav>
<main>
${content}
</main>
${scripts.collect { "<script src=\"${prefix}${it}\"></script>" }.join('\n')}
</body>
</html>
""", 'UTF-8')
}
// like mdBook, a book without README.md starts at its first chapter
File index = new File(dest, 'index.html')
if (!index.exists() && chapters) {
    index.setText("<meta http-equiv=\"refresh\" content=\"0; url=${chapters[0].html}\">", 'UTF-8')
}
println "HTML book written to ${dest.canonicalPath}"

if (open) {
    new ProcessBuilder('xdg-open', index.canonicalPath).inheritIO().start().waitFor()
}
